package net.minecraft.network.protocol.game;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientGamePacketListener. */
public interface ClientGamePacketListener {
}
