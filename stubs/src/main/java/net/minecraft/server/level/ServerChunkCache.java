package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for the host class net.minecraft.server.level.ServerChunkCache. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** Sends the packet to every other player of the level, all of whom track every entity here. */
    public void m_8394_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.m_6907_()) if (player != entity) player.f_8906_.m_9829_(packet);
    }

    /** Every chunk of the block map is loaded. */
    public LevelChunk m_7131_(int x, int z) { return level.m_6325_(x, z); }
}
