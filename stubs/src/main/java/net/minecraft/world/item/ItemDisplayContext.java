package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.ItemDisplayContext. */
public enum ItemDisplayContext { GROUND }
