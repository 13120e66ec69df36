package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.stats.Stats. */
public class Stats {
    public static final ResourceLocation f_12967_ = ResourceLocation.fromNamespaceAndPath("minecraft", "f_12967_");
}
