package net.minecraftforge.network;

/** Stand-in for the host class net.minecraftforge.network.NetworkDirection. */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
