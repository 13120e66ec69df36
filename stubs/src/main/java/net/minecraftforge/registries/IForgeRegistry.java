package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraftforge.registries.IForgeRegistry. */
public interface IForgeRegistry<V> {
    /**
     * Forge's interface has many more lookups, and only these three exist here.
     */
    ResourceKey<? extends Registry<V>> getRegistryKey();

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation id);
}
