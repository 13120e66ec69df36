package net.minecraft.world.level.lighting;

/** Stand-in for the host class net.minecraft.world.level.lighting.LevelLightEngine. Lighting is not rebuilt. */
public class LevelLightEngine {
    public static final LevelLightEngine INSTANCE = new LevelLightEngine();
}
