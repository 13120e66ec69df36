package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetExperiencePacket. */
public record ClientboundSetExperiencePacket(float progress, int total, int level) implements Packet<ClientGamePacketListener> {
}
