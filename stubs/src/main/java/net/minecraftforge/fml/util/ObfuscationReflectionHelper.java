package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Stand-in for the host class net.minecraftforge.fml.util.ObfuscationReflectionHelper. */
public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> owner, String name) {
        try {
            // Uses the name as given, without Forge's name remapping.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
