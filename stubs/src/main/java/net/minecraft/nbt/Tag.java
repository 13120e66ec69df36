package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Stand-in for the host class net.minecraft.nbt.Tag. */
public interface Tag {
    int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag m_6426_();

    void write(DataOutput out) throws IOException;

    /**
     * Counts the bytes that write emits, whereas the library's size is an estimate of memory held
     * rather than the encoded length.
     */
    default int m_263179_() {
        DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.size();
    }

    static Tag read(int id, DataInput in) throws IOException {
        switch (id) {
            case TAG_BYTE: return NumericTag.of(id, in.readByte());
            case TAG_SHORT: return NumericTag.of(id, in.readShort());
            case TAG_INT: return NumericTag.of(id, in.readInt());
            case TAG_LONG: return NumericTag.of(id, in.readLong());
            case TAG_FLOAT: return NumericTag.of(id, in.readFloat());
            case TAG_DOUBLE: return NumericTag.of(id, in.readDouble());
            case TAG_STRING: return new StringTag(in.readUTF());
            case TAG_LIST: return ListTag.read(in);
            case TAG_COMPOUND: return CompoundTag.read(in);
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            // Byte arrays, type 7 in the library, are not read here and land in this exception.
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
