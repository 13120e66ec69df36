package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.sound.PlaySoundEvent: a null sound plays nothing. */
public class PlaySoundEvent extends Event {
    private final SoundEngine engine;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) { this.engine = engine; this.sound = sound; }

    public SoundEngine getEngine() { return engine; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
