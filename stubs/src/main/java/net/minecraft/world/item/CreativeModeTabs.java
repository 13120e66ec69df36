package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.world.item.CreativeModeTabs. */
public class CreativeModeTabs {
    /**
     * Its path differs from the host's key.
     */
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(Registries.f_279569_, ResourceLocation.fromNamespaceAndPath("minecraft", "f_256869_"));
}
