package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlas. */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
}
