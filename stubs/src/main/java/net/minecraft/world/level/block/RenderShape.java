package net.minecraft.world.level.block;

/** Stand-in for the host class net.minecraft.world.level.block.RenderShape. */
public enum RenderShape { INVISIBLE, MODEL }
