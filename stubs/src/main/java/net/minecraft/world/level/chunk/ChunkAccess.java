package net.minecraft.world.level.chunk;

/** Stand-in for the host class net.minecraft.world.level.chunk.ChunkAccess. */
public abstract class ChunkAccess {
}
