package net.minecraftforge.eventbus.api;

/** Stand-in for the host class net.minecraftforge.eventbus.api.EventPriority. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
