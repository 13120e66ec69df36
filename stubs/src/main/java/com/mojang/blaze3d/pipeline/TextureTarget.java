package com.mojang.blaze3d.pipeline;

/** Stand-in for the host class com.mojang.blaze3d.pipeline.TextureTarget. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean depth, boolean onOsx) { super(width, height); }
}
