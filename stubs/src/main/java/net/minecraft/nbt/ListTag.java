package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host class net.minecraft.nbt.ListTag. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    public byte type;

    public byte getId() { return TAG_LIST; }

    public Tag get(int i) { return list.get(i); }

    public int size() { return list.size(); }

    public Tag set(int i, Tag tag) {
        // Takes the new tag's type with no check, while Minecraft throws when it differs from the
        // list's type.
        type = tag.getId();
        return list.set(i, tag);
    }

    public void add(int i, Tag tag) {
        if (!list.isEmpty() && tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
        list.add(i, tag);
    }

    public Tag remove(int i) { return list.remove(i); }

    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag t ? t : new CompoundTag(); }

    public double m_128772_(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag t ? t.data.doubleValue() : 0; }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    /**
     * No depth or size limit, unlike Minecraft's reader.
     */
    public static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        byte id = in.readByte();
        for (int i = in.readInt(); i > 0; i--) tag.add(Tag.read(id, in));
        return tag;
    }
}
