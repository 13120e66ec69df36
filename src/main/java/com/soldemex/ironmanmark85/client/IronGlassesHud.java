/*
 * Draws a small panel at the top left while the player wears iron glasses in the head slot. It
 * shows a dial with its ratio, the two values the ratio comes from, an armor line, an attack line,
 * the cloak state read from the glasses, and a fixed no-flight line.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

final class IronGlassesHud {
    static void render(GuiGraphics graphics, Player player, int width, int height) {
        // Skips windows smaller than 300x220, where the fixed offsets would not fit.
        if (!player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.IRON_GLASSES.get())
                || width < 300 || height < 220) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // The panel is a third of the screen width, capped at 148. A 300-wide window gives 100.
        int x = 18, y = 42, panelWidth = Math.min(148, width / 3), cyan = 0xFF6AE2EF;
        graphics.m_280509_(x, y, x + panelWidth, y + 1, cyan);
        graphics.m_280614_(font, Component.m_237115_("hud.ironmanmark85.iron_glasses"),
                x, y + 8, 0xFFE7FAFF, false);
        // The dial gets the ratio of the same two values printed below it. For example, 15 over 20
        // fills 0.75.
        StarkVisorInstruments.dial(graphics, x + 36, y + 60, 27,
                player.m_21223_() / player.m_21233_(), cyan);
        graphics.m_280056_(font, Math.round(player.m_21223_()) + " / "
                + Math.round(player.m_21233_()), x + 15, y + 57, 0xFFFFFFFF, false);
        graphics.m_280614_(font, Component.m_237110_("hud.ironmanmark85.glass_armor",
                player.m_21230_()), x, y + 98, cyan, false);
        graphics.m_280614_(font, Component.m_237110_("hud.ironmanmark85.glass_attack",
                Math.round(player.m_21133_(Attributes.f_22281_))), x, y + 111, cyan, false);
        boolean cloak = OpticalConcealment.glassesRequested(player.m_6844_(EquipmentSlot.HEAD));
        graphics.m_280614_(font, Component.m_237115_(cloak
                ? "hud.ironmanmark85.glass_cloak_on" : "hud.ironmanmark85.glass_cloak_off"),
                x, y + 124, cloak ? 0xFF73F3BC : 0xFF8BA7B4, false);
        graphics.m_280614_(font, Component.m_237115_("hud.ironmanmark85.glass_no_flight"),
                x, y + 140, 0xFFA2B3C0, false);
    }
}
