/*
 * Holds per-entity animation values that can be looked up by string key, with removal per entity
 * or all at once.
 */
package com.soldemex.ironmanmark85.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class TemporalAnimationOverrides {
    /**
     * Entries stay until `remove` or `clear` is called, since nothing else evicts an entity.
     */
    private static final Map<Entity, Map<String, Double>> values = new ConcurrentHashMap<>();

    public static void set(Entity entity, String key, double value) {
        values.computeIfAbsent(entity, ignored -> new ConcurrentHashMap<>()).put(key, value);
    }

    /**
     * Missing entities or keys give `fallback`. Stored doubles are truncated toward zero, so 2.9
     * gives 2 and -2.9 gives -2.
     */
    public static int integer(Entity entity, String key, int fallback) {
        Map<String, Double> frame = values.get(entity);
        return frame == null ? fallback : frame.getOrDefault(key, (double) fallback).intValue();
    }

    public static void remove(Entity entity) {
        values.remove(entity);
    }

    public static void clear() {
        values.clear();
    }
}
