package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for the host class net.minecraft.world.level.block.state.BlockState. */
public class BlockState {
    public final Block owner;
    public final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_60795_() {
        return owner == Blocks.f_50016_;
    }

    public boolean m_155947_() {
        return owner instanceof BaseEntityBlock;
    }

    public FluidState m_60819_() {
        return owner.getFluidState(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.destroyTime;
    }

    /**
     * In this stub a state is solid when it is not air and holds no fluid, so any state with fluid
     * counts as not solid; Minecraft reads a flag worked out from the block's properties and
     * shape.
     */
    public boolean m_280296_() {
        return !m_60795_() && m_60819_().m_76178_();
    }

    public boolean m_280555_() {
        return m_280296_();
    }

    /** Forge's hook for blocks immune to some mobs; the stand-in has no such block. */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
        return true;
    }

    /**
     * The level, position and face are ignored in this stub, so every face of a solid state counts
     * as sturdy, while Minecraft checks that face of the block's shape.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return m_280296_();
    }

    /** Plain survival rule: something non-air must be below. */
    public boolean m_60710_(BlockGetter level, BlockPos pos) {
        return !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.name + " as it does not exist in " + owner);
        return value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.name + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return owner.f_49792_.state(next);
    }

    public <T extends Comparable<T>> BlockState m_61122_(Property<T> property) {
        List<T> all = property.values;
        return m_61124_(property, all.get((all.indexOf(m_61143_(property)) + 1) % all.size()));
    }

    /** Forge's explosion hook: the block is removed. */
    public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
