/*
 * Draws the EDITH side panel when the head-slot item counts as glasses and the screen is at least
 * 300 by 220. sample refreshes a cached contact list and the name of the looked-at block at most
 * every 10 ticks. render draws those contacts on a radar dial rotated by the player's yaw, counts
 * threats and players, and shows the lock or analysis target. Static fields hold that cache
 * between frames and are reset when the level or player object changes or the tick counter goes
 * backwards.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** EDITH side panel: nearby contact radar, target readout and the block being looked at. */
final class EdithVisorHud {
    /**
     * Held as plain objects and compared by identity only, to notice a new level or viewer.
     */
    private static Object world;
    private static Object viewer;
    private static int lastTick;
    private static List<LivingEntity> contacts = List.of();
    private static String material = "";

    static boolean active(Player player) {
        return OpticalConcealment.glasses(player.m_6844_(EquipmentSlot.HEAD));
    }

    private static void sample(Player player) {
        // On reset, lastTick is set 10 ticks back so the throttle below passes at once and a fresh
        // sample is taken this frame instead of drawing an empty radar.
        if (world != player.m_9236_() || viewer != player || player.f_19797_ < lastTick) {
            world = player.m_9236_();
            viewer = player;
            lastTick = player.f_19797_ - 10;
            contacts = List.of();
        }
        // Throttles the entity query and ray trace to once per 10 ticks; frames in between reuse
        // the cache.
        if (player.f_19797_ - lastTick < 10) return;
        lastTick = player.f_19797_;
        // Living entities in a box grown 56 blocks sideways and 30 vertically, excluding the
        // viewer, dead entities and spectators, sorted nearest first and capped at 32.
        contacts = player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(56, 30, 56), e -> e != player && e.m_6084_() && !e.m_5833_()).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_)).limit(32).toList();
        Vec3 start = player.m_146892_();
        // Casts 64 blocks from the eyes along the look vector against block collision shapes,
        // ignoring fluids; a miss leaves the material line empty.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(player.m_20154_().m_82490_(64)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        material = hit.m_6662_() == HitResult.Type.BLOCK
                ? player.m_9236_().m_8055_(hit.m_82425_()).m_60734_().m_49954_().getString()
                : "";
    }

    static void render(GuiGraphics g, Player player, int width, int height) {
        if (!active(player) || width < 300 || height < 220) return;
        sample(player);
        int edgeWidth = com.soldemex.ironmanmark85.item.VisorLayout.edgeWidth(width);
        // The panel is edgeWidth wide and its right edge sits 12 px in from the screen edge.
        int x = width - edgeWidth - 12;
        int y = 40;
        Font f = Minecraft.m_91087_().f_91062_;
        int blue = 0xCC9FC8FF;
        int cream = 0xFFE0ECFF;
        g.m_280509_(x, y, x + edgeWidth, y + 1, blue);
        g.m_280509_(x, y, x + 1, y + 126, blue);
        g.m_280509_(x, y + 126, x + edgeWidth, y + 127, blue);
        g.m_280056_(f, player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.IRON_GLASSES.get())
                ? "IRON GLASSES" : "E.D.I.T.H.", x + 8, y + 7, cream, true);
        // A lock target takes priority over an analysis target; with neither, the scan text is
        // shown and the detail line stays empty.
        LivingEntity lock = Mark85ClientEvents.currentLockTarget();
        if (lock == null) lock = Mark85ClientEvents.currentAnalysisTarget();
        String name = lock == null ? Component.m_237115_("hud.ironmanmark85.edith_scan").getString() : lock.m_5446_().getString();
        g.m_280056_(f, f.m_92834_(name, edgeWidth - 16), x + 8, y + 22, blue, true);
        // Panels narrower than 145 px centre the radar and drop the side column of counts.
        int radarX = edgeWidth < 145 ? x + edgeWidth / 2 : x + 45, radarY = y + 70;
        StarkVisorInstruments.dial(g, radarX, radarY, 29, 1f, 0x779FC8FF);
        g.m_280509_(radarX - 28, radarY, radarX + 29, radarY + 1, 0x445B90C0);
        g.m_280509_(radarX, radarY - 28, radarX + 1, radarY + 29, 0x445B90C0);
        double yaw = Math.toRadians(player.m_146908_());
        int threats = 0, people = 0;
        for (LivingEntity e : contacts) {
            if (!e.m_6084_() || e.m_9236_() != player.m_9236_()) continue;
            double dx = e.m_20185_() - player.m_20185_(), dz = e.m_20189_() - player.m_20189_();
            // Minecraft yaw 0 faces +Z (south): rotate into a heads-up screen diagram.
            int px = radarX - (int) ((dx * Math.cos(yaw) + dz * Math.sin(yaw)) * .46);
            // At 0.46 px per block, the 27 px cut-off below equals about 58.7 blocks, so sampled
            // contacts in the box corners can fall outside the dial.
            int py = radarY - (int) ((-dx * Math.sin(yaw) + dz * Math.cos(yaw)) * .46);
            // An Enemy counts as a threat only when it is not allied to the viewer.
            boolean threat = e instanceof Enemy && !e.m_7307_(player);
            if (threat) threats++;
            if (e instanceof Player) people++;
            int color = threat ? 0xFFFF668F : e instanceof Player ? 0xFF74E5E0 : 0xAAADBBDD;
            // This check comes after the counting, so contacts beyond the dial still add to the
            // threat and people totals.
            if (Math.hypot(px - radarX, py - radarY) > 27) continue;
            g.m_280509_(px - 1, py - 1, px + 2, py + 2, color);
        }
        g.m_280509_(radarX - 1, radarY - 2, radarX + 2, radarY + 2, cream);
        // The narrow layout puts only the threat count at y + 102, the row the wide layout uses
        // for target detail.
        if (edgeWidth < 145) {
            String reduced = Component.m_237110_("hud.ironmanmark85.threats", threats).getString();
            g.m_280056_(f, f.m_92834_(reduced, edgeWidth - 16), x + 8, y + 102, 0xFFFF668F, false);
        } else {
            g.m_280056_(f, f.m_92834_(Component.m_237110_("hud.ironmanmark85.threats", threats).getString(), edgeWidth - 90), x + 82, y + 49, 0xFFFF668F, false);
            g.m_280056_(f, f.m_92834_(Component.m_237110_("hud.ironmanmark85.people", people).getString(), edgeWidth - 90), x + 82, y + 64, cream, false);
            g.m_280056_(f, "56 m", x + 82, y + 79, blue, false);
        }
        // Distance and health rounded, for example "12 m  15/20" for a target 12 blocks away at 15
        // of 20 health.
        String detail = lock == null ? "" : Math.round(player.m_20270_(lock)) + " m  " + Math.round(lock.m_21223_()) + "/" + Math.round(lock.m_21233_());
        if (edgeWidth >= 145) g.m_280056_(f, f.m_92834_(detail, edgeWidth - 16), x + 8, y + 102, cream, true);
        g.m_280056_(f, f.m_92834_(material, edgeWidth - 16), x + 8, y + 115, blue, true);
    }
}
