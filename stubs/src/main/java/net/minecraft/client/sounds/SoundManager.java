package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Stand-in for the host class net.minecraft.client.sounds.SoundManager: plays nothing, so there is nothing to stop. */
public class SoundManager {
    public void m_120399_(SoundInstance sound) {}
}
