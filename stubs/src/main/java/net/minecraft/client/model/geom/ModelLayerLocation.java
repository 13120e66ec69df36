package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.model.geom.ModelLayerLocation. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
