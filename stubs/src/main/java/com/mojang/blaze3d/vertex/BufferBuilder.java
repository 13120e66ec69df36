package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder. */
public class BufferBuilder implements VertexConsumer {
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {}
    /**
     * Returns an empty buffer; no vertex fed in is kept.
     */
    public RenderedBuffer m_231175_() { return new RenderedBuffer(); }

    public static class RenderedBuffer {}
}
