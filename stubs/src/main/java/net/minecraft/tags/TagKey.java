package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.tags.TagKey. */
public record TagKey<T>(ResourceLocation location) {
    public static <T> TagKey<T> of(String path) { return new TagKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", path)); }
}
