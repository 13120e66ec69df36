package net.minecraft.world.level.material;

/** Stand-in for the host class net.minecraft.world.level.material.MapColor. Maps are not drawn. */
public class MapColor {
    public static final MapColor f_283906_ = new MapColor();
}
