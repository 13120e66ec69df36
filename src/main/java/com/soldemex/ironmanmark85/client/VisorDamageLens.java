/*
 * Draws fading visor markers for suit parts that lost integrity or were reported hit. Each call
 * compares part ratios with those saved on the previous call and pulses parts that dropped, adds a
 * pulse for a newly reported impact, decays every pulse by frame time and draws a line, leader and
 * arc for each visible one. Static fields carry this between calls, and a change of world, player,
 * suit version or assembly id resets them.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Draws fading visor markers for suit parts that have just lost integrity or taken an impact. */
final class VisorDamageLens {
    /**
     * Part ratios from the previous call, indexed by ordinal.
     */
    private static final float[] previous = new float[Mark85Part.values().length];
    /**
     * Marker strengths from 0 to 1 per part; below .02 nothing is drawn.
     */
    private static final float[] pulses = new float[Mark85Part.values().length];
    private static Object world;
    private static Object viewer;
    private static UUID assembly;
    private static int version;
    private static long last;
    private static long lastImpact = Long.MIN_VALUE;

    static void render(GuiGraphics g, ItemStack stack, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        CompoundTag data = Mark85Data.data(stack);
        UUID id = data.m_128403_("AssemblyId") ? data.m_128342_("AssemblyId") : null;
        // A reset on any of these changes keeps a different suit's ratios from reading as a loss.
        boolean reset = world != mc.f_91073_ || viewer != mc.f_91074_
                || version != Mark85Data.getSuitVersion(stack)
                || !Objects.equals(assembly, id);
        long now = System.nanoTime();
        // Seconds since the previous call, zero on the first and capped at .1 so a long gap does
        // not wipe out pulses.
        float dt = last == 0 ? 0 : Math.min(.1F, (now - last) / 1e9F);
        last = now; world = mc.f_91073_; viewer = mc.f_91074_; assembly = id;
        version = Mark85Data.getSuitVersion(stack);
        long reported = data.m_128454_("HudImpactTick");
        // On reset the stored impact tick counts as already seen, so an old impact does not flash.
        if (reset) lastImpact = reported;
        else if (reported != lastImpact) {
            lastImpact = reported;
            // An impact pulses only if reported under 12 ticks ago with a valid part index; its
            // strength is scaled by .85 and never lowers an existing pulse.
            float age = mc.f_91073_.m_46467_() - reported;
            int part = data.m_128451_("HudImpactPart");
            if (age >= 0 && age < 12 && part >= 0 && part < pulses.length)
                pulses[part] = Math.max(pulses[part],
                        data.m_128457_("HudImpactStrength") * 0.85F);
        }
        for (Mark85Part part : Mark85Part.values()) {
            int i = part.ordinal();
            float ratio = Mark85Data.partRatio(stack, part);
            // previous[i] is overwritten even on reset, so the next call compares against this
            // suit.
            float loss = previous[i] - ratio; previous[i] = ratio;
            // Only deployed parts pulse; a loss of .05 adds .4, capped at 1.
            if (reset) pulses[i] = 0;
            else if (Mark85Data.partDeployed(stack, part) && loss > .001F)
                pulses[i] = Math.min(1, pulses[i] + loss * 8);
            // At the largest dt of .1 a pulse keeps exp(-.32), about .73 of its strength.
            pulses[i] *= (float) Math.exp(-dt * 3.2F);
            float strength = pulses[i]; if (strength < .02F) continue;
            // Left parts sit 12 from the left edge, right parts 12 from the right, others centred,
            // and each leader runs inward from its side.
            int side = part == Mark85Part.LEFT_ARM || part == Mark85Part.LEFT_LEG ? -1
                    : part == Mark85Part.RIGHT_ARM || part == Mark85Part.RIGHT_LEG ? 1 : 0;
            float x = side < 0 ? 12 : side > 0 ? w - 12 : w / 2F;
            float y = part == Mark85Part.HELMET ? 12
                    : part == Mark85Part.CHEST || part == Mark85Part.ARC_REACTOR ? h - 64 : h * .52F;
            int color = HolographicInk.alpha(0xEFFF3152, strength);
            float endX = x + (side == 0 ? 28 : -side * 43);
            float endY = y + (part == Mark85Part.HELMET ? 28 : -20);
            HolographicInk.line(g, x, y, endX, endY, 1, color);
            HolographicInk.line(g, endX, endY, endX + (side == 0 ? 14 : -side * 17),
                    endY + 12, .65F, HolographicInk.alpha(0xDFE0FAFF, strength * .7F));
            HolographicInk.arc(g, x, y, 38, 23, side < 0 ? -70 : side > 0 ? 110 : 190,
                    120, 1.5F, color);
        }
    }

    private VisorDamageLens() {}
}
