package net.minecraftforge.fml;

import java.util.Set;

/** Stand-in for the host class net.minecraftforge.fml.ModList. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    /**
     * Answers from a fixed set of ids, unlike Forge, which checks the mods that are actually
     * loaded.
     */
    public boolean isLoaded(String modid) { return Set.of("minecraft", "forge", "ironmanmark85").contains(modid); }
}
