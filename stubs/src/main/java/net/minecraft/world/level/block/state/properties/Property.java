package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** Stand-in for the host class net.minecraft.world.level.block.state.properties.Property. */
public abstract class Property<T extends Comparable<T>> {
    public final String name;
    public final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    /** The value's name as saved in block state NBT. */
    public String getName(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : value.toString();
    }

    public T getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return value;
        // Null here; the real method returns an empty Optional.
        return null;
    }

    public String toString() {
        return name;
    }
}
