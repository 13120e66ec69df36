/*
 * Captures sounds as they start in the client world, decodes each distinct sound resource once on
 * a worker pool into forward and frame-reversed PCM, and replays them on OpenAL channels
 * positioned from a tick cursor. played queues a Voice stamped with the world time. tick, given
 * the cursor, computes each voice's offset, then requests, reuses, seeks or releases its channel.
 * begin and finish bracket a scrub, and clear drops everything. decode shares only bytes and epoch
 * with the rest, under the class lock.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.TemporalPcm;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.OggAudioStream;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.openal.AL10;

/** Records the world's sound events and replays them along the temporal cursor, including reversed playback. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class TemporalAudio {
    /**
     * Limits: 32 cached assets, 16 MiB of decoded PCM counting both directions, and 32 voices
     * audible in one tick.
     */
    private static final int MAX_ASSETS = 32, MAX_BYTES = 16 * 1024 * 1024, MAX_VOICES = 32;
    /**
     * One decode future per resource; a future that completed with null stays cached, so that
     * resource is not decoded again until clear.
     */
    private static final Map<ResourceLocation, CompletableFuture<Pcm>> cache = new HashMap<>();
    private static final ArrayDeque<Voice> voices = new ArrayDeque<>();
    /**
     * Read in played before the hop to the client thread; while set, new sounds are neither
     * recorded nor allowed to play.
     */
    private static volatile boolean rewinding;
    /**
     * Bytes of forward plus reverse PCM accepted by decode, charged under the class lock.
     */
    private static int bytes;
    /**
     * Bumped by clear; queued events and decodes carrying an older value are discarded.
     */
    private static volatile int epoch;
    /**
     * Taken from the latest recorded event; tick does nothing while it is null.
     */
    private static SoundEngine engine;

    private record Pcm(byte[] forward, byte[] reverse, AudioFormat format) {
    }

    /**
     * start is the world tick the sound began at; generation invalidates in-flight channel
     * requests; pending is true while one is outstanding; firstSeek forces a seek on the first
     * tick after a channel is attached.
     */
    private static final class Voice {
        final SoundInstance sound;
        final CompletableFuture<Pcm> data;
        long start;
        int generation;
        boolean reverse, pending, firstSeek;
        ChannelAccess.ChannelHandle handle; ChannelAccess access; SoundBuffer buffer;

        Voice(SoundInstance sound, CompletableFuture<Pcm> data, long time) {
            this.sound = sound;
            this.data = data;
            start = time;
        }
    }

    /**
     * Returns the first instance field of exactly type wanted, optionally final, that can be made
     * accessible; with several matches the choice follows the JVM's declared-field order, and no
     * match throws IllegalStateException.
     */
    private static Field typed(Class<?> owner, Class<?> wanted, boolean finalOnly) {
        for (Field field : owner.getDeclaredFields())
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == wanted
                    && (!finalOnly || Modifier.isFinal(field.getModifiers()))
                    && field.trySetAccessible())
                return field;
        throw new IllegalStateException("Missing audio field: " + wanted.getName());
    }

    @SubscribeEvent
    public static void played(PlaySoundSourceEvent event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || rewinding) return;
        SoundInstance sound = event.getSound();
        if (sound.m_5891_().m_119796_()) return;
        ResourceLocation path = sound.m_5891_().m_119790_();
        // Tick and level are captured now because the world may change before the queued task
        // runs.
        long cursor = mc.f_91073_.m_46467_(); ClientLevel recordedWorld = mc.f_91073_;
        // Handled later on the client thread; the captured level and epoch discard stale events.
        int recordedEpoch = epoch;
        mc.execute(() -> {
            if (mc.f_91073_ != recordedWorld || epoch != recordedEpoch || rewinding) return;
            engine = event.getEngine();
            var future = cache.get(path);
            if (future == null) {
                // Once the cache holds 32 entries or the byte budget is spent, a new asset is
                // refused and the sound is not recorded at all.
                if (cache.size() >= MAX_ASSETS || bytes >= MAX_BYTES) return;
                int current = epoch;
                // The epoch is passed in so a decode finishing after clear does not charge the new
                // budget.
                future = CompletableFuture.supplyAsync(() -> decode(path, current), Util.m_183991_());
                cache.put(path, future);
            }
            // Voices are appended in arrival order and the list is capped at 256 by releasing the
            // oldest.
            voices.addLast(new Voice(sound, future, cursor));
            while (voices.size() > 256) release(voices.removeFirst());
        });
    }

    private static Pcm decode(ResourceLocation path, int current) {
        var mc = Minecraft.m_91087_();
        // Any exception while opening or decoding becomes a null result rather than a failed
        // future.
        try (InputStream stream = mc.m_91098_().m_215593_(path).m_215507_(); var ogg =
                new OggAudioStream(stream)) {
            var format = ogg.m_6206_(); var buffer = ogg.m_7118_(4194304);
            var forward = new byte[buffer.remaining()]; buffer.get(forward);
            // A null result is what tick skips as a voice with nothing to play.
            if (forward.length == 0) return null;
            var reverse = TemporalPcm.reverseFrames(forward, format.getFrameSize());
            // Check and charge happen together under the lock so parallel decodes cannot both pass
            // the same check; both arrays are charged.
            synchronized (TemporalAudio.class) {
                if (epoch != current || bytes + forward.length + reverse.length > MAX_BYTES) return null;
                bytes += forward.length + reverse.length;
            }
            return new Pcm(forward, reverse, format);
        } catch (Exception unavailable) { return null; }
    }

    @SubscribeEvent public static void suppress(PlaySoundEvent event) {
        // While rewinding, every newly started sound is cancelled.
        if (rewinding) event.setSound(null);
    }

    public static void begin() {
        rewinding = true;
        for (Voice voice : voices) Minecraft.m_91087_().m_91106_().m_120399_(voice.sound);
    }

    /** Finalizes a reverse-to-present scrub: sounds that began in the erased future never sounded. */
    public static void finish(long target, long present) {
        // Example: target 1000, present 1200; a voice started at 900 moves to 1100, so at cursor
        // 1200 it is still 100 ticks in, as at the target, while one started at 1050 is released
        // and dropped.
        rewinding = false;
        for (Iterator<Voice> iterator = voices.iterator(); iterator.hasNext();) {
            Voice voice = iterator.next();
            if (voice.start > target) { release(voice); iterator.remove(); }
            else voice.start += present - target;
        }
        // A forward tick at present resyncs the surviving channels and also runs the 2400-tick
        // pruning.
        tick(present, false, false);
    }

    public static void tick(long cursor, boolean reverse, boolean halt) {
        if (engine == null) return;
        int active = 0;
        for (Voice voice : voices) {
            // Voices whose decode is running, failed or produced null are skipped this tick.
            var pcm = voice.data.isDone() && !voice.data.isCompletedExceptionally() ? voice.data.getNow(null) : null;
            if (pcm == null) continue;
            double pitch = Math.max(0.1D, voice.sound.m_7783_());
            // Offset in seconds is ticks since start over 20, times pitch: 100 ticks at pitch 1 is
            // 5 s; 441000 bytes of 4-byte frames at 44100 Hz give a length of 2.5 s.
            double position = (cursor - voice.start) / 20D * pitch;
            double length = pcm.forward.length / (double) pcm.format.getFrameSize()
                    / pcm.format.getSampleRate();
            // A looping sound wraps, so that 5 s becomes 0 s; a negative offset, cursor before
            // start, stays unwrapped and silent.
            if (voice.sound.m_7775_() && position >= 0) position %= length;
            // active counts only in-range voices because of short-circuiting, so the 33rd and
            // later in-range voices in list order are released.
            boolean audible = position >= 0 && position < length && active++ < MAX_VOICES;
            if (!audible) { release(voice); continue; }
            // A handle flagged by m_120151_ is dropped so a new channel can be requested below.
            if (voice.handle != null && voice.handle.m_120151_()) release(voice);
            // Going forward, a voice with no channel and no request in flight stays silent;
            // forward channels start only when an existing one switches direction below.
            if (!reverse && voice.handle == null && !voice.pending) continue;
            // A channel holding the other direction's buffer is released and a replacement
            // requested at once.
            if (voice.handle != null && voice.reverse != reverse) release(voice);
            if (voice.handle == null && !voice.pending) create(voice, pcm, reverse);
            // Channel requests complete asynchronously, so seeking waits for a later tick.
            if (voice.handle == null) continue;
            // Reversed playback counts from the end: 0.5 s into a 2.5 s sound at 44100 Hz reads
            // frame 88200 of the reversed data; the index is clamped to the buffer.
            int frame = Math.min(pcm.forward.length / pcm.format.getFrameSize() - 1,
                    Math.max(0, (int) ((reverse ? length - position : position) * pcm.format.getSampleRate())));
            // Reverse uses twice the pitch, matching what create sets initially.
            float scheduledPitch = (float) pitch * (reverse ? 2F : 1F);
            boolean first=voice.firstSeek; voice.firstSeek=false;
            voice.handle.m_120154_(channel -> {
                try {
                    int source = typed(Channel.class, int.class, true).getInt(channel);
                    // At 44100 Hz the drift threshold is 5292 frames.
                    int pcmFrame = AL10.alGetSourcei(source, 4133);
                    // Seek on the first update, when drift exceeds about 0.12 s, or while paused.
                    if (first || Math.abs(pcmFrame - frame) > pcm.format.getSampleRate() * .12D || halt)
                        AL10.alSourcei(source, 4133, frame);
                    channel.m_83650_(scheduledPitch);
                    if (halt) channel.m_83677_();
                    else if (!channel.m_166126_()) channel.m_83672_();
                } catch (IllegalAccessException unavailable) {
                    // Without the OpenAL source id the channel cannot be positioned, so it is stopped.
                    channel.m_83679_();
                }
            });
        }
        // Forward ticks prune voices more than 2400 ticks (120 s at 20 per second) old from the
        // head, stopping at the first younger one.
        if (!reverse) while (!voices.isEmpty() && cursor - voices.getFirst().start > 2400) release(voices.removeFirst());
    }

    /**
     * Requests a static-pool channel; on the client thread the chosen direction's PCM is loaded
     * into a new SoundBuffer and the sound instance's settings are copied onto the channel.
     */
    private static void create(Voice voice, Pcm pcm, boolean reverse) {
        try {
            // The ChannelAccess is read reflectively from the engine; a failure clears pending so
            // a later tick can retry.
            var access = (ChannelAccess) typed(SoundEngine.class, ChannelAccess.class, false).get(engine);
            voice.access = access; voice.pending = true; voice.reverse = reverse;
            // The callback compares this captured generation so a release or newer request makes
            // it stop the unwanted channel instead of attaching it.
            int generation = ++voice.generation;
            access.m_120128_(Library.Pool.STATIC).thenAccept(handle -> Minecraft.m_91087_().execute(() -> {
                if (generation != voice.generation) { if (handle != null) handle.m_120154_(Channel::m_83679_); return; }
                voice.pending = false;
                // With no usable handle the voice is neither pending nor attached, so the next
                // eligible tick requests again.
                if (handle == null || handle.m_120151_()) return;
                var raw = reverse ? pcm.reverse : pcm.forward;
                // LWJGL reads native memory, so the bytes go into a direct buffer; flip exposes
                // them from position zero.
                ByteBuffer data = ByteBuffer.allocateDirect(raw.length);
                data.put(raw).flip();
                SoundBuffer sample = new SoundBuffer(data, pcm.format);
                voice.buffer = sample; voice.handle = handle; voice.firstSeek=true;
                handle.m_120154_(channel -> {
                    channel.m_83656_(sample);
                    channel.m_83663_(voice.sound.m_7775_());
                    channel.m_83670_(voice.sound.m_7796_());
                    channel.m_83654_(new Vec3(
                            voice.sound.m_7772_(), voice.sound.m_7780_(), voice.sound.m_7778_()));
                    channel.m_83666_(voice.sound.m_7769_() * Minecraft.m_91087_()
                            .f_91066_.m_92147_(voice.sound.m_8070_()));
                    if (voice.sound.m_7438_() == SoundInstance.Attenuation.NONE) channel.m_83681_();
                    else channel.m_83673_(voice.sound.m_5891_().m_119798_());
                    channel.m_83650_(voice.sound.m_7783_() * (reverse ? 2F : 1F));
                });
            }));
        } catch (ReflectiveOperationException unavailable) { voice.pending = false; }
    }

    /**
     * Bumping generation discards any outstanding request from create; on a voice without a
     * channel that and clearing pending is all that happens.
     */
    private static void release(Voice voice) {
        voice.generation++; voice.pending = false;
        if (voice.handle != null) {
            SoundBuffer sample = voice.buffer; var handle = voice.handle; var access = voice.access;
            // Fields are cleared before the callbacks so the voice can receive a new channel while
            // the old one is torn down.
            voice.handle = null; voice.buffer = null;
            handle.m_120154_(channel -> {
                channel.m_83679_();
                try {
                    int source = typed(Channel.class, int.class, true).getInt(channel);
                    AL10.alSourcei(source, 4105, 0);
                } catch (IllegalAccessException ignored) {
                }
            });
            // The buffer is released only when create recorded both it and the access.
            if (sample != null && access != null) access.m_120137_(v -> sample.m_83801_());
        }
    }

    /**
     * Bumping epoch under the lock keeps decodes already running from charging the reset budget;
     * with engine null, tick stays inert until played sees another event.
     */
    public static void clear() {
        voices.forEach(TemporalAudio::release); voices.clear(); cache.clear();
        synchronized (TemporalAudio.class) { epoch++; bytes = 0; } engine = null; rewinding = false;
    }
}
