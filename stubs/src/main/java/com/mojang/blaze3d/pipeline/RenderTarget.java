package com.mojang.blaze3d.pipeline;

/** Stand-in for the host class com.mojang.blaze3d.pipeline.RenderTarget: a size, no GL buffers. */
public abstract class RenderTarget {
    public int f_83915_, f_83916_;

    protected RenderTarget(int width, int height) { f_83915_ = width; f_83916_ = height; }

    public void m_83930_() {}
    public void m_83931_(float r, float g, float b, float a) {}
    public void m_83936_(int filter) {}
    public void m_83954_(boolean onOsx) {}
    public void m_83947_(boolean viewport) {}
    public int m_83975_() { return 0; }
}
