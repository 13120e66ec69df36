package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk. A 16x16 column view of its level's block map. */
public class LevelChunk extends ChunkAccess {
    public final Level level;
    public final int x, z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level m_62953_() {
        return level;
    }

    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    /** Returns the replaced state, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = level.m_8055_(pos);
        return level.m_7731_(pos, state, moving ? 67 : 3) ? old : null;
    }

    public BlockEntity m_5685_(BlockPos pos, EntityCreationType type) {
        return level.m_7702_(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> inside = new LinkedHashMap<>();
        level.blockEntities.forEach((pos, be) -> {
            if (pos.m_123341_() >> 4 == x && pos.m_123343_() >> 4 == z) inside.put(pos, be);
        });
        return inside;
    }

    /** Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk.EntityCreationType. */
    public enum EntityCreationType { CHECK }
}
