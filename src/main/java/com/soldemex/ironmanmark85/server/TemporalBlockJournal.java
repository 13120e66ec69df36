/*
 * Keeps a per-level history of block changes, oldest first, holding recent ones in memory and
 * spilling the oldest into numbered NBT page files in a temporary directory once the in-memory
 * estimate passes 16 MiB. Page writes, reads and deletes run on one shared daemon thread, and each
 * page keeps its record list as a fallback until its write succeeds. popAfter walks backward from
 * the newest change, reloading the newest page when memory runs dry and returning null while that
 * load is pending. rebase shifts ticks through a per-page offset instead of rewriting files, prune
 * drops history older than a cutoff, and any I/O error sets failed so add and flush stop taking
 * records.
 */
package com.soldemex.ironmanmark85.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

public final class TemporalBlockJournal implements AutoCloseable {
    /**
     * Budget for the in-memory estimate; add keeps spilling pages until bytes is back at or below
     * this.
     */
    private static final long MEMORY_BYTES = 16L * 1024 * 1024;
    /**
     * Soft size cap per page; a page closes once its estimate reaches this or it holds 4096
     * records, whichever comes first.
     */
    private static final long PAGE_BYTES = 4L * 1024 * 1024;
    /**
     * Static, so it counts outstanding page writes across every journal; spill blocks once 16 are
     * queued or running.
     */
    private static final AtomicInteger pendingWrites = new AtomicInteger();
    /**
     * One thread runs tasks in submission order, so a page's read or delete queued after its write
     * never overlaps it; daemon so it does not keep the JVM alive.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "IronMan temporal journal");
        thread.setDaemon(true);
        return thread;
    });
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ServerLevel level;
    /**
     * Unspilled changes, oldest first; ticks here already include any rebase delta.
     */
    private final ArrayDeque<WorldRewind.Change> memory = new ArrayDeque<>();
    /**
     * Spilled pages, oldest first; every page holds changes older than those in memory, because
     * spill takes from the front of memory and popAfter reloads a page only when memory is empty.
     */
    private final ArrayDeque<Page> pages = new ArrayDeque<>();
    /**
     * Created on the first spill.
     */
    private Path directory;
    /**
     * Sum of size() over the changes in memory; rebase leaves it alone because size ignores the
     * tick.
     */
    private long bytes;
    private volatile boolean failed;
    /**
     * Page file number, incremented per spill so names within a journal never repeat.
     */
    private int sequence;

    private static final class Page {
        final Path path;
        final long first;
        final long last;
        final int count;
        /**
         * The page's records kept in memory; cleared only after a successful write, so a page
         * whose write failed stays readable. Volatile because the io thread clears it.
         */
        volatile List<WorldRewind.Change> fallback;
        /**
         * Completes normally even if the write failed, since errors are caught inside the task.
         */
        CompletableFuture<Void> written;
        /**
         * Started at most once, by popAfter.
         */
        CompletableFuture<List<WorldRewind.Change>> reading;
        /**
         * Rebase delta added to stored ticks when read; first and last stay unshifted.
         */
        long offset;

        /**
         * Records must be non-empty, because first and last read its two ends.
         */
        Page(Path path, List<WorldRewind.Change> records) {
            this.path = path;
            this.fallback = records;
            this.count = records.size();
            this.first = records.get(0).tick();
            this.last = records.get(this.count - 1).tick();
        }
    }

    public TemporalBlockJournal(ServerLevel level) {
        this.level = level;
    }

    public boolean failed() {
        return failed;
    }

    public boolean isEmpty() {
        return memory.isEmpty() && pages.isEmpty();
    }

    public long lastTick() {
        // Newest tick: the last in-memory change, else the newest page's last tick plus its
        // offset, else Long.MIN_VALUE for an empty journal.
        return !memory.isEmpty() ? memory.getLast().tick() : pages.isEmpty() ? Long.MIN_VALUE : pages.getLast().last + pages.getLast().offset;
    }

    /**
     * Estimate of 128 per change plus m_263179_ of the block-entity data when there is any.
     */
    private static long size(WorldRewind.Change change) {
        return 128L + (change.before().data() == null ? 0 : change.before().data().m_263179_());
    }

    public void add(WorldRewind.Change change) {
        if (this.failed) {
            return;
        }
        this.memory.addLast(change);
        this.bytes += size(change);
        // A loop because one spill moves at most one page; the failed check stops it spinning when
        // the directory cannot be created and nothing leaves memory.
        while (this.bytes > MEMORY_BYTES && !this.failed) {
            spill();
        }
    }

