package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket. */
public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
}
