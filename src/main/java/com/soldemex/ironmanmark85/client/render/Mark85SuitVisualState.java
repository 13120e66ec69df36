/*
 * Turns a suit stack into per-plate progress values between 0 and 1, and into the visible and
 * skin-covered flags derived from them. In mode 0 a plate is either attached (with helmet
 * open/close and Mark 7 attach animation) or absent. In other modes each plate fills within its
 * own window of the global suit progress, from start to end.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class Mark85SuitVisualState {
    private Mark85SuitVisualState() {
    }

    static float partProgress(ItemStack stack, Mark85Part part, float partialTick) {
        return partProgress(stack, part, Mark85Data.suitProgress(stack, partialTick), partialTick);
    }

    static float partProgress(
            ItemStack stack,
            Mark85Part part,
            float globalProgress,
            float partialTick
    ) {
        // A broken part always reads as 0, whatever the mode or global progress.
        if (stack.m_41619_() || Mark85Data.isPartBroken(stack, part)) {
            return 0.0F;
        }
        int mode = Mark85Data.mode(stack);
        boolean active = Mark85Data.partDeployed(stack, part);
        if (mode == 0) {
            if (!active) {
                return 0.0F;
            }
            float built = Mark85Data.isMark7(stack)
                    ? Mark85Data.mark7AttachProgress(stack, part, partialTick)
                    : 1.0F;
            if (part == Mark85Part.HELMET
                    && !Mark85Data.isMark7(stack)
                    && !Mark85Data.isMark2(stack)) {
                // Helmet fade over 12 animation ticks, for example anim 6 with partial tick 0
                // gives 0.5. While opening the value runs downward as 1 - opening, and while
                // closing it runs upward.
                float opening = Mth.m_14036_((Mark85Data.helmetAnim(stack) + partialTick) / 12.0F, 0.0F, 1.0F);
                if (Mark85Data.helmetAnim(stack) >= 12) {
                    return Mark85Data.helmetOpen(stack) ? 0.0F : built;
                }
                return built * (Mark85Data.helmetOpening(stack) ? 1.0F - opening : opening);
            }
            return built;
        }
        // Outside mode 0 an undeployed part still follows the staged windows, except in mode 2.
        if (mode == 2 && !active) {
            return 0.0F;
        }

        float start = start(part);
        float end = end(part);
        // Worked example: LEFT_ARM spans 0.12 to 0.60, so a global progress of 0.36 gives 0.24 /
        // 0.48 = 0.5. The 0.01 floor guards against a zero-width window, and a deployed Mark 7
        // part is also capped by its attach progress.
        float local = Mth.m_14036_((globalProgress - start) / Math.max(0.01F, end - start), 0.0F, 1.0F);
        return Mark85Data.isMark7(stack) && active
                ? Math.min(local, Mark85Data.mark7AttachProgress(stack, part, partialTick))
                : local;
    }

    static boolean plateVisible(ItemStack stack, Mark85Part part, float globalProgress, float partialTick) {
        return partProgress(stack, part, globalProgress, partialTick) > 0.015F;
    }

    static boolean skinCovered(
            ItemStack stack,
            Mark85Part part,
            float globalProgress,
            float partialTick
    ) {
        // Active optics count a deployed, unbroken part as covering skin at any progress.
        // Otherwise the part needs a ratio of at least 0.95 and full progress.
        if (Mark86Optics.active(stack)
                && Mark85Data.partDeployed(stack, part)
                && !Mark85Data.isPartBroken(stack, part)) {
            return true;
        }
        return Mark85Data.partRatio(stack, part) >= 0.95F
                && partProgress(stack, part, globalProgress, partialTick) >= 1.0F;
    }

    private static float start(Mark85Part part) {
        // These switches have no default, so every Mark85Part constant must appear in both; adding
        // a constant stops them compiling. The windows overlap and fill in order: reactor, chest,
        // arms, legs, with the helmet last.
        return switch (part) {
            case ARC_REACTOR -> 0.00F;
            case CHEST -> 0.01F;
            case LEFT_ARM -> 0.12F;
            case RIGHT_ARM -> 0.16F;
            case LEFT_LEG -> 0.34F;
            case RIGHT_LEG -> 0.40F;
            case HELMET -> 0.64F;
        };
    }

    private static float end(Mark85Part part) {
        return switch (part) {
            case ARC_REACTOR -> 0.20F;
            case CHEST -> 0.40F;
            case LEFT_ARM -> 0.60F;
            case RIGHT_ARM -> 0.64F;
            case LEFT_LEG -> 0.88F;
            case RIGHT_LEG -> 0.94F;
            case HELMET -> 1.00F;
        };
    }
}
