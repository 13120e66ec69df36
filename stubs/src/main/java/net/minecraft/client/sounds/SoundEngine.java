package net.minecraft.client.sounds;

/** Stand-in for the host class net.minecraft.client.sounds.SoundEngine. */
public class SoundEngine {
    public final ChannelAccess channelAccess = new ChannelAccess();
}
