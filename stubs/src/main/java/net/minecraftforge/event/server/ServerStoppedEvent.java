package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.event.server.ServerStoppedEvent. */
public class ServerStoppedEvent extends Event {
}