    public void flush() {
        while (!this.memory.isEmpty() && !this.failed) {
            spill();
        }
    }

    private void spill() {
        try {
            if (this.directory == null) {
                this.directory = Files.createTempDirectory("ironman-temporal-");
            }
            List<WorldRewind.Change> records = new ArrayList<>();
            long pageSize = 0L;
            // Takes the oldest changes until 4096 records or PAGE_BYTES; with 128-byte changes and
            // no data, 4096 records come to 524,288 bytes, so the count cap closes the page first.
            while (!this.memory.isEmpty() && records.size() < 4096 && (pageSize < PAGE_BYTES || records.isEmpty())) {
                WorldRewind.Change record = this.memory.removeFirst();
                records.add(record);
                pageSize += size(record);
                this.bytes -= size(record);
            }
            // The page joins the deque before its write finishes; readers see it through fallback
            // or wait on written.
            Page page = new Page(this.directory.resolve("page-" + this.sequence++ + ".nbt"), records);
            this.pages.addLast(page);
            // Incremented before submission so the cap check below already counts this page.
            pendingWrites.incrementAndGet();
            page.written = CompletableFuture.runAsync(() -> {
                try {
                    write(page.path, records);
                    // Cleared only on success, so read can still serve the records from memory
                    // after a failed write.
                    page.fallback = null;
                } catch (IOException | RuntimeException error) {
                    this.failed = true;
                    LOGGER.error("Temporal journal write failed; retained page remains available", error);
                } finally {
                    pendingWrites.decrementAndGet();
                }
            }, io);
            // Back-pressure: with 16 writes outstanding, the calling thread waits for this page's
            // write.
            if (pendingWrites.get() >= 16) {
                page.written.join();
            }
        } catch (IOException error) {
            this.failed = true;
            LOGGER.error("Cannot allocate temporal journal storage", error);
        }
    }

    /**
     * Stores parallel Positions, Ticks and States arrays, a Palette holding each distinct state
     * once (matched by identity), and BlockEntities entries only for changes with data, each
     * tagged with its record index.
     */
    private static void write(Path path, List<WorldRewind.Change> records) throws IOException {
        CompoundTag tag = new CompoundTag();
        ListTag palette = new ListTag();
        ListTag data = new ListTag();
        IdentityHashMap<BlockState, Integer> states = new IdentityHashMap<>();
        long[] positions = new long[records.size()];
        long[] ticks = new long[records.size()];
        int[] ids = new int[records.size()];
        for (int i = 0; i < records.size(); i++) {
            WorldRewind.Change record = records.get(i);
            positions[i] = record.position().m_121878_();
            ticks[i] = record.tick();
            Integer index = states.get(record.before().state());
            if (index == null) {
                // Indices follow first appearance, e.g. states A, B, A give ids 0, 1, 0 and a
                // two-entry palette.
                index = states.size();
                states.put(record.before().state(), index);
                palette.add(NbtUtils.m_129202_(record.before().state()));
            }
            ids[i] = index;
            if (record.before().data() != null) {
                CompoundTag be = new CompoundTag();
                be.m_128405_("Index", i);
                be.m_128365_("Data", record.before().data());
                data.add(be);
            }
        }
        tag.m_128388_("Positions", positions);
        tag.m_128388_("Ticks", ticks);
        tag.m_128385_("States", ids);
        tag.m_128365_("Palette", palette);
        tag.m_128365_("BlockEntities", data);
        NbtIo.m_128944_(tag, path.toFile());
    }

    private List<WorldRewind.Change> read(Page page) {
        try {
            // The fallback list is returned as is while the page has no successful write.
            if (page.fallback != null) {
                return page.fallback;
            }
            CompoundTag tag = NbtIo.m_128937_(page.path.toFile());
            // 10 is the NBT compound tag type, so only compound entries are read.
            ListTag palette = tag.m_128437_("Palette", 10);
            List<BlockState> states = new ArrayList<>();
            for (Tag entry : palette) {
                states.add(NbtUtils.m_247651_(this.level.m_246945_(Registries.f_256747_), (CompoundTag) entry));
            }
            HashMap<Integer, CompoundTag> blockEntities = new HashMap<>();
            for (Tag entry : tag.m_128437_("BlockEntities", 10)) {
                CompoundTag be = (CompoundTag) entry;
                blockEntities.put(be.m_128451_("Index"), be.m_128469_("Data"));
            }
            long[] positions = tag.m_128467_("Positions");
            long[] ticks = tag.m_128467_("Ticks");
            int[] indices = tag.m_128465_("States");
            List<WorldRewind.Change> result = new ArrayList<>(positions.length);
            for (int i = 0; i < positions.length; i++) {
                // A record with no BlockEntities entry gets null data; ticks are returned
                // unshifted and popAfter adds the offset.
                result.add(new WorldRewind.Change(ticks[i], BlockPos.m_122022_(positions[i]), new WorldRewind.BlockMemory(states.get(indices[i]), blockEntities.get(i))));
            }
            return result;
        } catch (IOException | RuntimeException error) {
            this.failed = true;
            LOGGER.error("Temporal journal read failed", error);
            // An empty list means the page's changes are gone once popAfter removes the page.
            return List.of();
        }
    }

