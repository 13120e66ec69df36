package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData. */
public class SynchedEntityData {
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Ids come from one global counter, whereas the library numbers them per entity class,
        // after those of its superclasses.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /**
     * Overwrites a repeated key, whereas the library throws on a duplicate define.
     */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { values.put(key, value); }

    public boolean m_285897_(EntityDataAccessor<?> key) { return values.containsKey(key); }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { return (T) values.get(key); }

    /** Every defined value, as sent to a client that starts tracking the entity; null when there is none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> list = values.entrySet().stream().<DataValue<?>>map(e -> new DataValue(e.getKey().id(), e.getKey().serializer(), e.getValue())).toList();
        return list.isEmpty() ? null : list;
    }

    public <T> T get(EntityDataAccessor<T> key) { return m_135370_(key); }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(values.put(key, value), value)) entity.m_7350_(key);
    }
}
