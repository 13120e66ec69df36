package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.sound.PlaySoundSourceEvent. */
public class PlaySoundSourceEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance sound;

    public PlaySoundSourceEvent(SoundEngine engine, SoundInstance sound) { this.engine = engine; this.sound = sound; }

    public SoundEngine getEngine() { return engine; }
    public SoundInstance getSound() { return sound; }
}
