package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.MobCategory. */
public enum MobCategory { MONSTER, CREATURE, MISC }
