/*
 * Builds a repair index for one home from the home's recorded cells, and queues damaged positions
 * for priority repair. prepare fills plan and entries from the cells map, keyed by the same packed
 * long the cells map uses. damage adds positions to a queue; pollDamage hands them out oldest
 * first and pendingDamage reports how many are waiting. plan and entries stay empty until prepare
 * has run once.
 */
package com.soldemex.ironmanmark85.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class HomeRepairIndex {
    record Entry(HomeSavedData.Cell cell, BlockState state) {}

    /**
     * -1 never equals a map size, so the first prepare call always rebuilds.
     */
    private int sourceSize = -1;
    final List<Entry> plan = new ArrayList<>();
    final Map<Long, Entry> entries = new HashMap<>();
    /**
     * Insertion-ordered set: a position damaged twice is queued once and keeps its first place in
     * line.
     */
    private final LinkedHashSet<Long> urgent = new LinkedHashSet<>();

    void prepare(HomeSavedData.Home home, HolderGetter<Block> registry) {
        // The index is rebuilt only when the number of recorded cells changes.
        if (sourceSize == home.cells.size()) return;
        plan.clear();
        entries.clear();
        for (HomeSavedData.Cell cell : home.cells.values()) {
            BlockState state = NbtUtils.m_247651_(registry, cell.placed());
            if (state.m_60795_()) continue;
            Entry entry = new Entry(cell, state);
            // Blocks with block entities are kept out of the regular repair plan.
            if (!state.m_155947_()) plan.add(entry);
            entries.put(cell.pos().m_121878_(), entry);
        }
        sourceSize = home.cells.size();
        // Queued positions whose key is no longer in the cells map are dropped here, so they are
        // not polled later.
        urgent.retainAll(home.cells.keySet());
    }

    void damage(HomeSavedData.Home home, BlockPos pos) {
        HomeSavedData.Cell cell = home.cells.get(pos.m_121878_());
        // Only positions that have a recorded cell are queued, and cells whose placed block Name
        // is minecraft:air are not.
        if (cell != null && !cell.placed().m_128461_("Name").equals("minecraft:air")) urgent.add(pos.m_121878_());
    }

    Long pollDamage() {
        Iterator<Long> iterator = urgent.iterator();
        if (!iterator.hasNext()) return null;
        // The iterator hands out the oldest queued key; an empty queue returns null rather than a
        // number.
        long pos = iterator.next();
        iterator.remove();
        return pos;
    }

    int pendingDamage() {
        return urgent.size();
    }
}
