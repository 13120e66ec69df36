/*
 * Draws water rising inside a closed helmet in first-person view. The target level comes from the
 * suit's water value and is eased toward using real elapsed time. The overlay then draws a wavy
 * gradient from the waterline down, plus bubbles rising through it. The eased level is kept in
 * static fields and reset to 0 when the client level changes.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class HelmetFloodOverlay {
    private static Object world;
    private static float level;
    private static long lastTime;

    static void render(GuiGraphics g, ItemStack s, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        long now = System.nanoTime();
        if (world != mc.f_91073_) { world = mc.f_91073_; level = 0f; lastTime = now; }
        // Elapsed seconds since the previous frame, clamped to 0..0.1 so a stall does not make the
        // level jump.
        float delta = (float) Math.min(0.1, Math.max(0, (now - lastTime) / 1_000_000_000.0));
        lastTime = now;
        boolean visible = !s.m_41619_() && !Mark85Data.waterResistant(s)
                && Mark85Data.partDeployed(s, Mark85Part.HELMET) && !Mark85Data.helmetOpen(s);
        float target = visible ? SuitElectricalSystem.water(s) : 0f;
        // Exponential easing that does not depend on frame rate: at 60 fps, delta is about 0.0167
        // and each frame moves about 8% of the remaining gap.
        level = Mth.m_14179_(1 - (float) Math.exp(-delta * 5f), level, target);
        // The easing above still runs when the overlay is hidden, so the level drains toward 0
        // instead of snapping back when it reappears.
        if (!visible || level < .015f || !mc.f_91066_.m_92176_().m_90612_()) return;
        float time = mc.f_91074_.f_19797_ + mc.m_91296_();
        // The yaw change since the previous tick, wrapped to -180..180 and clamped to ±8, tilts
        // the surface when the player turns.
        float heading = Mth.m_14036_(Mth.m_14177_(mc.f_91074_.m_146908_() - mc.f_91074_.f_19859_), -8, 8);
        // A full level stops 12% below the top; for example h = 240 at level 1 gives a waterline
        // of 28.
        int waterline = (int) (h * (1 - level * .88F));
        int step = 6;
        for (int x = 0; x < w; x += step) {
            // Each 6 px column adds a sine ripple of up to 3 px plus a tilt of up to ±8 px at the
            // screen edges (0.5 × 8 × 2), clamped to the screen.
            int y = Mth.m_14045_(waterline + Math.round(Mth.m_14031_(time * .08f + x * .027f) * 3
                    + ((x / (float) w) - .5F) * heading * 2), 0, h);
            g.m_280024_(x, y, Math.min(w, x + step), h, 0x3227778E, 0xA0062938);
            g.m_280509_(x, y, Math.min(w, x + step), y + 1, 0x827ED5DC);
        }
        for (int i = 0; i < 9; i++) {
            // The Math.max(1, …) guard keeps the modulo valid on very narrow or short screens.
            int x = 8 + Math.floorMod(i * 71 + (int) (Mth.m_14031_(time * .025f + i) * 7), Math.max(1, w - 16));
            // Bubbles cycle upward from the bottom over the water's depth at three speeds; those
            // within 4 px of the surface are skipped.
            int y = h - (int) ((time * (.8f + i % 3) + i * 23) % Math.max(1, h - waterline));
            if (y <= waterline + 4) continue;
            g.m_280509_(x, y, x + 2, y + 1, 0x857BB8C7);
            g.m_280509_(x - 1, y + 1, x, y + 3, 0x697BB8C7);
            g.m_280509_(x + 2, y + 1, x + 3, y + 3, 0x697BB8C7);
        }
    }
}
