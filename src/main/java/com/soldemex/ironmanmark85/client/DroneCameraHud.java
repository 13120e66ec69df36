/*
 * Draws the drone camera overlay from one tag: corner brackets and a 150-degree arc at screen
 * centre whose start angle follows t, a mode label, one labelled integrity bar per entry of
 * HomeDroneEntity.COMPONENTS read from the "Parts" compound, and a power line at the lower right.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.entity.HomeDroneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Drone camera overlay: mode, part integrity bars and remaining power. */
final class DroneCameraHud {
    static void render(GuiGraphics g, CompoundTag tag, int w, int h, float t) {
        Font f = Minecraft.m_91087_().f_91062_;
        CompoundTag p = tag.m_128469_("Parts");
        int teal = 0xFF84E8DD;
        HolographicInk.brackets(g, w / 2f, h / 2f, 44, 30, teal);
        HolographicInk.arc(g, w / 2f, h / 2f, 24, 24, t, 150, .8f, teal);
        // Mode 1 selects the engaging label; any other value, including a missing key that reads
        // as 0, shows monitoring.
        g.m_280614_(f, Component.m_237115_("drone.ironmanmark85." + (tag.m_128451_("Mode") == 1 ? "engaging" : "monitoring")), 12, 25, teal, false);
        int x = 12, y = h - 100;
        for (String part : HomeDroneEntity.COMPONENTS) {
            int v = p.m_128451_(part);
            // Parts below 30 switch both label and bar to red.
            int c = v < 30 ? 0xFFFF405A : teal;
            g.m_280614_(f, Component.m_237115_("drone.ironmanmark85.part." + part), x, y, c, false);
            g.m_280509_(86, y + 2, 146, y + 6, 0xAA254343);
            // The fill is the 60 px track scaled by v/100, so v = 50 fills 30 px from x = 86 to
            // 116.
            g.m_280509_(86, y + 2, 86 + (int) (60 * v / 100f), y + 6, c);
            y += 14;
        }
        int power = p.m_128451_("Energy");
        // Energy is shown divided by 120 and rounded, so 1500 reads 13 (12.5 rounds up); anything
        // under 1500 turns the text red.
        g.m_280614_(f, Component.m_237110_("drone.ironmanmark85.power", Math.round(power / 120f)), w - 110, h - 27, power < 1500 ? 0xFFFF5064 : teal, false);
        HolographicInk.line(g, 8, 18, 8, h - 15, .7f, teal);
        HolographicInk.line(g, w - 8, 18, w - 8, h - 15, .7f, teal);
    }
}
