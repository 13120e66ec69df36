package net.minecraft.world.level.material;

/** Stand-in for the host class net.minecraft.world.level.material.Fluid. */
public class Fluid {
}
