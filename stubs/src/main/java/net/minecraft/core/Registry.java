package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/** Stand-in for the host class net.minecraft.core.Registry. */
public class Registry<T> implements HolderGetter<T>, IForgeRegistry<T> {
    public static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    public final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();

    private Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> of(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key));
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return key; }

    public ResourceLocation getKey(T value) { return ids.get(value); }

    public T getValue(ResourceLocation id) { return byId.get(id); }

    public ResourceLocation m_7981_(T value) { return getKey(value); }

    public T m_7745_(ResourceLocation id) { return getValue(id); }

    /**
     * A missing id gives a Holder whose value is null, where Minecraft throws instead.
     */
    public Holder<T> m_246971_(ResourceKey<T> key) { return new Holder<>(key, byId.get(key.m_135782_())); }
}
