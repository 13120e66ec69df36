/*
 * Keeps a rolling record of recent world history on the server and plays it backwards when a
 * player asks for it. While no rewind runs, server ticks, block-change hooks, explosions, and
 * entity join, leave and death events fill each level's History. A History holds entity tracks of
 * motion frames and NBT checkpoints, a journal of block states taken before each change, and
 * baselines of block-entity contents. A rewind starts through begin or a reservation that comes
 * due. Each tick it moves the shared cursor back two ticks, undoes spawns and block changes newer
 * than the cursor, and puts tracked entities back into their state at that tick. finish cuts every
 * history at the cursor and shifts what remains so that recording carries on from the current game
 * time.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.TimeStoneItem;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.TemporalStatePacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class WorldRewind {
    /**
     * Length of the kept history window. At twenty ticks per second this is 120 seconds, the same
     * ceiling that reserve enforces on its seconds argument.
     */
    public static final int HISTORY_TICKS = 2400;

    /**
     * Per-level cap on tracked entities. A new entity beyond it is not tracked, and the level's
     * overflow flag is set instead.
     */
    private static final int MAX_TRACKS = 2048;
    /**
     * Ceiling for History.entityBytes, which is an estimate rather than measured memory. Each
     * frame counts as 160 bytes and each checkpoint as 72 bytes plus its NBT size. Reaching the
     * ceiling stops new frames and sets overflow.
     */
    private static final long ENTITY_BUDGET = 256L * 1024L * 1024L;
    /**
     * Keyed by level identity. history() creates entries lazily, and stop closes and clears them.
     */
    private static final Map<ServerLevel, History> histories = new IdentityHashMap<>();
    /**
     * Per-player choice, set through input, of whether that player is rewound along with the
     * world. begin reads it; a missing entry means false.
     */
    private static final Map<UUID, Boolean> selfInput = new HashMap<>();
    /**
     * Pending timed rewinds per player. While no rewind is active, tick starts the first one whose
     * deadline has passed.
     */
    private static final Map<UUID, Reservation> reservations = new HashMap<>();
    /** What each player's latest restore dropped from a full inventory; the next restore takes it back. */
    private static final Map<UUID, List<ItemEntity>> displacedDrops = new HashMap<>();
    /**
     * The player running the current rewind. A non-null value is what makes active() true, and
     * finish clears it.
     */
    private static UUID controller;
    /**
     * Game time at the moment the rewind began. The progress message uses it to report how many
     * seconds have been undone.
     */
    private static long started;
    /**
     * The tick currently shown. It starts at the current game time and moves down by two per
     * server tick.
     */
    private static long cursor;
    /**
     * Lowest tick the cursor may reach, clamped in start to the kept window.
     */
    private static long target;
    /**
     * True for rewinds started from a reservation. These end by themselves once the cursor reaches
     * target, and release cannot stop them.
     */
    private static boolean automatic;
    private static boolean self;
    /**
     * True only inside rewind(). Block updates are allowed then, and the capture hooks ignore the
     * writes the rewind itself makes.
     */
    private static boolean applying;
    private static boolean stopRequested;
    /**
     * Set around restore's own spawns and drops so that joined lets those item and TNT entities in
     * during a rewind.
     */
    private static boolean restoringEntity;
    /**
     * Tick counter. While idle it gates pruning to every twentieth tick; while active it gates the
     * progress message.
     */
    private static int maintenance;

    /**
     * anchor is the game time the rewind should return to. deadline is the game time at which tick
     * starts it.
     */
    private record Reservation(long anchor, long deadline, boolean self) {}

    /**
     * One motion sample per recorded tick. health is 0 for non-living entities, and fuse is -1 for
     * anything but primed TNT.
     */
    private record Frame(long tick, Vec3 position, Vec3 motion, float health, float yaw, float pitch, int fire,
                         int fuse) {}

    /**
     * Full entity NBT without passengers, position, motion or rotation, so restore can take those
     * from frames instead.
     */
    private record Checkpoint(long tick, CompoundTag data) {}

    /**
     * A block as it was: its state and, where one existed, its block entity's full NBT. data is
     * null when only the state was captured.
     */
    public record BlockMemory(BlockState state, CompoundTag data) {}

    /**
     * One undo step: the block at position as it was before the change made at tick.
     */
    record Change(long tick, BlockPos position, BlockMemory before) {}

    /**
     * Recorded history of one entity, keyed by game tick.
     */
    private static final class Track {
        final NavigableMap<Long, Frame> frames = new TreeMap<>();
        final NavigableMap<Long, Checkpoint> checkpoints = new TreeMap<>();
        /**
         * Tick the entity spawned. It stays at MIN_VALUE for players and for entities that existed
         * before tracking began, and those are never removed by a rewind.
         */
        long born = Long.MIN_VALUE;
        /**
         * Tick the entity was killed or discarded. MAX_VALUE means it is alive.
         */
        long died = Long.MAX_VALUE;
        /**
         * NBT used to recreate the entity if the cursor passes back before its death.
         */
        CompoundTag corpse;
        /**
         * Checkpoint last loaded into the live entity during this rewind. restore compares against
         * it so the same NBT is not reloaded every tick, and start clears it.
         */
        Checkpoint applied;
        /**
         * Motion at the last restored frame. finish hands it back to the entity so it continues
         * moving as it was at the rewound point.
         */
        Vec3 forward = Vec3.f_82478_;
        /**
         * Estimated size, kept in step by record, trimTrack and finish.
         */
        long bytes;
    }

    private static final class History {
        /**
         * Insertion-ordered, so restore visits tracks in the order the entities were first seen.
         */
        final LinkedHashMap<UUID, Track> entities = new LinkedHashMap<>();
        /**
         * Tick to the entities that spawned in that tick. rewind discards them from the newest
         * tick backwards.
         */
        final NavigableMap<Long, ArrayDeque<UUID>> births = new TreeMap<>();
        final TemporalBlockJournal blocks;
        /**
         * Last known contents of each block entity. It is seeded on chunk load and refreshed by
         * the containers scan, which records contents changing without a state change.
         */
        final Map<BlockPos, BlockMemory> containers = new HashMap<>();
        /**
         * Persists between ticks so the container scan can resume where it stopped.
         */
        Iterator<BlockPos> scanning = Collections.emptyIterator();
        long entityBytes;
        /**
         * Set when any limit drops history. start then warns the controlling player.
         */
        boolean overflow;

        History(ServerLevel level) {
            blocks = new TemporalBlockJournal(level);
        }
    }

    private static History history(ServerLevel level) {
        return histories.computeIfAbsent(level, History::new);
    }

    /**
     * True while level h still has block changes or spawns newer than the cursor. Per-tick budgets
     * can leave such a backlog. tick then keeps the cursor where it is and does not call finish
     * until every level has caught up.
     */
    private static boolean backlog(History h) {
        return h.blocks.lastTick() > cursor
                || !h.births.isEmpty() && h.births.lastKey() > cursor;
    }

    private static boolean stone(ItemStack stack) {
        return stack.m_41720_() instanceof TimeStoneItem;
    }

    private static boolean outsideInventory(ItemStack stack) {
        return stone(stack) || Mark85Data.isMark85(stack);
    }

    /**
     * Excluded from rewinds: dropped items holding a time stone or Mark 85 item, the Mark 7 and
     * Mark 86 suit entities, and living entities for which Mark85Data.remoteSuit reports true on
     * what Mark85Data.equipped returns.
     */
    private static boolean trackable(Entity entity) {
        if (entity instanceof ItemEntity item && outsideInventory(item.m_32055_()))
            return false;
        if (entity instanceof Mark7SuitEntity || entity instanceof Mark86SuitEntity)
            return false;
        return !(entity instanceof LivingEntity living)
                || !Mark85Data.remoteSuit(Mark85Data.equipped(living));
    }

    public static boolean active() {
        return controller != null;
    }

    public static long playbackTick() {
        return cursor;
    }

    /**
     * During a rewind every trackable entity is frozen. The controller is the exception unless the
     * controller chose to be rewound too.
     */
    public static boolean freezeEntity(Entity entity) {
        return WorldTimeStop.freezes(entity)
                || active() && trackable(entity) && (self || !entity.m_20148_().equals(controller));
    }

    public static boolean freezeMovement(ServerGamePacketListenerImpl connection) {
        return freezeEntity(connection.f_9743_) || SuitCameraService.active(connection.f_9743_);
    }

    public static boolean freezePlayerTick(Entity entity) {
        return freezeEntity(entity)
                || entity instanceof ServerPlayer player && SuitCameraService.active(player);
    }

    /**
     * During a rewind, trackable items cannot be picked up, so inventories keep what restore put
     * in them.
     */
    @SubscribeEvent
    public static void pickup(EntityItemPickupEvent event) {
        if (active() && trackable(event.getItem()))
            event.setCanceled(true);
    }

    /**
     * HIGHEST priority, so frozen entities take no damage before other handlers act on the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent event) {
        if (freezeEntity(event.getEntity()))
            event.setCanceled(true);
    }

    /**
     * Client levels are never blocked. On the server, while a rewind runs, only writes made inside
     * rewind() are reported as allowed.
     */
    public static boolean blockUpdatesAllowed(Level level) {
        return !(level instanceof ServerLevel) || !active() || applying;
    }

    public static boolean chunkUpdatesAllowed(LevelChunk chunk) {
        return blockUpdatesAllowed(chunk.m_62953_());
    }

    /**
     * Snapshot taken before a chunk-level block write and passed to commitChunkBlock afterwards.
     * It returns null when the write should not be recorded, that is during a rewind or for client
     * levels.
     */
    public static BlockMemory captureChunkBlock(LevelChunk chunk, BlockPos pos) {
        if (!(chunk.m_62953_() instanceof ServerLevel) || active() || applying)
            return null;
        BlockEntity entity = chunk.m_5685_(pos, LevelChunk.EntityCreationType.CHECK);
        return new BlockMemory(chunk.m_8055_(pos), entity == null ? null : entity.m_187480_());
    }

    public static void commitChunkBlock(LevelChunk chunk, BlockPos pos, BlockMemory before,
                                        BlockState replaced) {
        // A null replaced state means the chunk reported no change, so nothing is journaled.
        if (replaced != null)
            commitBlock(chunk.m_62953_(), pos, before, true);
    }

    /**
     * Like captureChunkBlock, but for a level-level write. It also returns null for unloaded
     * positions, so no chunk gets loaded just to take a snapshot.
     */
    public static BlockMemory captureBlock(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || active() || applying || !server.m_46805_(pos))
            return null;
        BlockEntity entity = server.m_7702_(pos);
        return new BlockMemory(server.m_8055_(pos), entity == null ? null : entity.m_187480_());
    }

    public static void commitBlock(Level level, BlockPos pos, BlockMemory before, boolean success) {
        // The identity comparison is enough because block states are shared canonical instances. A
        // write that leaves the same state, or one that failed, is not journaled.
        if (before == null || !success || !(level instanceof ServerLevel server)
                || active() || applying || server.m_8055_(pos) == before.state)
            return;
        History h = history(server);
        // The position is made immutable because callers may pass a mutable position that is later
        // reused.
        append(h, new Change(server.m_46467_(), pos.m_7949_(), before));
    }

    private static void append(History h, Change change) {
        h.blocks.add(change);
        // The journal reports its own failure, for example when it runs out of capacity. That
        // becomes the level's overflow flag.
        if (h.blocks.failed()) h.overflow = true;
    }

    /**
     * LOWEST priority, so this runs after other handlers have edited the affected-block list. Only
     * blocks that are not air are journaled, since an air block destroyed by the blast needs no
     * undo.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || active() || applying)
            return;
        History h = history(level);
        for (BlockPos pos : event.getAffectedBlocks()) {
            BlockMemory before = captureBlock(level, pos);
            if (before != null && !before.state().m_60795_()) {
                append(h, new Change(level.m_46467_(), pos.m_7949_(), before));
            }
        }
    }

    private static long trackSize(Track track) {
        return track.bytes;
    }

    /**
     * Frames older than cutoff are dropped, but at least one is kept. A checkpoint is dropped only
     * when the next one is also at or before cutoff. Example: checkpoints at 100, 120 and 140 with
     * cutoff 130 lose only 100, so 120 still covers tick 130.
     */
    private static void trimTrack(Track track, long cutoff) {
        while (track.frames.size() > 1 && track.frames.firstKey() < cutoff) {
            track.frames.pollFirstEntry();
            track.bytes -= 160;
        }
        while (track.checkpoints.size() > 1
                && track.checkpoints.higherKey(track.checkpoints.firstKey()) <= cutoff) {
            Checkpoint old = track.checkpoints.pollFirstEntry().getValue();
            track.bytes -= 72L + old.data.m_263179_();
        }
    }

    /**
     * Seeds container baselines for a freshly loaded chunk, up to 4096 per level. putIfAbsent
     * keeps a baseline that is already known instead of overwriting it.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk))
            return;
        History h = history(level);
        for (BlockEntity entity : chunk.m_62954_().values()) {
            if (h.containers.size() >= 4096) {
                h.overflow = true;
                break;
            }
            h.containers.putIfAbsent(entity.m_58899_().m_7949_(),
                    new BlockMemory(entity.m_58900_(), entity.m_187480_()));
        }
    }

    private static void containers(ServerLevel level, History h) {
        // Each pass walks a copy of the keys, so chunkLoaded adding positions between ticks cannot
        // disturb an iteration in progress.
        if (!h.scanning.hasNext())
            h.scanning = new ArrayList<>(h.containers.keySet()).iterator();
        long deadline = System.nanoTime() + 1_000_000L;
        // At most 128 positions per tick and at most one millisecond of scanning.
        for (int i = 0; i < 128 && h.scanning.hasNext() && System.nanoTime() < deadline; i++) {
            BlockPos pos = h.scanning.next();
            if (!level.m_46805_(pos)) continue;
            BlockEntity entity = level.m_7702_(pos);
            if (entity == null) continue;
            BlockMemory current = new BlockMemory(entity.m_58900_(),
                    entity.m_187480_());
            BlockMemory previous = h.containers.get(pos);
            // Only content changes under an unchanged state are journaled here, because state
            // changes already reach the journal through the block hooks. The old baseline becomes
            // the undo data.
            if (previous != null && previous.state == current.state
                    && !Objects.equals(previous.data, current.data))
                append(h, new Change(level.m_46467_(), pos, previous));
            h.containers.put(pos, current);
        }
    }

    /**
     * Journals a state-only change with no block entity data, outside rewinds and only when the
     * state actually differs.
     */
    private static void change(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (active() || applying || before == after) return;
        append(history(level), new Change(level.m_46467_(), pos.m_7949_(),
                new BlockMemory(before, null)));
    }

    public static void input(ServerPlayer player, boolean include) {
        selfInput.put(player.m_20148_(), include);
    }

    /**
     * Accepts 1 to 120 seconds, a living player, no running rewind, and a time stone in either
     * hand. The player gets an exact frame now, so the rewind can return them to this moment.
     * Example: 30 seconds at tick 1000 gives deadline 1600 and target 1000.
     */
    public static void reserve(ServerPlayer player, int seconds, boolean include) {
        if (seconds < 1 || seconds > 120 || !player.m_6084_() || active()
                || !stone(player.m_21205_()) && !stone(player.m_21206_())) return;
        long now = player.m_284548_().m_46467_();
        record(player.m_284548_(), player, true);
        reservations.put(player.m_20148_(), new Reservation(now, now + seconds * 20L, include));
        player.m_5661_(Component.m_237110_("message.ironmanmark85.time_reserved", seconds), false);
    }

    /**
     * Another player's rewind is refused. If the same controller calls again, it returns true
     * without restarting. A new rewind aims at the oldest kept tick and is manual, so tick keeps
     * it going only while the stone is in use, unless the controller is rewound too.
     */
    public static boolean begin(ServerPlayer player) {
        if (active() && !controller.equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.ironmanmark85.time_busy"), true);
            return false;
        }
        if (!active())
            start(player, player.m_284548_().m_46467_() - HISTORY_TICKS, false,
                    selfInput.getOrDefault(player.m_20148_(), false));
        return true;
    }

    private static void start(ServerPlayer player, long destination, boolean scheduled, boolean include) {
        controller = player.m_20148_();
        started = cursor = player.m_284548_().m_46467_();
        // Clamps the destination to the kept window. Example: started 1600 with reservation anchor
        // 1000 gives target 1000; a destination of 0 at 5000 gives 2600.
        target = Math.max(started - HISTORY_TICKS, destination);
        automatic = scheduled;
        self = include;
        stopRequested = false;
        // Clearing applied makes the first restore of this rewind load each entity's checkpoint
        // again.
        histories.values().forEach(h -> h.entities.values().forEach(t -> t.applied = null));
        broadcast();
        if (histories.values().stream().anyMatch(h -> h.overflow))
            player.m_5661_(Component.m_237115_("message.ironmanmark85.time_capacity"), false);
    }

    private static void record(ServerLevel level, Entity entity) {
        record(level, entity, false);
    }

    /**
     * Adds a frame, and a checkpoint when one is due, for the entity's current state. Without
     * exact, frames are at least two ticks apart and checkpoints twenty apart. Example: frames at
     * 100 and 102, with the call at tick 101 ignored.
     */
    private static void record(ServerLevel level, Entity entity, boolean exact) {
        if (!trackable(entity) || !entity.m_6084_()) return;
        History h = history(level);
        if (!h.entities.containsKey(entity.m_20148_()) && h.entities.size() >= MAX_TRACKS) {
            h.overflow = true;
            return;
        }
        Track track = h.entities.computeIfAbsent(entity.m_20148_(), ignored -> new Track());
        long now = level.m_46467_();
        if (!exact && !track.frames.isEmpty() && now - track.frames.lastKey() < 2) return;
        long oldSize = trackSize(track);
        // Trims with a 20-tick margin beyond the window so that a checkpoint at or before the
        // oldest kept frame survives.
        trimTrack(track, now - HISTORY_TICKS - 20);
        // entityBytes follows the track's change in size, both here after trimming and again at
        // the end of the method.
        h.entityBytes += track.bytes - oldSize;
        oldSize = track.bytes;
        if (h.entityBytes >= ENTITY_BUDGET) {
            h.overflow = true;
            return;
        }
        if (track.frames.put(now, new Frame(now, entity.m_20182_(), entity.m_20184_(),
                entity instanceof LivingEntity living ? living.m_21223_() : 0, entity.m_146908_(),
                entity.m_146909_(), entity.m_20094_(),
                entity instanceof PrimedTnt tnt ? tnt.m_32100_() : -1)) == null)
            track.bytes += 160;
        if (exact || track.checkpoints.isEmpty() || now - track.checkpoints.lastKey() >= 20) {
            CompoundTag data = new CompoundTag();
            // Players are saved without their type id and other entities with it. Only the second
            // form can later be loaded through EntityType when the corpse is recreated.
            if (entity instanceof Player) entity.m_20240_(data);
            else entity.m_20223_(data);
            // Passengers, position, motion and rotation are dropped. restore sets those from
            // frames, and passengers are tracked as entities of their own.
            data.m_128473_("Passengers");
            data.m_128473_("Pos");
            data.m_128473_("Motion");
            data.m_128473_("Rotation");
            if (entity instanceof Player)
                data.m_128437_("Inventory", 10).removeIf(tag -> outsideInventory(ItemStack.m_41712_((CompoundTag) tag)));
            CompoundTag previous = track.checkpoints.isEmpty() ? null : track.checkpoints.lastEntry().getValue().data;
            if (data.m_263179_() <= 262_144) {
                // NBT equal to the previous checkpoint reuses that tag to save memory. A
                // checkpoint over 256 KiB is not stored and marks overflow.
                Checkpoint old = track.checkpoints.put(now, new Checkpoint(now, data.equals(previous) ? previous : data));
                track.bytes += 72L + data.m_263179_();
                if (old != null) track.bytes -= 72L + old.data.m_263179_();
            } else h.overflow = true;
        }
        h.entityBytes += trackSize(track) - oldSize;
    }

    /**
     * While idle, notes every newly spawned trackable non-player entity as a birth so a rewind can
     * remove it, and starts its track with an exact sample. Entities loaded from disk are not
     * births.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Items and primed TNT appearing while the rewind is running are suppressed.
        if ((active() || applying) && !restoringEntity && event.getLevel() instanceof ServerLevel
                && trackable(event.getEntity())
                && (event.getEntity() instanceof ItemEntity || event.getEntity() instanceof PrimedTnt)) {
            // restoringEntity exempts entities that restore itself spawns or drops.
            event.setCanceled(true);
            return;
        }
        if (active() || applying || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !trackable(event.getEntity()))
            return;
        History h = history(level);
        // The birth is queued before the track cap is checked, so an entity left untracked because
        // of the cap is still removed when rewound past its spawn.
        if (!(event.getEntity() instanceof Player))
            h.births.computeIfAbsent(level.m_46467_(), ignored -> new ArrayDeque<>())
                    .add(event.getEntity().m_20148_());
        if (h.entities.size() >= MAX_TRACKS) {
            h.overflow = true;
            return;
        }
        Track track = h.entities.computeIfAbsent(event.getEntity().m_20148_(), ignored -> new Track());
        if (!(event.getEntity() instanceof Player)) track.born = level.m_46467_();
        record(level, event.getEntity(), true);
    }

    /**
     * Stores a corpse and a death tick for tracked entities killed or discarded while idle. Other
     * removal reasons, such as unloading, are not deaths.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (active() || applying || !(event.getLevel() instanceof ServerLevel level)
                || !trackable(event.getEntity())
                || event.getEntity().m_146911_() != Entity.RemovalReason.KILLED
                && event.getEntity().m_146911_() != Entity.RemovalReason.DISCARDED) return;
        Track track = history(level).entities.get(event.getEntity().m_20148_());
        if (track == null) return;
        // A corpse stored by death() is kept. Otherwise the entity's own save is used, or, if that
        // save produced nothing, a copy of its latest checkpoint.
        if (track.corpse == null) {
            CompoundTag tag = new CompoundTag();
            if (event.getEntity().m_20223_(tag)) track.corpse = tag;
            else if (!track.checkpoints.isEmpty()) track.corpse = track.checkpoints.lastEntry().getValue().data.m_6426_();
        }
        track.died = level.m_46467_();
    }

    /**
     * Stores the corpse at full health with DeathTime 0, so an entity revived from it is alive.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (active() || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || !trackable(event.getEntity())) return;
        LivingEntity entity = event.getEntity();
        Track track = history(level).entities.get(entity.m_20148_());
        if (track == null) return;
        CompoundTag data = new CompoundTag();
        if (entity instanceof Player) entity.m_20240_(data);
        else entity.m_20223_(data);
        data.m_128473_("Passengers");
        data.m_128350_("Health", entity.m_21233_());
        data.m_128376_("DeathTime", (short) 0);
        track.corpse = data;
        track.died = level.m_46467_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Game time is read from the overworld for reservation deadlines and pruning.
        long now = server.m_129783_().m_46467_();
        if (!active())
            for (Iterator<Map.Entry<UUID, Reservation>> it = reservations.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<UUID, Reservation> reservation = it.next();
                if (now < reservation.getValue().deadline) continue;
                ServerPlayer reserved = server.m_6846_().m_11259_(reservation.getKey());
                it.remove();
                if (reserved != null) {
                    start(reserved, reservation.getValue().anchor, true, reservation.getValue().self);
                    break;
                }
            }
        ServerPlayer controlling = active() ? server.m_6846_().m_11259_(controller) : null;
        // The rewind stops if the controller goes offline. A manual rewind that excludes the
        // controller also stops when the controller dies or stops using a time stone.
        if (active() && (controlling == null || !automatic && !self
                && (!controlling.m_6084_() || !controlling.m_6117_()
                || !stone(controlling.m_21211_()))))
            stopRequested = true;
        if (active()) {
            boolean backlog = histories.values().stream().anyMatch(WorldRewind::backlog);
            // The cursor moves back two ticks per server tick, so playback runs at double speed.
            // It only moves when every level has caught up. Example: started 5000, and after 100
            // ticks with no backlog the cursor is at 4800.
            if (!backlog && !stopRequested) cursor = Math.max(target, cursor - 2);
            for (ServerLevel level : server.m_129785_()) rewind(level, history(level), controlling);
            broadcast();
            // Looked up again because restore may have respawned the controller as a new player
            // object.
            controlling = server.m_6846_().m_11259_(controller);
            if (controlling != null && maintenance++ % 20 == 0)
                controlling.m_5661_(Component.m_237110_("message.ironmanmark85.time_rewind", (started - cursor) / 20), true);
            if ((stopRequested || automatic && cursor == target)
                    && histories.values().stream().noneMatch(WorldRewind::backlog))
                finish();
        } else {
            for (ServerLevel level : server.m_129785_()) {
                History h = history(level);
                int safetyLimit = 0;
                for (ServerPlayer player : level.m_6907_()) record(level, player);
                // Players are recorded first. At most 2048 non-player entities per level are
                // recorded each tick.
                for (Entity entity : level.m_8583_())
                    if (!(entity instanceof Player) && safetyLimit++ < 2048) record(level, entity);
                containers(level, h);
                if (maintenance % 20 == 0) {
                    // Every twentieth tick, stale tracks are dropped and the byte estimate is
                    // recomputed from the survivors. Block and birth records older than the window
                    // are pruned.
                    h.entities.entrySet()
                            .removeIf(e -> e.getValue().frames.isEmpty()
                                    || now - e.getValue().frames.lastKey() > HISTORY_TICKS + 20);
                    h.entityBytes = h.entities.values().stream().mapToLong(WorldRewind::trackSize).sum();
                    h.blocks.prune(now - HISTORY_TICKS);
                    h.births.headMap(now - HISTORY_TICKS, false).clear();
                }
            }
            maintenance++;
        }
    }

    public static void release(ServerPlayer player) {
        // Only a manual rewind can be stopped by its controller letting go.
        if (!automatic && player.m_20148_().equals(controller)) stopRequested = true;
    }

    private static void broadcast() {
        // Tells every client the rewind state, cursor, start tick and controller, so they can
        // follow playback.
        Mark85Network.CHANNEL.send(PacketDistributor.ALL.noArg(), new TemporalStatePacket(true, cursor, started,
                controller, self));
    }

    private static void finish() {
        // Clearing this keeps the items dropped during this rewind in the world for good.
        displacedDrops.clear();
        for (Map.Entry<ServerLevel, History> entry : histories.entrySet()) {
            History h = entry.getValue();
            // Tracks of entities born after the cursor are dropped; rewind already removed those
            // entities.
            h.entities.entrySet().removeIf(e -> e.getValue().born > cursor);
            // Shift the remaining history so the rewound point lines up with the current game time.
            long delta = entry.getKey().m_46467_() - cursor;
            // Births after the cursor are discarded and the rest shifted by delta. Example: game
            // time 6000 and cursor 4000 give delta 2000, so a birth at 3990 becomes 5990.
            h.births.tailMap(cursor, false).clear();
            TreeMap<Long, ArrayDeque<UUID>> births = new TreeMap<>();
            h.births.forEach((tick, ids) -> births.put(tick + delta, ids));
            h.births.clear();
            h.births.putAll(births);
            for (Map.Entry<UUID, Track> tracked : h.entities.entrySet()) {
                Track track = tracked.getValue();
                Entity entity = entry.getKey().m_8791_(tracked.getKey());
                // Only entities actually restored in this rewind get their stored motion back, and
                // the controller only when rewound too. Setting hurtMarked sends the new velocity
                // to clients.
                if (entity != null && track.applied != null && (self
                        || !tracked.getKey().equals(controller))) {
                    entity.m_20256_(track.forward);
                    entity.f_19864_ = true;
                }
                // tailMap with false keeps an entry exactly at the cursor. Later frames and
                // checkpoints become a future that did not happen.
                track.frames.tailMap(cursor, false).clear();
                track.checkpoints.tailMap(cursor, false).clear();
                track.bytes = track.frames.size() * 160L;
                for (Checkpoint checkpoint : track.checkpoints.values())
                    track.bytes += 72L + checkpoint.data.m_263179_();
                // A death after the cursor has been undone, so the entity counts as alive again.
                if (track.died > cursor) {
                    track.corpse = null;
                    track.died = Long.MAX_VALUE;
                }
                TreeMap<Long, Frame> frames = new TreeMap<>();
                track.frames.forEach((tick, frame) -> frames.put(tick + delta,
                        new Frame(tick + delta, frame.position, frame.motion, frame.health,
                                frame.yaw, frame.pitch, frame.fire, frame.fuse)));
                track.frames.clear();
                track.frames.putAll(frames);
                TreeMap<Long, Checkpoint> checkpoints = new TreeMap<>();
                track.checkpoints.forEach((tick, checkpoint) -> checkpoints.put(tick + delta,
                        new Checkpoint(tick + delta, checkpoint.data)));
                track.checkpoints.clear();
                track.checkpoints.putAll(checkpoints);
                if (track.born != Long.MIN_VALUE) track.born += delta;
                if (track.died != Long.MAX_VALUE) track.died += delta;
            }
            // The journal receives the same shift as the entity histories, so its ticks stay
            // comparable with theirs.
            h.blocks.rebase(delta);
            // Baselines are reread from the world, so restored container contents are not
            // journaled as fresh changes by the next scan.
            h.containers.replaceAll((pos, old) -> {
                if (!entry.getKey().m_46805_(pos)) return old;
                BlockEntity entity = entry.getKey().m_7702_(pos);
                return entity == null ? old : new BlockMemory(entity.m_58900_(), entity.m_187480_());
            });
            h.entityBytes = h.entities.values().stream().mapToLong(WorldRewind::trackSize).sum();
        }
        Mark85Network.CHANNEL.send(PacketDistributor.ALL.noArg(), new TemporalStatePacket(false, cursor, started,
                controller, self));
        // Clearing the controller ends the rewind. The cursor, start tick and self flag keep their
        // values until the next start.
        controller = null;
        automatic = false;
    }

    /**
     * Undoes one tick's worth of a level's future under time budgets. Anything left over is picked
     * up on later ticks, because backlog() holds the cursor still. applying is reset in finally,
     * so block hooks resume recording even if a step throws.
     */
    private static void rewind(ServerLevel level, History h, ServerPlayer controlling) {
        applying = true;
        try {
            long deadline = System.nanoTime() + 2_000_000L;
            // The newest spawns are discarded first, with at most 2048 and two milliseconds per
            // level per tick.
            for (int removed = 0; !h.births.isEmpty() && h.births.lastKey() > cursor
                    && removed++ < 2048 && System.nanoTime() < deadline; ) {
                ArrayDeque<UUID> newborn = h.births.lastEntry().getValue();
                Entity entity = level.m_8791_(newborn.removeLast());
                if (entity != null) entity.m_146870_();
                if (newborn.isEmpty()) h.births.pollLastEntry();
            }
            deadline = System.nanoTime() + 6_000_000L;
            // Block changes are undone newest first, at most 4096 within six milliseconds. Chunks
            // are loaded where needed so that changes in unloaded areas are replayed too.
            for (int applied = 0; h.blocks.lastTick() > cursor && applied++ < 4096
                    && System.nanoTime() < deadline; ) {
                Change change = h.blocks.popAfter(cursor);
                if (change == null) break;
                if (!level.m_46805_(change.position))
                    level.m_6325_(change.position.m_123341_() >> 4, change.position.m_123343_() >> 4);
                // When the controller is not rewound, a change inside the controller's bounding
                // box is popped but not written, so it is lost rather than replayed.
                if (!self && controlling != null && controlling.m_9236_() == level
                        && controlling.m_20191_().m_82381_(new AABB(change.position)))
                    continue;
                // Flag 18 sends the change to clients while skipping neighbour shape updates.
                level.m_7731_(change.position, change.before.state, 18);
                if (change.before.data != null) {
                    BlockEntity entity = level.m_7702_(change.position);
                    if (entity != null) {
                        entity.m_142466_(change.before.data.m_6426_());
                        entity.m_6596_();
                        // Block entity contents are reloaded from a copy, marked changed and sent
                        // to clients.
                        level.m_7260_(change.position, change.before.state, change.before.state, 3);
                    }
                }
            }
            for (Map.Entry<UUID, Track> tracked : h.entities.entrySet())
                restore(level, tracked.getKey(), tracked.getValue());
        } finally {
            applying = false;
        }
    }

    /**
     * Puts one tracked entity into its recorded state at the cursor, respawning or recreating it
     * when needed. The newest checkpoint at or before the cursor supplies NBT; without one, the
     * corpse does.
     */
    private static void restore(ServerLevel level, UUID id, Track track) {
        if (!self && id.equals(controller)) return;
        Entity entity = level.m_8791_(id);
        // The entity did not exist yet at the cursor. Players are never removed here.
        if (track.born > cursor) {
            if (entity != null && !(entity instanceof Player)) entity.m_146870_();
            return;
        }
        Map.Entry<Long, Frame> floor = track.frames.floorEntry(cursor);
        if (floor == null) return;
        Frame frame = floor.getValue();
        // Nothing is done while the frame's position is in an unloaded chunk.
        if (!level.m_46805_(BlockPos.m_274446_(frame.position))) return;
        Map.Entry<Long, Checkpoint> checkpoint = track.checkpoints.floorEntry(cursor);
        CompoundTag data = checkpoint == null ? track.corpse : checkpoint.getValue().data;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
        if (player != null) {
            // A player now in another level is handled here only if alive at the cursor and this
            // level has the newer frame. That keeps two levels from pulling the same player back
            // and forth.
            if (player.m_9236_() != level && (track.died <= cursor || newerElsewhere(player, id, floor.getKey())))
                return;
            entity = player;
            // A player who is dead now but alive at the cursor is respawned. applied is cleared so
            // the checkpoint is loaded into the new player object.
            if (!player.m_6084_() && track.died > cursor) {
                entity = level.m_7654_().m_6846_().m_11236_(player, false);
                track.applied = null;
            }
        } else if (entity == null && track.died > cursor && track.corpse != null) {
            CompoundTag tag = track.corpse.m_6426_();
            if (data != null) tag.m_128391_(data);
            tag.m_128350_("Health", frame.health);
            tag.m_128376_("DeathTime", (short) 0);
            tag.m_128473_("Passengers");
            entity = EntityType.m_20645_(tag, level, loaded -> loaded);
            if (entity != null) {
                entity.m_7678_(frame.position.f_82479_, frame.position.f_82480_, frame.position.f_82481_,
                        frame.yaw, frame.pitch);
                // restoringEntity lets joined accept the recreated item or TNT. A failed spawn
                // leaves nothing to restore.
                restoringEntity = true;
                try {
                    if (!level.m_7967_(entity)) entity = null;
                } finally {
                    restoringEntity = false;
                }
            }
        }
        if (entity == null || !entity.m_6084_()) return;
        // Checkpoint NBT is loaded only when the cursor has reached a different checkpoint from
        // the one applied last. Without a checkpoint, the corpse is loaded once.
        if (data != null && (track.applied == null || checkpoint != null
                && track.applied != checkpoint.getValue())) {
            if (entity instanceof ServerPlayer online) restorePlayer(online, data);
            else {
                CompoundTag tag = data.m_6426_();
                tag.m_128350_("Health", frame.health);
                tag.m_128376_("DeathTime", (short) 0);
                tag.m_128365_("Pos", vector(frame.position));
                tag.m_128365_("Motion", vector(frame.motion));
                entity.m_20258_(tag);
            }
            track.applied = checkpoint == null ? new Checkpoint(cursor, data) : checkpoint.getValue();
        }
        // Interpolates between the frames around the cursor. Example: frames at 100 and 102 with
        // cursor 101 give alpha 0.5, the midpoint. A yaw going from 350 to 10 is wrapped to +20
        // and ends at 360, not 180.
        Map.Entry<Long, Frame> after = track.frames.higherEntry(cursor);
        double alpha = after == null ? 0 : (double) (cursor - frame.tick)
                / (double) (after.getKey() - frame.tick);
        Vec3 position = after == null ? frame.position : frame.position.m_165921_(after.getValue().position,
                alpha);
        float yaw = frame.yaw;
        float pitch = frame.pitch;
        if (after != null) {
            yaw += Mth.m_14177_(after.getValue().yaw - yaw) * (float) alpha;
            pitch = Mth.m_14179_((float) alpha, pitch, after.getValue().pitch);
        }
        if (entity instanceof ServerPlayer online)
            online.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        else entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        if (entity instanceof LivingEntity living)
            living.m_21153_(Math.min(living.m_21233_(), frame.health));
        if (entity instanceof PrimedTnt tnt && frame.fuse >= 0) tnt.m_32085_(frame.fuse);
        if (entity instanceof ServerPlayer online)
            online.f_8906_.m_9829_(new ClientboundSetHealthPacket(online.m_21223_(),
                    online.m_36324_().m_38702_(), online.m_36324_().m_38722_()));
        // The recorded motion is kept for finish, and the live entity stands still so it does not
        // drift between ticks.
        track.forward = frame.motion;
        entity.m_20256_(Vec3.f_82478_);
        entity.m_7311_(frame.fire);
        entity.f_19864_ = true;
        // Items, TNT and non-player mobs get an explicit teleport packet so clients see the jump
        // at once.
        if (entity instanceof ItemEntity || entity instanceof PrimedTnt || entity instanceof LivingEntity
                && !(entity instanceof ServerPlayer))
            level.m_7726_().m_8394_(entity, new ClientboundTeleportEntityPacket(entity));
    }

    /**
     * True when the player's current level has a frame at or before the cursor that is at least as
     * recent as tick.
     */
    private static boolean newerElsewhere(ServerPlayer player, UUID id, long tick) {
        History other = histories.get(player.m_284548_());
        Track track = other == null ? null : other.entities.get(id);
        Long key = track == null ? null : track.frames.floorKey(cursor);
        return key != null && key >= tick;
    }

    /**
     * Builds the three-double list layout that entity NBT uses for Pos and Motion.
     */
    private static ListTag vector(Vec3 value) {
        ListTag tag = new ListTag();
        tag.add(DoubleTag.m_128500_(value.f_82479_));
        tag.add(DoubleTag.m_128500_(value.f_82480_));
        tag.add(DoubleTag.m_128500_(value.f_82481_));
        return tag;
    }

    /**
     * Reloads inventory, experience, food and effects from a checkpoint. Protected items stay in
     * the slots they are in now.
     */
    private static void restorePlayer(ServerPlayer player, CompoundTag data) {
        Map<Integer, ItemStack> preserved = new LinkedHashMap<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Copies are kept because loading the inventory replaces the slot contents.
            if (outsideInventory(stack)) preserved.put(i, stack.m_41777_());
        }
        // An open container menu is closed before the inventory is replaced.
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        ListTag inventory = data.m_128437_("Inventory", 10).m_6426_();
        inventory.removeIf(tag -> outsideInventory(ItemStack.m_41712_((CompoundTag) tag)));
        player.m_150109_().m_36035_(inventory);
        // Protected items go back to their old slots. Whatever they push out is moved elsewhere or
        // dropped, once: the drop of an earlier checkpoint of this rewind is taken back first.
        List<ItemEntity> drops = displacedDrops.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        // Discards what the previous restore of this rewind dropped, so repeated checkpoints do
        // not pile up duplicate drops.
        drops.forEach(Entity::m_146870_);
        drops.clear();
        for (Map.Entry<Integer, ItemStack> entry : preserved.entrySet()) {
            ItemStack displaced = player.m_150109_().m_8020_(entry.getKey());
            player.m_150109_().m_6836_(entry.getKey(), entry.getValue());
            // An item pushed out of a protected item's slot moves to free space if there is any.
            // Otherwise it is dropped, and the drop is remembered.
            if (!displaced.m_41619_() && !player.m_150109_().m_36054_(displaced)) {
                restoringEntity = true;
                try {
                    ItemEntity drop = player.m_36176_(displaced, false);
                    if (drop != null) drops.add(drop);
                } finally {
                    restoringEntity = false;
                }
            }
        }
        player.f_36078_ = data.m_128451_("XpLevel");
        player.f_36080_ = data.m_128457_("XpP");
        player.f_36079_ = data.m_128451_("XpTotal");
        player.m_36324_().m_38715_(data);
        // Effects are cleared first so that only those in the checkpoint remain.
        player.m_21219_();
        for (Tag tag : data.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) tag);
            if (effect != null) player.m_7292_(effect);
        }
        // Syncs the inventory and experience to the client.
        player.f_36095_.m_38946_();
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_,
                player.f_36078_));
    }

    /**
     * Clears all static state when the server stops, so nothing carries over into the next server
     * in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        histories.values().forEach(h -> h.blocks.close());
        histories.clear();
        selfInput.clear();
        reservations.clear();
        displacedDrops.clear();
        controller = null;
        stopRequested = false;
        self = false;
        automatic = false;
        applying = false;
        restoringEntity = false;
    }
}
