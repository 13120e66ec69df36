package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.HumanoidArm. */
public enum HumanoidArm { LEFT, RIGHT }
