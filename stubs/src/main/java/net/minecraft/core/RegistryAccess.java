package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Stand-in for the host class net.minecraft.core.RegistryAccess. */
public class RegistryAccess {
    /**
     * An unknown key creates an empty registry; the real method throws.
     */
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) { return Registry.of(key); }
}
