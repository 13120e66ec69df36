/*
 * Keeps the client's view of time stop and rewind in step with server packets. receiveStop and
 * receive store the latest TimeStopStatePacket and TemporalStatePacket, and the predicate methods
 * read them to decide which entities, particles and inputs are held. While no rewind is active,
 * particleTick records reflected particle fields into per-particle tracks keyed by world time, and
 * tick prunes stale tracks. During a rewind, tick looks up the frame at the server's cursor and
 * writes it back into each particle. When the rewind ends, receive trims the tracks and shifts
 * them to the current time, and tick clears all this shared static state when the world object
 * changes.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.TimeStoneItem;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;
import com.soldemex.ironmanmark85.network.packet.TemporalStatePacket;
import com.soldemex.ironmanmark85.network.packet.TimeStopStatePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.glfw.GLFW;

/** Client side of time stop and time rewind: records and replays particles and blocks input while frozen. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class TemporalPlayback {
    /**
     * Most particles that get a track; once this many are tracked, particleTick starts no new
     * track but keeps recording the existing ones.
     */
    private static final int LIMIT = 4_096;
    /** Upper bound on recorded frames across all particles. */
    private static final int FRAME_LIMIT = 65_536;
    /**
     * Running total of frames across all tracks, so the FRAME_LIMIT check need not sum the tracks
     * each time; receive recounts it from scratch after rebasing.
     */
    private static int frameCount;
    /**
     * One recorded sample: the body box's bottom-centre position and the values of the fields list
     * for the particle's class, in that list's order.
     */
    private record Frame(Vec3 position, Object[] values) {}
    /**
     * Frames of one particle, ordered by world time; listed says whether the particle is taken to
     * be in the particle engine, and tick re-adds it through m_107344_ when it is false and a
     * frame applies.
     */
    private static final class Track { final NavigableMap<Long, Frame> frames = new TreeMap<>(); boolean listed = true; }
    /**
     * Insertion order makes the first entry the oldest track, which the FRAME_LIMIT loop in
     * particleTick evicts first.
     */
    private static final LinkedHashMap<Particle, Track> particles = new LinkedHashMap<>();
    /**
     * Field lists built by fields(), one per particle class.
     */
    private static final Map<Class<?>, List<Field>> fields = new HashMap<>();
    /** Previous-position fields of Particle, used for render interpolation. */
    private static final Field OLD_X = ObfuscationReflectionHelper
            .findField(Particle.class, "f_107209_");
    private static final Field OLD_Y = ObfuscationReflectionHelper
            .findField(Particle.class, "f_107210_");
    private static final Field OLD_Z = ObfuscationReflectionHelper
            .findField(Particle.class, "f_107211_");
    /**
     * Latest rewind state; null until the first packet and after a world change, and its cursor is
     * the world time being shown.
     */
    private static TemporalStatePacket state;
    /**
     * Latest time-stop state; a non-null owner means time is stopped.
     */
    private static TimeStopStatePacket stopped;
    /**
     * World seen on the previous tick, compared by identity to detect a world change.
     */
    private static Object world;
    /**
     * shift is the last shift state sent, sent whether any was sent since the last reset, held
     * whether the right mouse button was down last tick, and stopGesture whether the look-up
     * trigger already fired during the current hold of the key mapping checked in tick.
     */
    private static boolean shift, held, sent, stopGesture;

    public static void receiveStop(TimeStopStatePacket update) { stopped = update; }
    private static boolean timeStopped() { return stopped != null && stopped.owner() != null; }
    /** True when an active time stop freezes this entity, i.e. it is neither the owner nor exempt. */
    public static boolean animationPaused(Entity entity) {
        return timeStopped() && !entity.m_20148_().equals(stopped.owner())
                && !stopped.exemptions().contains(entity.m_20148_());
    }
    /** True when an active rewind replays this entity; suit entities and remote-controlled suits are left alone. */
    public static boolean rewinds(Entity entity) {
        // With includeSelf false, the entity whose m_20148_ equals the operator is left out as
        // well.
        return state != null && state.active()
                && (state.includeSelf() || !entity.m_20148_().equals(state.operator()))
                && !(entity instanceof Mark7SuitEntity)
                && !(entity instanceof Mark86SuitEntity)
                && !(entity instanceof LivingEntity living
                        && Mark85Data.remoteSuit(
                                Mark85Data.equipped(living)));
    }

    /**
     * Same tests as animationPaused and rewinds applied to the local player, without the suit
     * exclusions; false while there is no local player.
     */
    private static boolean interactionFrozen() {
        LocalPlayer player =
                Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        return (timeStopped() && !player.m_20148_().equals(stopped.owner())
                && !stopped.exemptions().contains(player.m_20148_()))
                || (state != null && state.active()
                    && (state.includeSelf()
                        || !player.m_20148_().equals(state.operator())));
    }

    @SubscribeEvent
    public static void inventoryMouse(
            ScreenEvent.MouseButtonPressed.Pre event) {
        // Only clicks in container screens are cancelled, so other screens still respond while
        // frozen.
        if (interactionFrozen()
                && event.getScreen() instanceof AbstractContainerScreen)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void inventoryKey(ScreenEvent.KeyPressed.Pre event) {
        // Keys in container screens are cancelled except code 256, which still passes through.
        if (interactionFrozen() && event.getKeyCode() != 256
                && event.getScreen() instanceof AbstractContainerScreen)
            event.setCanceled(true);
    }
    /**
     * True for entities that should hold still: non-exempt entities during a time stop,
     * and primed TNT or item entities during a rewind. Rewound living entities are never held.
     */
    public static boolean freezeTransientEntity(Entity entity) {
        // Checked first, so a rewound living entity is not held even when a time stop would
        // otherwise cover it.
        if (entity instanceof LivingEntity && rewinds(entity)) return false;
        if (timeStopped() && !entity.m_20148_().equals(stopped.owner())
                && !stopped.exemptions().contains(entity.m_20148_()))
            return true;
        if (state == null || !state.active()) return false;
        return entity instanceof PrimedTnt || entity instanceof ItemEntity;
    }

    /** Rewind cursor seen on the previous tick, so an unchanged cursor can be recognised. */
    private static long lastAudioCursor = Long.MIN_VALUE;

    /** Records the particle's state while time runs; returns true when its tick should be skipped. */
    public static boolean particleTick(Particle particle) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a world there is no time to key frames by, so the particle ticks normally.
        if (minecraft.f_91073_ == null) return false;
        // A time stop without a rewind freezes every particle and records nothing.
        if (timeStopped() && (state == null || !state.active())) return true;
        // During a rewind tracked particles skip their own tick because tick drives them from
        // recorded frames; untracked ones run normally.
        if (state != null && state.active()) return particles.containsKey(particle);
        if (!particles.containsKey(particle) && particles.size() >= LIMIT) return false;
        Track track = particles.computeIfAbsent(particle, ignored -> new Track());
        long time = minecraft.f_91073_.m_46467_();
        // Record only on even ticks once a track has its first frame.
        if ((time & 1L) != 0L && !track.frames.isEmpty()) return false;
        try {
            // Values are read in the cached field order so a Frame's values line up with fields()
            // when tick writes them back.
            List<Field> fs = fields(particle.getClass());
            Object[] values = new Object[fs.size()];
            for (int i = 0; i < fs.size(); i++) values[i] = fs.get(i).get(particle);
            AABB box = particle.m_107277_();
            // The same three coordinates are passed to m_107264_ during replay. put returns null
            // only for a new time key, so recording one tick twice is not counted twice.
            if (track.frames.put(time, new Frame(new Vec3((box.f_82288_ + box.f_82291_) / 2.0,
                    box.f_82289_, (box.f_82290_ + box.f_82293_) / 2.0), values)) == null) frameCount++;
            // At most 1,201 frames per track; at one frame every two ticks that spans about 2,400
            // ticks, the age tick uses to drop idle tracks.
            while (track.frames.size() > 1_201) { track.frames.pollFirstEntry(); frameCount--; }
            // While the total still exceeds FRAME_LIMIT, whole tracks are dropped oldest first and
            // their frames subtracted; the particles themselves are not removed.
            while (frameCount > FRAME_LIMIT && !particles.isEmpty()) {
                Iterator<Map.Entry<Particle, Track>> oldest = particles.entrySet().iterator();
                Map.Entry<Particle, Track> firstTrack = oldest.next();
                frameCount -= firstTrack.getValue().frames.size();
                oldest.remove();
            }
        } catch (IllegalAccessException ignored) {
            // A field that cannot be read drops the particle's track, so it is neither recorded
            // nor replayed.
            Track removed = particles.remove(particle);
            if (removed != null) frameCount -= removed.frames.size();
        }
        return false;
    }

    public static void receive(TemporalStatePacket update) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Mob animations are moved to the cursor on every active update, before state is replaced.
        if (update.active()) TemporalMobAnimations.rewind(update.cursor());
        // state still holds the previous update here, so this runs on the first packet after no
        // active rewind, including repeated inactive packets.
        if (state == null || !state.active()) {
            // Remember which particles were still alive when the rewind started.
            particles.forEach((particle, track) -> track.listed = particle.m_107276_());
            // Audio starts and the last cursor is forgotten only when a rewind begins, so the
            // first replayed cursor never counts as unchanged.
            if (update.active()) {
                TemporalAudio.begin();
                lastAudioCursor = Long.MIN_VALUE;
            }
        }
        if (!update.active()) {
            // How far the world clock has run past the final cursor; zero without a world.
            // Example: cursor 1,000 at world time 1,600 gives 600, so a frame recorded at 980
            // moves to 1,580.
            long delta = minecraftDelta(minecraft, update.cursor());
            TemporalMobAnimations.finish(update.cursor(), delta);
            TemporalAudio.finish(update.cursor(), update.cursor() + delta);
            TemporalInterface.finish(update.cursor(), update.cursor() + delta);
            // Particles that did not exist yet at the final cursor are removed.
            particles.entrySet().removeIf(entry -> {
                // Tracks with no frames are dropped too, and m_107274_ is called on every dropped
                // particle.
                if (!entry.getValue().frames.isEmpty()
                        && entry.getValue().frames.firstKey() <= update.cursor()) return false;
                entry.getKey().m_107274_();
                return true;
            });
            // Drop recordings after the cursor and shift the rest forward to the current game time.
            for (Track track : particles.values()) {
                // The false bound keeps a frame recorded exactly at the cursor as the newest one.
                track.frames.tailMap(update.cursor(), false).clear();
                // Shifting goes through a fresh map because TreeMap keys cannot be changed in
                // place.
                TreeMap<Long, Frame> rebased = new TreeMap<>();
                track.frames.forEach((time, frame) -> rebased.put(time + delta, frame));
                track.frames.clear();
                track.frames.putAll(rebased);
            }
            // Recounted because the removals above were not subtracted one by one.
            frameCount = particles.values().stream().mapToInt(track -> track.frames.size()).sum();
        }
        // Replaced last so every check above compares against the previous update.
        state = update;
    }

    private static long minecraftDelta(Minecraft minecraft, long cursor) {
        // Signed difference; negative if the cursor is ahead of the world clock.
        return minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_() - cursor;
    }

    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // While frozen, every interaction key trigger is cancelled without a hand swing.
        if (interactionFrozen()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Using an item while either hand holds a TimeStoneItem sends the physical shift state
        // read from GLFW at that moment, not the stored shift field.
        if (event.isUseItem() && mc.f_91074_ != null
                && (mc.f_91074_.m_21205_().m_41720_() instanceof TimeStoneItem
                        || mc.f_91074_.m_21206_().m_41720_() instanceof TimeStoneItem)) {
            if (mc.f_91074_.m_146909_() <= -60.0F) {
                // Looking up with the stone in the used hand: only the first trigger of a held key is sent.
                if (!(mc.f_91074_.m_21120_(event.getHand()).m_41720_() instanceof TimeStoneItem))
                    return;
                // stopGesture is cleared in tick once the key mapping is released, so repeated
                // triggers during one hold are cancelled.
                if (stopGesture) {
                    event.setCanceled(true);
                    event.setSwingHand(false);
                    return;
                }
                stopGesture = true;
            }
            long handle = mc.m_91268_().m_85439_();
            boolean physical = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
            Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(0, 0, physical));
        }
        // An attack with the stone in the main hand opens TimeStoneScreen instead of attacking,
        // unless time is stopped.
        if (!event.isAttack() || timeStopped() || mc.f_91074_ == null
                || !(mc.f_91074_.m_21205_().m_41720_() instanceof TimeStoneItem)) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        mc.m_91152_(new TimeStoneScreen());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        TemporalMobAnimations.cleanupRenderState();
        Minecraft minecraft = Minecraft.m_91087_();
        // Releasing the key mapping rearms the look-up gesture checked in attack.
        if (!minecraft.f_91066_.f_92095_.m_90857_()) stopGesture = false;
        // A changed world object, including leaving to none, drops every recording and the rewind
        // state; stopped survives a switch between worlds and is cleared only when no world
        // remains.
        if (minecraft.f_91073_ != world) {
            TemporalMobAnimations.clear();
            particles.clear();
            frameCount = 0;
            TemporalAudio.clear();
            TemporalInterface.clear();
            state = null;
            if (minecraft.f_91073_ == null) stopped = null;
            world = minecraft.f_91073_;
            // Clearing sent makes the next tick send the shift state to the server again.
            shift = held = sent = false;
            lastAudioCursor = Long.MIN_VALUE;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        long handle = minecraft.m_91268_().m_85439_();
        boolean newShift = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        boolean use = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        // Shift is sent on the first tick after a reset and afterwards only when it changes.
        if (!sent || newShift != shift) {
            Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(0, 0, newShift));
            sent = true;
            shift = newShift;
        }
        // A packet with first value 2 is sent once, on the tick the right mouse button is seen
        // released after being down.
        if (held && !use) Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(2, 0, false));
        held = use;

        long now = minecraft.f_91073_.m_46467_();
        // Outside a rewind, history is recorded, except mob animations while time is stopped.
        if (state == null || !state.active()) {
            if (!timeStopped()) TemporalMobAnimations.record(now);
            TemporalInterface.record(now);
            TemporalAudio.tick(now, false, false);
            // Every 20 ticks, empty tracks and tracks whose newest frame is more than 2,400 ticks
            // old are dropped, without removing the particle. Example: at time 5,000 a track
            // ending at 2,600 stays and one ending at 2,599 goes.
            if (now % 20L == 0L) particles.entrySet().removeIf(entry -> {
                if (!entry.getValue().frames.isEmpty()
                        && now - entry.getValue().frames.lastKey() <= 2_400L) return false;
                frameCount -= entry.getValue().frames.size();
                return true;
            });
            return;
        }
        // The last flag tells audio the cursor has not moved since the previous tick.
        TemporalAudio.tick(state.cursor(), true,
                state.cursor() == lastAudioCursor);
        lastAudioCursor = state.cursor();
        // Interface replay is told whether the local player is an operator who rewinds themself.
        TemporalInterface.replay(state.cursor(), state.includeSelf()
                && minecraft.f_91074_.m_20148_().equals(state.operator()));
        for (Map.Entry<Particle, Track> entry : particles.entrySet()) {
            Particle particle = entry.getKey();
            Track track = entry.getValue();
            // The newest frame at or before the cursor is used; a cursor outside the track's range
            // removes the particle and marks it unlisted, so it is re-added if the cursor comes
            // back within range.
            Map.Entry<Long, Frame> recorded = track.frames.floorEntry(state.cursor());
            if (recorded == null || state.cursor() > track.frames.lastKey()) {
                particle.m_107274_();
                track.listed = false;
                continue;
            }
            try {
                Frame frame = recorded.getValue();
                List<Field> fs = fields(particle.getClass());
                // The box before restoring gives the previous-position fields below, so the
                // particle is drawn moving from where it was last shown.
                AABB old = particle.m_107277_();
                for (int i = 0; i < fs.size(); i++) fs.get(i).set(particle, frame.values[i]);
                particle.m_107264_(frame.position.f_82479_, frame.position.f_82480_, frame.position.f_82481_);
                OLD_X.setDouble(particle, (old.f_82288_ + old.f_82291_) / 2.0);
                OLD_Y.setDouble(particle, old.f_82289_);
                OLD_Z.setDouble(particle, (old.f_82290_ + old.f_82293_) / 2.0);
                if (!track.listed) {
                    minecraft.f_91061_.m_107344_(particle);
                    track.listed = true;
                }
            } catch (IllegalAccessException ignored) {
                // A field that cannot be written removes the particle.
                particle.m_107274_();
            }
        }
    }

    private static List<Field> fields(Class<?> type) {
        // Built once per class: non-static, non-final fields that are primitive or
        // TextureAtlasSprite, walking up every superclass that is still a Particle; fields
        // trySetAccessible refuses are skipped, and the fixed order is what Frame.values relies
        // on.
        return fields.computeIfAbsent(type, key -> {
            List<Field> result = new ArrayList<>();
            // Private subclass state is restored with the public body position.
            for (Class<?> owner = key; owner != null && Particle.class.isAssignableFrom(owner);
                    owner = owner.getSuperclass()) for (Field field : owner.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType().isPrimitive() || field.getType() == TextureAtlasSprite.class)
                        && field.trySetAccessible()) result.add(field);
            return result;
        });
    }
}
