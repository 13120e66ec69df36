package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.sounds.SoundEvent. */
public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) { this.location = location; }

    public ResourceLocation m_11660_() { return location; }
}
