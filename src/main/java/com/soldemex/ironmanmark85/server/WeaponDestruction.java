/*
 * Queues block-destruction jobs per server level and works them off a little at the end of each
 * level tick. Each job walks a shared list of offsets within a radius-6 ball sorted nearest first,
 * so the blocks nearest the center break first and a smaller radius just ends the walk sooner.
 * Level jobs are capped at radius 6 and 128 blocks; mob jobs at 2.5 and 24 and are re-checked each
 * tick for a living mob and the mob-griefing event. A tick spends at most 1024 scanned positions
 * and 24 broken blocks across a level's queue, a queue holds at most 16 jobs, and it is dropped
 * when empty or when the level unloads.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.home.HomeService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class WeaponDestruction {
    /**
     * Weak keys so an otherwise unreferenced level does not keep its queue; unload also removes it
     * explicitly.
     */
    private static final Map<ServerLevel, ArrayDeque<Job>> QUEUES = new WeakHashMap<>();
    private static final List<BlockPos> OFFSETS = buildOffsets();

    private static List<BlockPos> buildOffsets() {
        List<BlockPos> result = new ArrayList<>();
        for (int x = -6; x <= 6; x++) {
        for (int y = -6; y <= 6; y++) {
        for (int z = -6; z <= 6; z++) {
            // Keeps offsets with x² + y² + z² ≤ 36, matching the largest radius a job can have.
            if (x * x + y * y + z * z <= 36) {
                result.add(new BlockPos(x, y, z));
            }
        }
        }
        }
        // Sorted by the same m_123331_ measure that next compares against radius squared.
        result.sort(Comparator.comparingDouble(position -> position.m_123331_(BlockPos.f_121853_)));
        return List.copyOf(result);
    }

    private WeaponDestruction() {
    }

    public static void enqueue(ServerLevel level, Vec3 center, double radius, int blocks) {
        if (level == null || center == null || !Double.isFinite(center.f_82479_) || !Double.isFinite(center.f_82480_)
                || !Double.isFinite(center.f_82481_) || !Double.isFinite(radius) || radius <= 0.0 || blocks <= 0) {
            return;
        }
        ArrayDeque<Job> queue = QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        // A full queue drops the request silently.
        if (queue.size() >= 16) {
            return;
        }
        // E.g. radius 10 and 500 blocks become 6 and 128; the null attacker means no per-mob
        // checks later.
        queue.add(new Job(BlockPos.m_274446_(center), Math.min(6.0, radius), Math.min(128, blocks), null, false));
    }

    public static void enqueue(Mob attacker, Vec3 center, double radius, int blocks) {
        enqueueMob(attacker, center, radius, blocks, false);
    }

    public static void enqueueBreach(Mob attacker, Vec3 center, double radius, int blocks) {
        enqueueMob(attacker, center, radius, blocks, true);
    }

    private static void enqueueMob(Mob attacker, Vec3 center, double radius, int blocks, boolean breach) {
        // Rejects a missing or dead attacker, a non-server level, denied griefing and non-finite
        // or non-positive input up front.
        if (attacker == null || !(attacker.m_9236_() instanceof ServerLevel level) || !attacker.m_6084_()
                || !ForgeEventFactory.getMobGriefingEvent(level, attacker)
                || center == null || !Double.isFinite(center.f_82479_) || !Double.isFinite(center.f_82480_)
                || !Double.isFinite(center.f_82481_) || !Double.isFinite(radius) || radius <= 0.0 || blocks <= 0) {
            return;
        }
        ArrayDeque<Job> queue = QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        if (queue.size() >= 16) {
            return;
        }
        // Stores the mob's UUID rather than the mob, so each tick looks it up again.
        queue.add(new Job(BlockPos.m_274446_(center), Math.min(2.5, radius), Math.min(24, blocks),
                attacker.m_20148_(), breach));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        ArrayDeque<Job> queue = QUEUES.get(level);
        if (queue == null) {
            return;
        }
        int scans = 0;
        int broken = 0;
        // Works only the head job; the scan and break budgets are shared by every job this tick.
        while (!queue.isEmpty() && scans < 1024 && broken < 24) {
            Job job = queue.peek();
            // The attacker lookup and griefing check run once per game time for a job and are
            // reused for the rest of the tick.
            if (job.checkedTick != level.m_46467_()) {
                job.checkedTick = level.m_46467_();
                job.resolvedAttacker = job.attacker == null ? null
                        : level.m_8791_(job.attacker) instanceof Mob mob ? mob : null;
                // Level jobs are always permitted; mob jobs need the mob found, alive and allowed
                // to grief.
                job.permitted = job.attacker == null || job.resolvedAttacker != null
                        && job.resolvedAttacker.m_6084_()
                        && ForgeEventFactory.getMobGriefingEvent(level, job.resolvedAttacker);
            }
            // The alive check repeats so a mob that died after the cached check ends its job.
            if (!job.permitted || job.resolvedAttacker != null && !job.resolvedAttacker.m_6084_()) {
                queue.remove();
                continue;
            }
            Mob attacker = job.resolvedAttacker;
            BlockPos pos = job.next();
            // A job ends once it runs out of offsets, passes its radius or uses up its block
            // quota.
            if (pos == null || job.remaining <= 0) {
                queue.remove();
                continue;
            }
            scans++;
            // Skipped positions still consume their offset and a scan.
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()) {
                continue;
            }
            float hardness = state.m_60800_(level, pos);
            // DestructionPolicy decides from hardness, m_7325_ and the breach flag; mob jobs also
            // need the block's and Forge's consent.
            if (!DestructionPolicy.breakable(hardness, state.m_60734_().m_7325_(), job.breach)
                    || attacker != null && (!state.canEntityDestroy(level, pos, attacker)
                    || !ForgeEventFactory.onEntityDestroyBlock(attacker, pos, state))) {
                continue;
            }
            // Quota and budget are charged only when m_46953_ returns true.
            if (level.m_46953_(pos, false, attacker)) {
                broken++;
                job.remaining--;
                if (attacker != null) {
                    HomeService.hostileBlockDamage(level, pos, attacker);
                }
            }
        }
        if (queue.isEmpty()) {
            QUEUES.remove(level);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        QUEUES.remove(event.getLevel());
    }

    private static final class Job {
        final BlockPos center;
        final double radius;
        final UUID attacker;
        final boolean breach;
        /**
         * Forces the checks on the job's first tick.
         */
        long checkedTick = Long.MIN_VALUE;
        Mob resolvedAttacker;
        boolean permitted;
        int remaining;
        /**
         * Only moves forward, so each offset is tried at most once per job.
         */
        int index;

        Job(BlockPos center, double radius, int remaining, UUID attacker, boolean breach) {
            this.center = center;
            this.radius = radius;
            this.remaining = remaining;
            this.attacker = attacker;
            this.breach = breach;
        }

        BlockPos next() {
            if (index >= OFFSETS.size()) {
                return null;
            }
            BlockPos offset = OFFSETS.get(index++);
            // OFFSETS is sorted by this measure, so the first offset past radius squared (6.25 for
            // radius 2.5) means all later ones are too.
            if (offset.m_123331_(BlockPos.f_121853_) > radius * radius) {
                return null;
            }
            return center.m_121955_(offset);
        }
    }
}
