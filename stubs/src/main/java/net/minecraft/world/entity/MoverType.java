package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.MoverType. */
public enum MoverType { SELF }
