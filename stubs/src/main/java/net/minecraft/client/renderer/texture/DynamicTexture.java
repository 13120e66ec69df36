package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture. */
public class DynamicTexture extends AbstractTexture {
    public final NativeImage pixels;

    /**
     * Unlike Minecraft, uploads nothing to the GPU.
     */
    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    @Override public void close() { pixels.close(); }
}
