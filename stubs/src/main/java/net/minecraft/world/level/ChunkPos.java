package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Stand-in for the host class net.minecraft.world.level.ChunkPos. */
public class ChunkPos {
    public final int f_45578_, f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public long m_45588_() { return (long) f_45578_ & 0xFFFFFFFFL | ((long) f_45579_ & 0xFFFFFFFFL) << 32; }

    public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * This hash differs from the host's mixing of x and z.
     */
    public int hashCode() { return Long.hashCode(m_45588_()); }

    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
