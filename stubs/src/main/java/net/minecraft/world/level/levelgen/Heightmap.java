package net.minecraft.world.level.levelgen;

/** Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap. */
public class Heightmap {
    /** Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap.Types. */
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
