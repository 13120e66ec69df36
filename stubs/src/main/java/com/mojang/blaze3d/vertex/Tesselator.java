package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.Tesselator. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    public static Tesselator m_85913_() { return INSTANCE; }
    public BufferBuilder m_85915_() { return builder; }
}
