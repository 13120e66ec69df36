/*
 * Draws a full-screen boot sequence over the view while a sealed visor's camera is not ready, and
 * returns whether it drew. Static fields keep the last world, viewer, suit id and authoritative
 * tick, so the boot clock advances smoothly between tick reports. As that clock passes from 20 to
 * 60, the shutters fade and retract and a status panel shows progress.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.VisorSystems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class Mark42VisorBoot {
    private static Object world;
    private static java.util.UUID viewer;
    private static java.util.UUID assembly;
    private static int reported = Integer.MIN_VALUE;
    private static long receivedAt;

    private Mark42VisorBoot() {}

    public static boolean obscured(ItemStack stack, float partial) {
        return !stack.m_41619_() && VisorSystems.sealed(stack) && !VisorSystems.cameraReady(stack);
    }

    static boolean render(GuiGraphics g, ItemStack stack, float partial, int w, int h) {
        // Returns false without drawing when the stack is not obscured or the camera-type check on
        // the game options fails.
        if (!obscured(stack, partial) || !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) return false;
        boolean powered = VisorSystems.powered(stack);
        var mc = Minecraft.m_91087_();
        var data = com.soldemex.ironmanmark85.item.Mark85Data.data(stack);
        var id = data.m_128403_("AssemblyId") ? data.m_128342_("AssemblyId") : null;
        int authoritative = VisorSystems.ticks(stack);
        // Restart the local boot clock whenever the world, viewer, suit or reported tick changes.
        if (world != mc.f_91073_ || !java.util.Objects.equals(viewer, mc.f_91074_.m_20148_())
                || !java.util.Objects.equals(assembly, id) || reported != authoritative
                || mc.f_91073_.m_46467_() < receivedAt) {
            world = mc.f_91073_; viewer = mc.f_91074_.m_20148_(); assembly = id; reported = authoritative;
            receivedAt = mc.f_91073_.m_46467_();
        }
        // Local elapsed time is clamped to 0–4 ticks, so a stale report runs at most 4 ticks
        // ahead, and the result stays below 60; e.g. reported 30, 2 ticks since receipt and
        // partial 0.5 give 32.5. Unpowered suits stay at 0.
        float tick = powered ? Math.min(59.99f,
                Math.max(0, reported) + Mth.m_14036_(mc.f_91073_.m_46467_() - receivedAt + partial, 0f, 4f)) : 0f;
        float opening = powered ? Mth.m_14036_((tick - 20f) / 40f, 0f, 1f) : 0f;
        // Smoothstep easing: tick 30 gives linear 0.25 and eased 0.15625, while tick 40 gives 0.5
        // either way.
        opening = opening * opening * (3f - 2f * opening);
        // Alpha is 255 at opening 0 and falls to 0 when fully open, over a fixed near-black RGB.
        int shade = (((int) (255f * (1f - opening)) << 24) | 0x060708);
        int eye = (int) (0.43f * h * (1f - opening));
        g.m_280509_(0, 0, w, eye, shade);
        g.m_280509_(0, h - eye, w, h, shade);
        for (int yy = eye; yy < h - eye; yy++) {
            float n = (float) (yy - eye) / Math.max(1, h - 2 * eye);
            // Corner grows toward the top and bottom of the gap, widening the side bands and
            // narrowing the centre band; at w 400 on the middle row the left band is 48 wide and
            // the centre spans 188 to 212, before scaling by 1 - opening.
            int corner = (int) (Math.abs(n - .5f) * w * 0.055f);
            int leftEdge = w * 12 / 100 + corner;
            int rightEdge = w * 47 / 100 - corner;
            leftEdge = (int) (leftEdge * (1f - opening));
            rightEdge = (int) ((w / 2 - rightEdge) * (1f - opening));
            g.m_280509_(0, yy, leftEdge, yy + 1, shade);
            g.m_280509_(w / 2 - rightEdge, yy, w / 2 + rightEdge, yy + 1, shade);
            g.m_280509_(w - leftEdge, yy, w, yy + 1, shade);
        }
        var font = Minecraft.m_91087_().f_91062_;
        g.m_280137_(font, Mark85Data.getSuitName(stack), w / 2, Math.max(8, h / 5), 0xFF71DCEC);
        if (powered) {
            float sweep = Mth.m_14036_((tick - 6f) / 42f, 0f, 1f);
            int y = (int) (h * (0.23f + 0.54f * sweep));
            g.m_280509_(w / 10, y, w * 9 / 10, y + 1, 0x7843DFFF);
            int wing = Math.min(72, w / 5);
            for (int side = 0; side < 2; side++) {
                int x0 = side == 0 ? 8 : w - wing - 8, y0 = h / 3;
                for (int i = 0; i < 6; i++) {
                    float p = Mth.m_14036_((tick - 8 - i * 7) / 8f, 0f, 1f);
                    int a = (int) (180 * p);
                    int yy = y0 + i * 10;
                    g.m_280509_(x0, yy, x0 + wing, yy + 1, (a << 24) | 0x43DFFF);
                    g.m_280509_(x0 + wing - 3, yy - 2, x0 + wing, yy + 3, (a << 24) | 0x67EFAD);
                }
            }
        }
        // The panel follows the lower shutter's edge but never starts below h - 76, so its
        // background, which reaches y + 65, stays on screen.
        int pw = Math.min(220, w - 16), x = (w - pw) / 2, y = Math.min(h - 76, h - eye + 6);
        g.m_280509_(x - 4, y - 5, x + pw + 4, y + 65, 0xB0081016);
        int ready = powered ? 0xFF43DFFF : 0xFFFF7048;
        // Unpowered suits show offline when out of energy or with the arc offline, otherwise
        // fault.
        String title = powered ? "hud.ironmanmark85.boot.title"
                : (Mark85Data.energy(stack) <= 0 || Mark85Data.arcOffline(stack))
                ? "hud.ironmanmark85.boot.offline" : "hud.ironmanmark85.boot.fault";
        g.m_280614_(font, Component.m_237115_(title), x, y, ready, false);
        String[] rows = {"power", "bus", "sensors", "interface"};
        for (int i = 0; i < rows.length; i++) {
            // Status row i fills over 14 ticks starting at tick 14i, so the last row completes at
            // tick 56, just under the clock's cap.
            float p = powered ? Mth.m_14036_((tick - i * 14) / 14f, 0f, 1f) : 0f;
            int yy = y + 13 + i * 11;
            g.m_280509_(x, yy + 2, x + 4, yy + 6, p >= 1 ? 0xFF67EFAD : ready);
            g.m_280614_(font, Component.m_237115_("hud.ironmanmark85.boot." + rows[i]),
                    x + 8, yy, p >= 1 ? 0xFF67EFAD : 0xFF8EAFBE, false);
            g.m_280509_(x + pw - 38, yy + 3, x + pw - 2, yy + 5, 0xFF25343C);
            g.m_280509_(x + pw - 38, yy + 3, x + pw - 38 + (int) (36 * p), yy + 5, ready);
        }
        if (opening > 0f) {
            // Two thin edge lines grow from the vertical centre to a third of the height each way
            // as the visor opens.
            int hole = (int) (h / 3f * opening);
            g.m_280509_(8, h / 2 - hole, 9, h / 2 + hole, 0x9943DFFF);
            g.m_280509_(w - 9, h / 2 - hole, w - 8, h / 2 + hole, 0x9943DFFF);
        }
        return true;
    }
}
