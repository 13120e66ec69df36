package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

/** Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries. */
public class BuiltInRegistries {
    /**
     * Starts empty, unlike Minecraft's.
     */
    public static final Registry<EntityType<?>> f_256780_ = Registry.of(Registries.ENTITY_TYPE);
}
