package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Stand-in for the host class net.minecraft.world.level.storage.DimensionDataStorage. Saved data per name, kept in memory. */
public class DimensionDataStorage {
    public final Map<String, SavedData> cache = new HashMap<>();

    /** Nothing is on disk, so an absent name is created rather than loaded. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> create.get());
    }
}
