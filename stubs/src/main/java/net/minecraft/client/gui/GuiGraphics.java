package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraft.client.gui.GuiGraphics: draws nothing, keeps its pose stack. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public int m_280182_() { return Minecraft.m_91087_().m_91268_().m_85445_(); }
    public int m_280206_() { return Minecraft.m_91087_().m_91268_().m_85446_(); }
    public void m_280262_() {}
    public void m_280588_(int x0, int y0, int x1, int y1) {}
    public void m_280618_() {}
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    public void m_280024_(int x0, int y0, int x1, int y1, int from, int to) {}
    public void m_280656_(int x0, int x1, int y, int color) {}
    public void m_280315_(int x, int y0, int y1, int color) {}
    /**
     * Widths come from the stub Font's fixed six pixels per glyph, unlike the game's per-glyph
     * metrics.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) { return m_280056_(font, text, (int) x, (int) y, color, shadow); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return m_280056_(font, text.getString(), x, y, color, shadow); }
    public void m_280137_(Font font, String text, int x, int y, int color) {}
    public void m_280653_(Font font, Component text, int x, int y, int color) {}
    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {}
    public void m_280557_(Font font, Component text, int x, int y) {}
    public void m_280153_(Font font, ItemStack stack, int x, int y) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}
}
