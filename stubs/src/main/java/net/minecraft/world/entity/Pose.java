package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.Pose. */
public enum Pose { STANDING, CROUCHING }
