package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.event.PlayLevelSoundEvent. */
@Cancelable
public class PlayLevelSoundEvent extends Event {
    /**
     * Final with no setter here, unlike Forge's event, which also lets listeners replace the
     * sound.
     */
    private final Holder<SoundEvent> sound;
    private float newVolume;

    public PlayLevelSoundEvent(Holder<SoundEvent> sound, float volume) {
        this.sound = sound;
        this.newVolume = volume;
    }

    public Holder<SoundEvent> getSound() { return sound; }

    public float getNewVolume() { return newVolume; }

    public void setNewVolume(float newVolume) { this.newVolume = newVolume; }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound, float volume) {
            super(sound, volume);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }
}
