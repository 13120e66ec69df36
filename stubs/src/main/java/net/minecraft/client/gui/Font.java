package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

/** Stand-in for the host class net.minecraft.client.gui.Font. */
public class Font {
    /** Every glyph of this plain font is this many pixels wide. */
    public static final int GLYPH = 6;

    public int m_92895_(String text) { return text.length() * GLYPH; }
    public String m_92834_(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width) / GLYPH)); }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) { return (int) x + m_92895_(text); }

    public enum DisplayMode { NORMAL, SEE_THROUGH }
}
