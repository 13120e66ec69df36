package net.minecraft.world.level.block;

/** Stand-in for the host class net.minecraft.world.level.block.SoundType. Sound is not played. */
public class SoundType {
    public static final SoundType f_56743_ = new SoundType();
}
