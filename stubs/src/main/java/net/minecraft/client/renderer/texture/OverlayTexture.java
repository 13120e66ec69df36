package net.minecraft.client.renderer.texture;

/** Stand-in for the host class net.minecraft.client.renderer.texture.OverlayTexture. */
public class OverlayTexture {
    public static final int f_118083_ = 655360;
}
