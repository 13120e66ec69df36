package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

/** Stand-in for the host class net.minecraft.world.level.block.state.properties.IntegerProperty. */
public class IntegerProperty extends Property<Integer> {
    /**
     * No range check in this stub; Minecraft rejects a negative min or a max that is not above
     * min.
     */
    public IntegerProperty(String name, int min, int max) {
        super(name, IntStream.rangeClosed(min, max).boxed().toList());
    }
}
