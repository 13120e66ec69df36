/*
 * Records animation values, pose and position of nearby living entities into per-UUID tracks on
 * even ticks, then replays interpolated frames during a rewind. Tracks are capped by entity count
 * and by an estimated byte budget. While playing, the render Pre handler saves each rewound
 * entity's live values and writes in a frame taken at an eased cursor. It also shifts the open
 * PoseStack to the recorded position, and the Post handler reverses both. Pre and Post share the
 * saved, offsets and ages maps. restorePending runs first in record, finish and clear, so a Pre
 * left without its Post never leaks into recording or truncation.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.entity.UltronEntity;
import com.soldemex.ironmanmark85.item.TemporalAnimationMath;
import com.soldemex.ironmanmark85.item.TemporalAnimationOverrides;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Reversible animation and transform state for arbitrary living mobs.
 *
 * <p>Only schema-published fields are touched: tick age, attack, rotation and
 * walk values, declared numeric/boolean fields whose names contain
 * {@code anim} / {@code swing} / {@code flap}, animation states, a few
 * model controls for Chicken, Parrot, Squid, Slime and Creeper, and selected
 * synched flags of Ultron and Thanos.
 */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class TemporalMobAnimations {
    /**
     * Caps both how many living entities one record call samples and how many tracks are kept.
     */
    private static final int MAX_ENTITIES = 256;
    /**
     * An estimate built from Sample.bytes, not measured heap; 32 MiB.
     */
    private static final long BUDGET = 32L * 1024 * 1024;
    /**
     * Lazily built per concrete class and never evicted; each Sample's values array is indexed by
     * this list.
     */
    private static final Map<Class<?>, List<Binding>> schemas = new HashMap<>();
    /**
     * Access-ordered, so get and computeIfAbsent move a track to the end, and the eviction loop in
     * record drops the least recently touched track first.
     */
    private static final LinkedHashMap<UUID, Track> tracks =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Live values captured in Pre, keyed by identity; presence also stops a second Pre before Post
     * from overwriting the true original.
     */
    private static final Map<LivingEntity, Sample> saved =
            new IdentityHashMap<>();
    /**
     * Rewound age, readable through animationAge only between Pre and Post.
     */
    private static final Map<LivingEntity, Float> ages =
            new IdentityHashMap<>();
    /**
     * Keeps the exact stack that was translated, so the reverse translation goes onto the same
     * stack.
     */
    private record RenderOffset(PoseStack pose, Vec3 delta) {}
    private static final Map<LivingEntity, RenderOffset> offsets =
            new IdentityHashMap<>();
    /**
     * Running total of Sample.bytes over all frames of all tracks; every put, poll and track
     * removal must adjust it.
     */
    private static long bytes;
    /**
     * nanoTime of the last rewind call, the start of the 50 ms easing in cursor.
     */
    private static long received;
    /**
     * Cursor endpoints in ticks; from is where easing starts, to is the requested tick.
     */
    private static double from;
    private static double to;
    private static boolean playing;
    /**
     * Resolved once; before uses them to adjust the walk state directly.
     */
    private static final Field WALK_POSITION = ObfuscationReflectionHelper.findField(
            WalkAnimationState.class, "f_267358_");
    private static final Field WALK_PREVIOUS = ObfuscationReflectionHelper.findField(
            WalkAnimationState.class, "f_267406_");

    /**
     * values parallel the class schema, with NaN marking a slot that could not be read; the size
     * estimate is 96 plus 8 per value, so 20 values count as 256 bytes.
     */
    private record Sample(double[] values, Pose pose, Vec3 position) {
        long bytes() { return 96L + values.length * 8L; }
    }
    /**
     * type is the class at first sighting; frames are keyed by recording tick and sit two ticks
     * apart because record skips odd ticks.
     */
    private static final class Track {
        final Class<?> type;
        final NavigableMap<Long, Sample> frames = new TreeMap<>();
        Track(Class<?> type) { this.type = type; }
    }
    /** One independently addressed value in a live entity (or container). */
    private record Binding(@Nullable Field container, Field field, boolean angle) {
        /**
         * A field holding a static EntityDataAccessor means the value lives in synched entity
         * data, not in the field.
         */
        boolean visualFlag() { return field.getType() == EntityDataAccessor.class; }
        /**
         * With a container the field is read on the object stored in that container field, such as
         * a walk or animation state, which may be null.
         */
        @Nullable Object target(LivingEntity entity) throws IllegalAccessException {
            return container == null ? entity : container.get(entity);
        }
        /**
         * Every value becomes a double: booleans become 1 or 0, and int, long and float widen; a
         * non-numeric synched value or a null container gives NaN.
         */
        double read(LivingEntity entity) throws IllegalAccessException {
            if (visualFlag()) {
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Object> accessor =
                        (EntityDataAccessor<Object>) field.get(null);
                Object value = entity.getEntityData().get(accessor);
                return value instanceof Number number ? number.doubleValue()
                        : value instanceof Boolean flag ? flag ? 1.0 : 0.0 : Double.NaN;
            }
            Object target = target(entity);
            if (target == null) return Double.NaN;
            return field.getType() == boolean.class
                    ? field.getBoolean(target) ? 1.0 : 0.0
                    : field.getDouble(target);
        }
        /**
         * Synched flags are not written into entity data but handed to TemporalAnimationOverrides
         * by field name, which after and restorePending clear. NaN or infinite values leave the
         * live field untouched; int and long casts truncate, so 3.7 writes 3.
         */
        void write(LivingEntity entity, double value) throws IllegalAccessException {
            if (visualFlag()) {
                TemporalAnimationOverrides.set(entity, field.getName(), value);
                return;
            }
            Object target = target(entity);
            if (target == null || !Double.isFinite(value)) return;
            Class<?> type = field.getType();
            if (type == float.class) field.setFloat(target, (float) value);
            else if (type == double.class) field.setDouble(target, value);
            else if (type == int.class) field.setInt(target, (int) value);
            else if (type == long.class) field.setLong(target, (long) value);
            else if (type == boolean.class) field.setBoolean(target, value != 0.0);
        }
        /**
         * Only float and double slots are interpolated between frames; sample keeps the others
         * from the earlier frame.
         */
        boolean continuous() {
            return field.getType() == float.class || field.getType() == double.class;
        }
    }
    /**
     * A field that cannot be resolved is skipped silently, so the schema just gets shorter; the
     * order of successful calls fixes each value's index.
     */
    private static void mapped(List<Binding> result, @Nullable Field container,
            Class<?> owner, String name, boolean angle) {
        try {
            result.add(new Binding(container,
                    ObfuscationReflectionHelper.findField(owner, name), angle));
        } catch (RuntimeException ignored) {}
    }
    /**
     * Order matters: sample and before treat index 0 as the entity age, so the age binding must
     * stay first.
     */
    private static List<Binding> schema(Class<?> type) {
        return schemas.computeIfAbsent(type, key -> {
            List<Binding> result = new ArrayList<>();
            mapped(result, null, Entity.class, "f_19797_", false); // entity age
            for (String name : new String[] {"f_20921_", "f_20920_", "f_20913_",
                    "f_20916_", "f_20919_"}) {
                mapped(result, null, LivingEntity.class, name, false);
            }
            // These four are flagged as angles and interpolated through the angle path of
            // TemporalAnimationMath.interpolate.
            for (String name : new String[] {"f_20883_", "f_20884_", "f_20885_", "f_20886_"}) {
                mapped(result, null, LivingEntity.class, name, true);
            }
            // Container for the three walk bindings below; unlike mapped, this lookup is not
            // wrapped in a catch.
            Field walk = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_267362_");
            for (String name : new String[] {"f_267358_", "f_267371_", "f_267406_"}) {
                mapped(result, walk, WalkAnimationState.class, name, false);
            }
            // isAssignableFrom also gives subclasses of these mobs the same model controls.
            if (Chicken.class.isAssignableFrom(key)) {
                for (String name : new String[] {"f_28226_", "f_28227_", "f_28228_", "f_28229_"}) {
                    mapped(result, null, Chicken.class, name, false);
                }
            }
            if (Parrot.class.isAssignableFrom(key)) {
                for (String name : new String[] {"f_29350_", "f_29351_", "f_29352_", "f_29353_"}) {
                    mapped(result, null, Parrot.class, name, false);
                }
            }
            if (Squid.class.isAssignableFrom(key)) {
                for (String name : new String[] {"f_29942_", "f_29943_"}) {
                    mapped(result, null, Squid.class, name, false);
                }
            }
            if (Slime.class.isAssignableFrom(key)) {
                for (String name : new String[] {"f_33584_", "f_33585_"}) {
                    mapped(result, null, Slime.class, name, false);
                }
            }
            if (Creeper.class.isAssignableFrom(key)) {
                for (String name : new String[] {"f_32269_", "f_32270_"}) {
                    mapped(result, null, Creeper.class, name, false);
                }
            }
            // Walks from the concrete class up to, but not including, LivingEntity, so
            // LivingEntity and Entity fields come only from the explicit lists above.
            for (Class<?> cls = key; cls != null && cls != LivingEntity.class;
                    cls = cls.getSuperclass()) {
                for (Field field : cls.getDeclaredFields()) {
                    // Ultron/Thanos model controls are static synched data
                    // accessors; capture exactly these named flags.
                    if ((cls == UltronEntity.class || cls == ThanosEntity.class)
                            && Modifier.isStatic(field.getModifiers())
                            && field.getType() == EntityDataAccessor.class
                            && Set.of("CAST", "FLYING", "ACTIVE_STONE").contains(field.getName())
                            && field.trySetAccessible()) {
                        result.add(new Binding(null, field, false));
                    }
                    // The 64-binding cap is checked after the Ultron/Thanos test, so those flags
                    // are still added past the cap; statics and inaccessible fields are skipped
                    // only here.
                    if (result.size() >= 64 || Modifier.isStatic(field.getModifiers())
                            || !field.trySetAccessible()) continue;
                    // Each AnimationState field adds two bindings read through that field as
                    // container.
                    if (field.getType() == AnimationState.class) {
                        mapped(result, field, AnimationState.class, "f_216970_", false);
                        mapped(result, field, AnimationState.class, "f_216971_", false);
                    } else if (!Modifier.isFinal(field.getModifiers()) && numeric(field.getType())) {
                        String name = field.getName().toLowerCase(Locale.ROOT);
                        if (name.contains("anim") || name.contains("swing")
                                || name.contains("flap")) {
                            result.add(new Binding(null, field, false));
                        }
                    }
                }
            }
            // The immutable list is what the cache stores and every caller shares.
            return List.copyOf(result);
        });
    }
    private static boolean numeric(Class<?> type) {
        return type == int.class || type == long.class || type == float.class
                || type == double.class || type == boolean.class;
    }
    /**
     * A failing binding yields NaN in its slot instead of dropping the whole sample.
     */
    private static Sample capture(LivingEntity e) {
        List<Binding> bindings = schema(e.getClass());
        double[] values = new double[bindings.size()];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = bindings.get(i).read(e);
            } catch (IllegalAccessException | RuntimeException ignored) {
                values[i] = Double.NaN;
            }
        }
        return new Sample(values, e.getPose(), e.position());
    }
    /**
     * Writes only the slots both the sample and schema have; position is never written, because
     * before moves the PoseStack instead.
     */
    private static void apply(LivingEntity e, Sample sample) {
        List<Binding> bindings = schema(e.getClass());
        for (int i = 0; i < Math.min(sample.values.length, bindings.size()); i++) {
            try { bindings.get(i).write(e, sample.values[i]); }
            catch (IllegalAccessException | RuntimeException ignored) {}
        }
        e.setPose(sample.pose);
    }
    /**
     * restorePending runs first so render-time overrides are not captured as live values; odd
     * ticks are then ignored.
     */
    public static void record(long time) {
        restorePending();  // undo any render-time overrides before capturing
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || (time & 1L) != 0L) return;
        int count = 0;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)) continue;
            // Only living entities count toward the 256 limit; the rest of the list is not sampled
            // that call.
            if (count++ >= MAX_ENTITIES) break;
            Track track = tracks.computeIfAbsent(entity.getUUID(), id -> new Track(entity.getClass()));
            // A UUID seen before with another class keeps its old track and gets no new frames.
            if (track.type != entity.getClass()) continue;
            Sample sample = capture(living);
            Sample old = track.frames.put(time, sample);
            // Re-recording the same tick replaces the frame, so only the size difference is added.
            bytes += sample.bytes() - (old == null ? 0 : old.bytes());
            // Keeps a 2400-tick window: at time 5000 frames before tick 2600 are dropped.
            while (!track.frames.isEmpty()
                    && track.frames.firstKey() < time - 2400L) {
                bytes -= track.frames.pollFirstEntry().getValue().bytes();
            }
        }
        // Second pass trims tracks of entities not rendered this time and removes tracks left
        // empty.
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext();) {
            Track track = it.next();
            while (!track.frames.isEmpty()
                    && track.frames.firstKey() < time - 2400L) {
                bytes -= track.frames.pollFirstEntry().getValue().bytes();
            }
            if (track.frames.isEmpty()) it.remove();
        }
        // Evicts whole least-recently-accessed tracks until both the byte budget and the track
        // count fit.
        while (bytes > BUDGET || tracks.size() > MAX_ENTITIES) {
            var it = tracks.entrySet().iterator();
            var oldest = it.next();
            for (Sample sample : oldest.getValue().frames.values()) bytes -= sample.bytes();
            it.remove();
        }
    }
    /**
     * Eases linearly from from to to over 5.0E7 ns (50 ms); from 100 to 90, 25 ms after rewind,
     * gives 95.
     */
    private static double cursor() {
        return from + (to - from) * Mth.clamp(
                (System.nanoTime() - received) / 5.0E7,
                0.0, 1.0);
    }
    /**
     * While already playing, the new easing starts at the current cursor, so the shown frame does
     * not jump; otherwise from equals to and there is no easing.
     */
    public static void rewind(long tick) {
        from = playing ? cursor() : tick;
        to = tick;
        received = System.nanoTime();
        playing = true;
    }
    /**
     * Returns null when no frame is at or before floor(time), and the earlier frame unchanged when
     * none is later.
     */
    private static @Nullable Sample sample(Track track, double time) {
        var low = track.frames.floorEntry((long) Math.floor(time));
        if (low == null) return null;
        var high = track.frames.higherEntry(low.getKey());
        if (high == null) return low.getValue();
        // For time 101.5 between frames 100 and 102, amount is 0.75.
        double amount = Mth.clamp((time - low.getKey())
                / (high.getKey() - low.getKey()), 0.0, 1.0);
        List<Binding> bindings = schema(track.type);
        Sample left = low.getValue();
        Sample right = high.getValue();
        double[] values = left.values.clone();
        for (int i = 0; i < values.length; i++) {
            Binding binding = bindings.get(i);
            // Non-continuous slots keep the earlier frame, except index 0, the age, which is
            // interpolated so age advances smoothly.
            if (!binding.continuous() && i != 0) continue;
            // The LivingEntity attack values go through phase instead of plain interpolation.
            values[i] = binding.field.getDeclaringClass() == LivingEntity.class
                    && Set.of("attackAnim", "oAttackAnim", "f_20921_", "f_20920_")
                            .contains(binding.field.getName())
                    ? TemporalAnimationMath.phase(left.values[i], right.values[i], amount)
                    : TemporalAnimationMath.interpolate(left.values[i],
                            right.values[i], amount, binding.angle);
        }
        // Pose comes from the earlier frame; only position is interpolated.
        return new Sample(values, left.pose, left.position.lerp(right.position, amount));
    }
    /** Captured age during rewind, live age while paused, otherwise NaN. */
    public static float animationAge(LivingEntity entity, float partial) {
        // ages is filled by before and emptied by after and restorePending.
        Float age = ages.get(entity);
        if (age != null) return age;
        return TemporalPlayback.animationPaused(entity) ? entity.tickCount : Float.NaN;
    }
    /**
     * LOWEST priority runs after other Pre handlers; it skips when not playing, when the entity is
     * not rewound, or when it is already overridden.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (!playing || !TemporalPlayback.rewinds(entity)
                || saved.containsKey(entity)) return;
        Track track = tracks.get(entity.getUUID());
        if (track == null || track.type != entity.getClass()) return;
        Sample frame = sample(track, cursor());
        if (frame == null) return;
        // Live values are saved before apply so Post can put them back.
        saved.put(entity, capture(entity));
        apply(entity, frame);
        // Instead of moving the entity, shift the open PoseStack by the delta
        // to the recorded position; Post reverses the translation.
        float partial = event.getPartialTick();
        // The position the renderer will draw at this partial tick; the stack is shifted by the
        // difference to the recorded position.
        Vec3 predicted = new Vec3(
                Mth.lerp(partial, entity.xo, entity.getX()),
                Mth.lerp(partial, entity.yo, entity.getY()),
                Mth.lerp(partial, entity.zo, entity.getZ()));
        Vec3 delta = frame.position.subtract(predicted);
        // Shifts of 64 blocks or more (squared 4096) are not applied; the entity draws at its live
        // position but still gets the frame values.
        if (delta.lengthSqr() < 4096.0) {
            event.getPoseStack().translate(delta.x, delta.y, delta.z);
            offsets.put(entity, new RenderOffset(event.getPoseStack(), delta));
        }
        // values[0] is the age slot kept first by schema.
        ages.put(entity, (float) frame.values[0]);
        // Neutralize previous-tick values so the renderer's partial-tick
        // interpolation shows the rewound frame as is; restored in Post.
        entity.oAttackAnim = entity.attackAnim;
        // Copying current rotations into their previous-tick fields stops the renderer blending
        // toward live values.
        entity.yBodyRotO = entity.yBodyRot;
        entity.yHeadRotO = entity.yHeadRot;
        try {
            // Adds speed times (1 - partial) to the walk position and sets previous speed to
            // current speed; failures leave the walk state unchanged.
            WALK_POSITION.setFloat(entity.walkAnimation,
                    WALK_POSITION.getFloat(entity.walkAnimation)
                            + entity.walkAnimation.speed()
                            * (1.0F - event.getPartialTick()));
            WALK_PREVIOUS.setFloat(entity.walkAnimation, entity.walkAnimation.speed());
        } catch (IllegalAccessException | RuntimeException ignored) {}
    }
    /**
     * HIGHEST priority restores before other Post handlers run: reverse translation, reapply saved
     * values, then drop overrides and age.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        Sample original = saved.remove(entity);
        undoOffset(entity);
        if (original != null) apply(entity, original);
        TemporalAnimationOverrides.remove(entity);
        ages.remove(entity);
    }
    private static void undoOffset(LivingEntity entity) {
        // Removing the entry means a second undo for the same entity does nothing.
        RenderOffset offset = offsets.remove(entity);
        if (offset != null) {
            offset.pose.translate(-offset.delta.x, -offset.delta.y, -offset.delta.z);
        }
    }
    private static void restorePending() {
        // Keys are copied because undoOffset removes entries from offsets while looping.
        for (LivingEntity entity : new ArrayList<>(offsets.keySet())) undoOffset(entity);
        saved.forEach(TemporalMobAnimations::apply);
        saved.clear();
        ages.clear();
        TemporalAnimationOverrides.clear();
    }
    public static void cleanupRenderState() { restorePending(); }
    /**
     * Applies the frame at {@code tick} to rewound entities, drops every later
     * frame and shifts the remaining frames by {@code delta} ticks.
     */
    public static void finish(long tick, long delta) {
        // Restores live values first so the frames written below are not saved and later reverted.
        restorePending();
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof LivingEntity living
                        && TemporalPlayback.rewinds(entity)) {
                    Track track = tracks.get(entity.getUUID());
                    if (track != null && track.type == entity.getClass()) {
                        Sample frame = sample(track, tick);
                        if (frame != null) apply(living, frame);
                    }
                }
            }
        }
        // bytes is recomputed from scratch after truncation and rebasing.
        bytes = 0;
        for (Track track : tracks.values()) {
            // Drops frames strictly after tick, then shifts keys by delta; with tick 500 and delta
            // 40 frame 500 becomes 540. A new map is used so shifted keys never collide with
            // unshifted ones.
            track.frames.tailMap(tick, false).clear();
            TreeMap<Long, Sample> rebased = new TreeMap<>();
            track.frames.forEach((frameTick, frame) -> rebased.put(frameTick + delta, frame));
            track.frames.clear();
            track.frames.putAll(rebased);
            for (Sample frame : track.frames.values()) bytes += frame.bytes();
        }
        // Overrides are cleared again because apply above may have set synched flags through
        // TemporalAnimationOverrides.
        playing = false;
        TemporalAnimationOverrides.clear();
    }
    public static void clear() {
        // Drops all tracks but keeps the schema cache, which depends only on classes.
        restorePending();
        tracks.clear();
        bytes = 0;
        playing = false;
    }
}
