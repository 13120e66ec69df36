package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite: a named sprite covering no texels. */
public class TextureAtlasSprite {
    public final ResourceLocation atlas, name;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) { this.atlas = atlas; this.name = name; }
}
