/*
 * Shows a red banner near the top of the HUD until a deadline passes or the current level object
 * changes.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.packet.RadarPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Red HUD warning shown for a while after a nuclear warning packet arrives. */
public final class NuclearWarningOverlay {
    private static long until; private static Object world;
    public static void receive(RadarPacket.Warning warning) {
        world = Minecraft.m_91087_().f_91073_;
        // Converts ticks at 50 ms each, so 100 ticks give 5000 ms; the long literal keeps the
        // product from overflowing int.
        until = System.currentTimeMillis() + warning.ticks() * 50L;
    }
    public static void render(GuiGraphics g, int w, int h) {
        // Identity check hides a warning received in a different level.
        if (world != Minecraft.m_91087_().f_91073_ || System.currentTimeMillis() > until) return;
        int color = 0xFFFF4058;
        g.m_280509_(w/2 - 100, 40, w/2 + 100, 53, 0xCC34090F);
        g.m_280653_(Minecraft.m_91087_().f_91062_, Component.m_237115_("defense.ironmanmark85.nuclear_warning"), w/2, 42, color);
    }
}
