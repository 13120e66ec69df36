package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.resources.sounds.Sound: one sound file of a sound event. */
public class Sound {
    private final ResourceLocation location;
    private final boolean stream;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, boolean stream, int attenuationDistance) {
        this.location = location; this.stream = stream; this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation m_119790_() { return location; }
    public boolean m_119796_() { return stream; }
    public int m_119798_() { return attenuationDistance; }
}
