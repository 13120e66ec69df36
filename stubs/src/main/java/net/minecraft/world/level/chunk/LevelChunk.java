package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk. A 16x16 column view of its level's block map. */
public class LevelChunk extends ChunkAccess implements BlockGetter {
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

    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    public FluidState m_6425_(BlockPos pos) {
        return level.m_6425_(pos);
    }

    /** Writes the block: the old block's onRemove runs and the block entity follows the new state. Returns the replaced state, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        pos = pos.m_7949_();
        BlockState old = level.m_8055_(pos);
        if (old == state) return null;
        if (state.m_60795_()) level.blocks.remove(pos.m_121878_());
        else level.blocks.put(pos.m_121878_(), state);
        if (!level.f_46443_) old.m_60734_().m_6810_(old, level, pos, state, moving);
        else if (!old.m_60713_(state.m_60734_())) level.blockEntities.remove(pos);
        if (state.m_60734_() instanceof BaseEntityBlock block) {
            BlockEntity be = level.blockEntities.get(pos);
            if (be == null) {
                be = block.m_142194_(pos, state);
                be.f_58857_ = level;
                level.blockEntities.put(pos, be);
            }
            be.blockState = state;
        }
        // Unlike Minecraft, this stub never calls the new state's onPlace and updates no
        // heightmap, light or unsaved flag before returning.
        return old;
    }

    public BlockEntity m_5685_(BlockPos pos, EntityCreationType type) {
        return level.m_7702_(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        // A fresh map, filtered from the level's block entities, is built on each call in this
        // stub, so changes to it do not reach the level, unlike Minecraft's live per-chunk map.
        Map<BlockPos, BlockEntity> inside = new LinkedHashMap<>();
        level.blockEntities.forEach((pos, be) -> {
            if (pos.m_123341_() >> 4 == x && pos.m_123343_() >> 4 == z) inside.put(pos, be);
        });
        return inside;
    }

    /** Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk.EntityCreationType. */
    public enum EntityCreationType { CHECK }
}
