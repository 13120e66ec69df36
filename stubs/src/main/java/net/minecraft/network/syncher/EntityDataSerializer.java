package net.minecraft.network.syncher;

/** Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializer. */
public interface EntityDataSerializer<T> {
}
