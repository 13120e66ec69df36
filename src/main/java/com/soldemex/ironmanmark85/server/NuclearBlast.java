/*
 * Queues each detonation's affected block positions and drains them at the END of server ticks,
 * within a time and count budget. While a rewind is active, jobs born after the playback tick are
 * discarded. While blocks are frozen, nothing is processed.
 */
package com.soldemex.ironmanmark85.server;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies a large explosion's block destruction over several server ticks within a per-tick budget,
 * pausing while blocks are frozen and dropping jobs newer than a rewind's playback tick.
 */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class NuclearBlast {
    /**
     * born is level.m_46467_() at detonation and is compared against WorldRewind.playbackTick().
     */
    private record Job(ServerLevel level, Explosion explosion, ArrayDeque<BlockPos> cells, long born) {}
    /**
     * A single static FIFO queue is shared by all levels, so the oldest job is finished before the
     * next starts.
     */
    private static final ArrayDeque<Job> jobs = new ArrayDeque<>();

    private NuclearBlast() {}

    public static boolean detonate(ServerLevel level, Vec3 pos, Entity owner) {
        Explosion blast = new Explosion(level, owner, pos.f_82479_, pos.f_82480_, pos.f_82481_, 24, false, Explosion.BlockInteraction.DESTROY);
        // A cancelled Forge explosion-start event returns false and queues nothing.
        if (ForgeEventFactory.onExplosionStart(level, blast)) return false;
        blast.m_46061_();
        // The positions are copied into the job's own deque so draining leaves the explosion's
        // list untouched.
        jobs.add(new Job(level, blast, new ArrayDeque<>(blast.m_46081_()), level.m_46467_()));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (WorldRewind.active()) {
            jobs.removeIf(entry -> entry.born > WorldRewind.playbackTick());
            return;
        }
        if (WorldTimeStop.blocksFrozen()) return;
        // Each tick stops at 3 ms of wall time or 1536 positions, whichever comes first.
        long deadline = System.nanoTime() + 3_000_000L;
        int changed = 0;
        while (!jobs.isEmpty() && changed < 1536 && System.nanoTime() < deadline) {
            Job job = jobs.peekFirst();
            if (job.cells.isEmpty()) {
                jobs.removeFirst();
                continue;
            }
            BlockPos pos = job.cells.removeFirst();
            // Counted before the skip checks, so skipped positions also use up the budget.
            changed++;
            if (!job.level.m_46805_(pos)) continue;
            BlockState state = job.level.m_8055_(pos);
            if (state.m_60795_() || state.m_60800_(job.level, pos) < 0) continue;
            BlockEntity be = job.level.m_7702_(pos);
            // Container contents are cleared before onBlockExploded runs on the block.
            if (be instanceof Container container) container.m_6211_();
            state.onBlockExploded(job.level, pos, job.explosion);
        }
    }

    /**
     * Clearing on server stop keeps the static queue from holding old levels into a later server
     * start in the same JVM.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { jobs.clear(); }
}
