package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the host class net.minecraft.nbt.NumericTag. */
public class NumericTag implements Tag {
    public final byte id;
    public final Number data;

    protected NumericTag(int id, Number data) {
        this.id = (byte) id;
        this.data = data;
    }

    /**
     * One class serves byte, short, int, long and float tags, and only doubles get their own
     * class, whereas the library has a subclass for each type.
     */
    public static NumericTag of(int id, Number data) {
        return id == TAG_DOUBLE ? new DoubleTag(data.doubleValue()) : new NumericTag(id, data);
    }

    public byte getId() { return id; }

    public Tag m_6426_() { return this; }

    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(data.byteValue());
            case TAG_SHORT -> out.writeShort(data.shortValue());
            case TAG_INT -> out.writeInt(data.intValue());
            case TAG_LONG -> out.writeLong(data.longValue());
            case TAG_FLOAT -> out.writeFloat(data.floatValue());
            default -> out.writeDouble(data.doubleValue());
        }
    }

    public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.data.equals(data); }

    public int hashCode() { return data.hashCode(); }

    public String toString() {
        return data + switch (id) {
            case TAG_BYTE -> "b";
            case TAG_SHORT -> "s";
            case TAG_LONG -> "L";
            case TAG_FLOAT -> "f";
            case TAG_DOUBLE -> "d";
            default -> "";
        };
    }
}
