package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket. */
public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<ClientGamePacketListener> {
}
