package net.minecraft.world.level.block.state.properties;

/** Stand-in for the host class net.minecraft.world.level.block.state.properties.SlabType. */
public enum SlabType { BOTTOM, TOP }
