package net.minecraft.world.level;

/** Stand-in for the host class net.minecraft.world.level.LevelAccessor. */
public interface LevelAccessor extends BlockGetter {
}
