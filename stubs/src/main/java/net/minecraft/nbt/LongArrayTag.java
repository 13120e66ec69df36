package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Stand-in for the host class net.minecraft.nbt.LongArrayTag. */
public record LongArrayTag(long[] data) implements Tag {
    public byte getId() { return TAG_LONG_ARRAY; }

    public Tag m_6426_() { return new LongArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Gives [L;1, 2], unlike Minecraft's [L;1L,2L].
     */
    public String toString() { return "[L;" + Arrays.toString(data).substring(1); }
}
