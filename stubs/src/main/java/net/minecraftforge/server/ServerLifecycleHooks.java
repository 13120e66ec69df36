package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the host class net.minecraftforge.server.ServerLifecycleHooks. */
public class ServerLifecycleHooks {
    public static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }
}