    /**
     * Removes and returns the newest change whose tick is above cursor, or null when none remain
     * or a page load is still running, so callers poll it until it yields.
     */
    public WorldRewind.Change popAfter(long cursor) {
        // Reloads only when memory is empty, which keeps every change in memory newer than every
        // page.
        if (this.memory.isEmpty() && !this.pages.isEmpty() && lastTick() > cursor) {
            Page page = this.pages.getLast();
            if (page.reading == null) {
                // Chained on written so the read never starts before the write of the same file
                // ends.
                page.reading = page.written.thenApplyAsync(unused -> read(page), io);
            }
            if (!page.reading.isDone()) {
                return null;
            }
            List<WorldRewind.Change> records = page.reading.getNow(List.of());
            this.pages.removeLast();
            for (WorldRewind.Change record : records) {
                // Stored ticks become current ones by adding the page's offset.
                WorldRewind.Change shifted = new WorldRewind.Change(record.tick() + page.offset, record.position(), record.before());
                this.memory.addLast(shifted);
                this.bytes += size(shifted);
            }
            // The file is removed on the io thread after the write attempt; the records now live
            // in memory.
            delete(page);
        }
        // E.g. memory ticks 5, 8, 12 and cursor 8: returns 12, and the next call returns null
        // because 8 is not above 8.
        if (!this.memory.isEmpty() && this.memory.getLast().tick() > cursor) {
            WorldRewind.Change result = this.memory.removeLast();
            this.bytes -= size(result);
            return result;
        }
        return null;
    }

    /**
     * Drops whole pages whose newest shifted tick is below cutoff, keeping a page that straddles
     * it, then trims old changes from the front of memory.
     */
    public void prune(long cutoff) {
        while (!this.pages.isEmpty() && this.pages.getFirst().last + this.pages.getFirst().offset < cutoff) {
            delete(this.pages.removeFirst());
        }
        while (!this.memory.isEmpty() && this.memory.getFirst().tick() < cutoff) {
            this.bytes -= size(this.memory.removeFirst());
        }
    }

    /**
     * Pages take the delta through their offset; memory changes are rebuilt with shifted ticks.
     */
    public void rebase(long delta) {
        this.pages.forEach(page -> page.offset += delta);
        ArrayDeque<WorldRewind.Change> shifted = new ArrayDeque<>();
        this.memory.forEach(c -> shifted.add(new WorldRewind.Change(c.tick() + delta, c.position(), c.before())));
        this.memory.clear();
        this.memory.addAll(shifted);
    }

    private static void delete(Page page) {
        // Queued after the write attempt so the file is not removed while being written.
        page.written.thenRunAsync(() -> {
            try {
                Files.deleteIfExists(page.path);
            } catch (IOException error) {
                LOGGER.warn("Cannot delete temporal page {}", page.path);
            }
        }, io);
    }

    @Override
    public void close() {
        // Waits for each remaining page's write, then deletes its file on the calling thread.
        for (Page page : this.pages) {
            page.written.join();
            try {
                Files.deleteIfExists(page.path);
            } catch (IOException error) {
                LOGGER.warn("Cannot delete temporal page {}", page.path);
            }
        }
        this.pages.clear();
        this.memory.clear();
        this.bytes = 0L;
        if (this.directory != null) {
            Path ownedDirectory = this.directory;
            // Queued on the io thread; deleteIfExists fails on a non-empty directory, which is
            // only logged.
            io.execute(() -> {
                try {
                    Files.deleteIfExists(ownedDirectory);
                } catch (IOException error) {
                    LOGGER.warn("Temporal directory retained: {}", ownedDirectory);
                }
            });
        }
    }
}
