/*
 * Draws suit damage effects for a given suit stack: the visor lens, fading shield-impact arcs, a
 * red edge vignette and, past a threshold, glitch bands. Each call computes a demand value, the
 * largest of recent hit impact, weakest deployed part, OS intrusion stage, sensor fault and
 * overall integrity. Static state then eases a smoothed severity toward that demand across calls.
 * The state resets when the viewer, deployed part set or suit item changes, or when time runs
 * backward or jumps more than 10 ticks, so a new context never inherits old severity.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.VisorSystems;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Translates simulated armor trauma into non-occluding visual degradation. */
final class SuitDamageOverlay {
    /**
     * Viewer, part mask and item from the last call; any mismatch resets the smoothing below.
     */
    private static UUID viewer;
    private static int deployedMask;
    private static Item suitItem;
    private static float lastTime;
    private static float severity;
    /**
     * A drop beyond 0.015 from this value within one call raises `impact`.
     */
    private static float lastIntegrity = 1.0F;
    private static float impact;

    static void render(final GuiGraphics g, final int width, final int height,
            final ItemStack stack) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        VisorDamageLens.render(g, stack, width, height);
        final float time = mc.f_91074_.f_19797_ + mc.m_91296_();
        final CompoundTag shieldState = Mark85Data.data(stack);
        final float shieldAge = mc.f_91074_.m_9236_().m_46467_() + mc.m_91296_()
                - shieldState.m_128454_("ShieldImpactTick");
        // Arcs last 16 ticks after the stored impact tick, and a stack without that key is
        // skipped.
        if (shieldState.m_128441_("ShieldImpactTick") && shieldAge >= 0.0F && shieldAge < 16.0F) {
            // Decays as exp(-0.23 * age); eight ticks in, about 0.16 of the stored strength
            // remains.
            final float strength = shieldState.m_128457_("ShieldImpactStrength")
                    * (float) Math.exp(-shieldAge * 0.23D);
            for (int ring = 0; ring < 3; ring++) {
                // Three rings grow 5 pixels per tick from radius 25, spaced 9 apart, and each
                // outer ring is 20% fainter.
                final float radius = 25.0F + shieldAge * 5.0F + ring * 9;
                HolographicInk.arc(g, width / 2.0F, height / 2.0F, radius, radius * 0.65F,
                        -150 + ring * 40, 240.0F, 1.0F,
                        HolographicInk.alpha(0xB075EDFF, strength * (1.0F - ring * 0.2F)));
            }
        }
        final float integrity = Mark85Data.deployedIntegrity(stack);
        float weakest = 1.0F;
        int mask = 0;
        // Only deployed parts count; with none deployed, `weakest` stays 1 and the mask is 0.
        for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part)) {
                mask |= 1 << part.ordinal();
                weakest = Math.min(weakest, Mark85Data.partRatio(stack, part));
            }
        }
        if (!mc.f_91074_.m_20148_().equals(viewer) || time < lastTime || time - lastTime > 10.0F
                || deployedMask != mask || suitItem != stack.m_41720_()) {
            viewer = mc.f_91074_.m_20148_();
            deployedMask = mask;
            suitItem = stack.m_41720_();
            lastIntegrity = integrity;
            severity = 0.0F;
            impact = 0.0F;
            lastTime = time;
        }
        // Clamped to 0..2 ticks, so one long gap between frames cannot jump severity or impact
        // far.
        final float dt = Mth.m_14036_(time - lastTime, 0.0F, 2.0F);
        lastTime = time;
        // Losing 0.10 integrity in one call gives (0.10 - 0.015) * 7 = 0.595; drops of 0.015 or
        // less add nothing.
        impact = Math.max(impact, Math.max(0.0F, lastIntegrity - integrity - 0.015F) * 7.0F);
        final float hitAge = mc.f_91074_.m_9236_().m_46467_() + mc.m_91296_()
                - Mark85Data.data(stack).m_128454_("HudImpactTick");
        // The stored HUD hit marker counts for 12 ticks, decaying as exp(-0.25 * age).
        if (hitAge >= 0.0F && hitAge < 12.0F) {
            impact = Math.max(impact, Mark85Data.data(stack).m_128457_("HudImpactStrength")
                    * (float) Math.exp(-hitAge * 0.25D));
        }
        lastIntegrity = integrity;
        impact *= (float) Math.exp(-dt * 0.15F);
        // Rises from 0 at a weakest ratio of 0.30 to 0.65 at 0; for example, 0.15 gives 0.5 * 0.65
        // = 0.325.
        final float localized = Mth.m_14036_((0.30F - weakest) / 0.30F, 0.0F, 1.0F) * 0.65F;
        final float intrusion = SuitOperatingSystem.state(stack).m_128451_("Stage") == 2 ? 0.42F : 0.0F;
        final float sensorFault = VisorSystems.hudFault(stack);
        // The integrity term is 0 above 0.45 and 1 at 0; for example, integrity 0.225 gives 0.5.
        final float demand = Math.max(sensorFault, Math.max(Math.max(impact, Math.max(localized, intrusion)),
                Mth.m_14036_((0.45F - integrity) / 0.45F, 0.0F, 1.0F)));
        // With dt 1, severity closes about 21% of its gap to demand, since 1 - exp(-0.23) is about
        // 0.205.
        severity += (demand - severity) * (1.0F - (float) Math.exp(-dt * 0.23F));
        // Swings between 0.52 and 1.0.
        final float pulse = 0.76F + 0.24F * Mth.m_14031_(time * 0.12F);
        for (int edge = 0; edge < 14; edge++) {
            // Fourteen nested one-pixel frames whose alpha falls linearly inward; at full severity
            // and pulse the outer frame is 110.
            final int alpha = Math.round(110.0F * severity * pulse * (1.0F - edge / 14.0F));
            final int color = (alpha << 24) | 0xE23648;
            g.m_280509_(edge, edge, width - edge, edge + 1, color);
            g.m_280509_(edge, height - edge - 1, width - edge, height - edge, color);
            g.m_280509_(edge, edge, edge + 1, height - edge, color);
            g.m_280509_(width - edge - 1, edge, width - edge, height - edge, color);
        }
        // Seven bands sit at eighths of the height, wobble up to 6 pixels and alternate sides.
        // Their length is 8% of the width plus up to 18% more with sensor fault.
        if (severity > 0.08F) {
            for (int band = 0; band < 7; band++) {
                final int y = (int) (height * (band + 1) / 8.0F
                        + Mth.m_14031_(time * 0.025F + band) * 6.0F);
                final int length = (int) (width * (0.08F + sensorFault * 0.18F));
                final int alpha = (int) (75.0F * severity
                        * (0.55F + 0.45F * Mth.m_14031_(time * 0.08F + band)
                        * Mth.m_14031_(time * 0.08F + band)));
                final int x = band % 2 == 0 ? 5 : width - length - 5;
                g.m_280509_(x, y, x + length, y + 1, (alpha << 24) | 0xEF6574);
                g.m_280509_(x, y + 3, x + length * 2 / 3, y + 4, (alpha / 2 << 24) | 0x72D5DE);
            }
        }
    }
}
