package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Stand-in for the host class net.minecraft.client.sounds.ChannelAccess: there is no audio device, so no channel is ever handed out. */
public class ChannelAccess {
    public CompletableFuture<ChannelHandle> m_120128_(Library.Pool pool) { return CompletableFuture.completedFuture(null); }
    public void m_120137_(Consumer<Stream<Channel>> task) { task.accept(Stream.empty()); }

    public class ChannelHandle {
        public boolean m_120151_() { return true; }
        public void m_120154_(Consumer<Channel> task) {}
    }
}
