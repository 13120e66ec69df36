/*
 * Drives a Mark 86 suit's optical camouflage from values kept in its data tag. tick compares the
 * wanted state (requested and available) with OpticalTarget, restarts the animation from the
 * current phase when that state changes, stores OpticalPhase and counts OpticalRevealTicks down.
 * toggle flips the request and ticks at once. phase and panelProgress turn start value, target and
 * elapsed ticks into progress, which concealment and exposure weigh against part condition and the
 * reveal timer.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class Mark86Optics {
    private Mark86Optics() {
    }

    public static boolean active(ItemStack stack) {
        return available(stack) && Mark85Data.data(stack).m_128457_("OpticalPhase") > 0.0F;
    }

    /**
     * Every condition must hold, including mode 0, positive energy and a working arc reactor;
     * losing any one makes tick retarget the animation toward 0.
     */
    public static boolean available(ItemStack stack) {
        return Mark85Data.isMark86(stack)
                && Mark85Data.mode(stack) == 0
                && Mark85Data.anyPartDeployed(stack)
                && !Mark85Data.arcOffline(stack)
                && Mark85Data.energy(stack) > 0
                && Mark85Data.operationalPart(stack, Mark85Part.ARC_REACTOR);
    }

    public static boolean fullyConcealed(ItemStack stack, long time) {
        return available(stack)
                && Mark85Data.allPartsDeployed(stack)
                && phase(stack, time, 0.0F) >= 0.995F;
    }

    public static float exposure(ItemStack stack, Mark85Part part) {
        // Example: part ratio 0.54 gives damage 0.46 and surface exposure about 0.055; with 15
        // reveal ticks left, 0.5 is added, for about 0.555.
        float damage = 1.0F - Mark85Data.partRatio(stack, part);
        return Math.min(1.0F, surfaceExposure(damage)
                + Mark85Data.data(stack).m_128451_("OpticalRevealTicks") / 30.0F);
    }

    public static float surfaceExposure(float damage) {
        // Damage up to 0.08 shows nothing; above that the rescaled value is squared, so damage 1
        // gives the maximum of 0.32.
        float exposed = Math.max(0.0F, Math.min(1.0F, (damage - 0.08F) / 0.92F));
        return 0.32F * exposed * exposed;
    }

    public static boolean requested(ItemStack stack) {
        return Mark85Data.isMark86(stack) && Mark85Data.data(stack).m_128471_("OpticalRequested");
    }

    public static void tick(ItemStack stack, long time) {
        if (!Mark85Data.isMark86(stack)) {
            return;
        }
        CompoundTag data = Mark85Data.data(stack);
        // Only this combined flag drives the animation, so a request made while unavailable waits
        // until the suit becomes available.
        boolean target = requested(stack) && available(stack);
        // Read before the fields change, so a reversal starts from where the panels are now
        // instead of jumping.
        float current = phase(stack, time, 0.0F);
        if (target != data.m_128471_("OpticalTarget")) {
            data.m_128350_("OpticalFrom", current);
            data.m_128356_("OpticalStarted", time);
            data.m_128379_("OpticalTarget", target);
        }
        data.m_128350_("OpticalPhase", phase(stack, time, 0.0F));
        data.m_128405_("OpticalRevealTicks", Math.max(0, data.m_128451_("OpticalRevealTicks") - 1));
    }

    public static void reveal(ItemStack stack) {
        if (Mark85Data.isMark86(stack)) {
            Mark85Data.data(stack).m_128405_("OpticalRevealTicks", 30);
        }
    }

    public static float concealment(ItemStack stack) {
        if (!active(stack)) {
            return 0.0F;
        }
        float reveal = Mark85Data.data(stack).m_128451_("OpticalRevealTicks") / 30.0F;
        float coverage = 0.0F;
        for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part)) {
                // The weights sum to 1.0 over the six armour parts, so full deployment at full
                // ratio gives coverage 1; a chest alone at ratio 0.5 covers 0.15.
                float area = switch (part) {
                    case HELMET -> 0.12F;
                    case CHEST -> 0.30F;
                    case LEFT_ARM, RIGHT_ARM -> 0.12F;
                    case LEFT_LEG, RIGHT_LEG -> 0.17F;
                    case ARC_REACTOR -> 0.0F;
                };
                coverage += area * Mark85Data.partRatio(stack, part);
            }
        }
        return Mark85Data.data(stack).m_128457_("OpticalPhase")
                * Math.min(1.0F, coverage)
                * (1.0F - reveal);
    }

    public static boolean toggle(ItemStack stack, long time) {
        if (!Mark85Data.isMark86(stack)) {
            return false;
        }
        // Switching off stays allowed while requested even if the suit is no longer available;
        // switching on needs availability.
        if (!requested(stack) && !available(stack)) {
            return false;
        }
        CompoundTag data = Mark85Data.data(stack);
        if (data.m_128441_("OpticalToggleAt")
                && time - data.m_128454_("OpticalToggleAt") < 5L) {
            return false;
        }
        data.m_128356_("OpticalToggleAt", time);
        data.m_128379_("OpticalRequested", !requested(stack));
        // Applies the new request in the same tick, so OpticalTarget and OpticalFrom update
        // immediately.
        tick(stack, time);
        return true;
    }

    public static float phase(ItemStack stack, long time, float partialTick) {
        CompoundTag data = Mark85Data.data(stack);
        return OpticalPanelAnimation.progress(
                data.m_128457_("OpticalFrom"),
                data.m_128471_("OpticalTarget"),
                Math.max(0L, time - data.m_128454_("OpticalStarted")) + partialTick
        );
    }

    public static float panelProgress(ItemStack stack, Mark85Part part, long time, float partialTick) {
        // Staggers the parts: chest first, then arms and legs, helmet last. At phase 0.7 the
        // helmet's 0.40 delay gives (0.7-0.4)/0.6 = 0.5, eased to 0.5.
        float offset = switch (part) {
            case HELMET -> 0.40F;
            case CHEST -> 0.00F;
            case LEFT_ARM -> 0.12F;
            case RIGHT_ARM -> 0.18F;
            case LEFT_LEG -> 0.26F;
            case RIGHT_LEG -> 0.32F;
            case ARC_REACTOR -> 0.00F;
        };
        return OpticalPanelAnimation.panel(phase(stack, time, partialTick), offset);
    }
}
