package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** Stand-in for the host class net.minecraft.world.level.block.state.properties.EnumProperty. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name, List<T> values) {
        super(name, values);
    }
}
