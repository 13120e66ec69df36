package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the host class net.minecraft.nbt.StringTag. */
public record StringTag(String data) implements Tag {
    public byte getId() { return TAG_STRING; }

    public Tag m_6426_() { return this; }

    public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    /**
     * Quotes without escaping, unlike the library, which escapes.
     */
    public String toString() { return '"' + data + '"'; }
}
