package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.core.HolderGetter. */
public interface HolderGetter<T> {
    T getValue(ResourceLocation id);
}
