package net.minecraft.network.protocol;

/** Stand-in for the host class net.minecraft.network.protocol.Packet. */
public interface Packet<T> {
}
