package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Stand-in for the host class net.minecraft.nbt.IntArrayTag. */
public record IntArrayTag(int[] data) implements Tag {
    public byte getId() { return TAG_INT_ARRAY; }

    public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Arrays.toString gives [I;1, 2] with spaces, unlike Minecraft's [I;1,2].
     */
    public String toString() { return "[I;" + Arrays.toString(data).substring(1); }
}
