package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.UseAnim. */
public enum UseAnim { NONE, SPEAR }
