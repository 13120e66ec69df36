package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

/** Stand-in for the host class net.minecraft.tags.FluidTags. */
public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.of("f_13131_");
}
