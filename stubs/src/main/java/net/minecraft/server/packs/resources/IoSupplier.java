package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Stand-in for the host class net.minecraft.server.packs.resources.IoSupplier. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
