package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.BufferUploader. */
public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
