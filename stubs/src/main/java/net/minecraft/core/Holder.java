package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Stand-in for the host class net.minecraft.core.Holder. */
public record Holder<T>(ResourceKey<T> key, T value) {
    public T get() { return value; }
}
