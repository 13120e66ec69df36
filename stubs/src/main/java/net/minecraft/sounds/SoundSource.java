package net.minecraft.sounds;

/** Stand-in for the host class net.minecraft.sounds.SoundSource. */
public enum SoundSource {
    BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
