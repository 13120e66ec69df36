/*
 * Methods here do nothing or return false; the real class drives OpenAL.
 */
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class com.mojang.blaze3d.audio.Channel: a voice of no audio device. */
public class Channel {
    private final int source;

    public Channel(int source) { this.source = source; }

    public void m_83656_(SoundBuffer buffer) {}
    public void m_83663_(boolean looping) {}
    public void m_83670_(boolean relative) {}
    public void m_83654_(Vec3 position) {}
    public void m_83666_(float volume) {}
    public void m_83650_(float pitch) {}
    public void m_83681_() {}
    public void m_83673_(float distance) {}
    public void m_83672_() {}
    public void m_83677_() {}
    public void m_83679_() {}
    public boolean m_166126_() { return false; }
}
