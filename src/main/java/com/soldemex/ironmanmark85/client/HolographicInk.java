/*
 * Vector drawing helpers for the holographic HUD. Every shape is broken into coloured quads
 * written straight into the GUI buffer under the current pose matrix. line turns a segment into a
 * quad of given thickness, arc strings quads around an elliptical ring, and brackets draws four
 * corner marks with line. text and small draw strings cut to a pixel width, small at 85% scale.
 */
package com.soldemex.ironmanmark85.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Immediate-mode holographic vector primitives. */
final class HolographicInk {
    static int alpha(int color, float opacity) {
        // Scales the alpha byte by opacity clamped to 0..1 and keeps RGB; alpha 0xFF at 0.5
        // becomes 127.
        return ((int) ((color >>> 24) * Mth.m_14036_(opacity, 0f, 1f)) << 24) | (color & 0x00FFFFFF);
    }

    static void quad(GuiGraphics g, float x0, float y0, float x1, float y1,
                     float x2, float y2, float x3, float y3, int color) {
        VertexConsumer c = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Unpacks ARGB into byte channels for the vertex colour calls.
        int a = color >>> 24, r = color >> 16 & 255, b = color & 255, gg = color >> 8 & 255;
        // The four vertices must be given in order around the outline; callers pass them that way.
        c.m_252986_(m, x0, y0, 0).m_6122_(r, gg, b, a).m_5752_();
        c.m_252986_(m, x1, y1, 0).m_6122_(r, gg, b, a).m_5752_();
        c.m_252986_(m, x2, y2, 0).m_6122_(r, gg, b, a).m_5752_();
        c.m_252986_(m, x3, y3, 0).m_6122_(r, gg, b, a).m_5752_();
    }

    static void line(GuiGraphics g, float ax, float ay, float bx, float by, float width, int color) {
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        // Near-zero length is skipped to avoid dividing by zero when normalising.
        if (len < .001F) return;
        // Half-width offset perpendicular to the segment; a horizontal line with dx = 10 and width
        // 1 gives nx = 0, ny = 0.5.
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        quad(g, ax + nx, ay + ny, bx + nx, by + ny, bx - nx, by - ny, ax - nx, ay - ny, color);
    }

    static void arc(GuiGraphics g, float cx, float cy, float rx, float ry, float start,
                    float sweep, float width, int color) {
        if (!Float.isFinite(sweep) || Math.abs(sweep) < .01F) return;
        // One segment per 3 degrees of sweep, between 1 and 180; a 150-degree sweep gives 50
        // segments.
        int segments = Math.max(1, Math.min(180, (int) Math.ceil(Math.abs(sweep) / 3F)));
        // The inner radius is the outer one minus width, floored at 0. Angles are degrees from +x
        // with screen y pointing down, so a positive sweep runs clockwise on screen.
        float ix = Math.max(0, rx - width), iy = Math.max(0, ry - width);
        for (int i = 0; i < segments; i++) {
            double a = Math.toRadians(start + sweep * i / segments);
            double b = Math.toRadians(start + sweep * (i + 1) / segments);
            float ax = (float) Math.cos(a), ay = (float) Math.sin(a);
            float bx = (float) Math.cos(b), by = (float) Math.sin(b);
            quad(g, cx + ax * ix, cy + ay * iy, cx + bx * ix, cy + by * iy,
                    cx + bx * rx, cy + by * ry, cx + ax * rx, cy + ay * ry, color);
        }
    }

    static void brackets(GuiGraphics g, float cx, float cy, float w, float h, int color) {
        for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
            // Each corner of the w by h box gets two 7 px arms, one horizontal and one vertical,
            // pointing back toward the centre.
            float x = cx + sx * w / 2, y = cy + sy * h / 2;
            line(g, x, y, x - sx * 7, y, 1f, color);
            line(g, x, y, x, y - sy * 7, 1f, color);
        }
    }

    static void text(GuiGraphics g, String value, float x, float y, int maxWidth, int color) {
        Font f = Minecraft.m_91087_().f_91062_;
        // The string is cut to fit maxWidth pixels, with a negative width treated as 0.
        g.drawString(f, f.m_92834_(value, Math.max(0, maxWidth)), x, y, color, false);
    }

    static void small(GuiGraphics g, String value, float x, float y, int maxWidth, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(.85F, .85F, 1);
        // The width is divided by 0.85 so that, once scaled, the text still fits maxWidth screen
        // pixels; the push and pop keep the scale from reaching later drawing.
        text(g, value, 0, 0, (int) (maxWidth / .85F), color);
        g.m_280168_().m_85849_();
    }

    private HolographicInk() {}
}
