package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.Packet;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket. */
public record ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) implements Packet<ClientGamePacketListener> {
}
