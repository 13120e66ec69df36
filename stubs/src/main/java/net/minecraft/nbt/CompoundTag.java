package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stand-in for the host class net.minecraft.nbt.CompoundTag. */
public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap keeps keys in insertion order for iteration, write and toString; Minecraft's
     * compound uses a HashMap, so its order there follows hashing, not insertion.
     */
    public final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }

    private void num(String key, int id, Number value) { tags.put(key, NumericTag.of(id, value)); }

    public void m_128344_(String key, byte value) { num(key, TAG_BYTE, value); }

    public void m_128376_(String key, short value) { num(key, TAG_SHORT, value); }

    public void m_128405_(String key, int value) { num(key, TAG_INT, value); }

    public void m_128356_(String key, long value) { num(key, TAG_LONG, value); }

    public void m_128350_(String key, float value) { num(key, TAG_FLOAT, value); }

    public void m_128347_(String key, double value) { num(key, TAG_DOUBLE, value); }

    public void m_128379_(String key, boolean value) { m_128344_(key, (byte) (value ? 1 : 0)); }

    public void m_128359_(String key, String value) { tags.put(key, new StringTag(value)); }

    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number num(String key) { return tags.get(key) instanceof NumericTag t ? t.data : 0; }

    public int m_128451_(String key) { return num(key).intValue(); }

    public long m_128454_(String key) { return num(key).longValue(); }

    public float m_128457_(String key) { return num(key).floatValue(); }

    public double m_128459_(String key) { return num(key).doubleValue(); }

    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag t ? t.data() : ""; }

    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag t ? t.data() : new int[0]; }

    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag t ? t.data() : new long[0]; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag t && (t.isEmpty() || t.type == type) ? t : new ListTag();
    }

    public boolean m_128403_(String key) { return m_128465_(key).length == 4; }

    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        return t != null && (t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    public CompoundTag m_128391_(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(k, v.m_6426_());
        });
        return this;
    }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    /**
     * Reads with no nesting depth or byte count limit, while Minecraft's reader caps depth and
     * counts bytes as it goes.
     */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte id; (id = in.readByte()) != TAG_END; ) tag.tags.put(in.readUTF(), Tag.read(id, in));
        return tag;
    }

    public boolean equals(Object o) { return o instanceof CompoundTag t && t.tags.equals(tags); }

    public int hashCode() { return tags.hashCode(); }

    /**
     * Every '=' in the map text becomes ':', including any inside keys or values, so this text
     * need not match Minecraft's SNBT output.
     */
    public String toString() { return tags.toString().replace('=', ':'); }
}
