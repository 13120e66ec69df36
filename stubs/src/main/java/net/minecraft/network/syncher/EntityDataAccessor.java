package net.minecraft.network.syncher;

/** Stand-in for the host class net.minecraft.network.syncher.EntityDataAccessor. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
