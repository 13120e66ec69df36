package net.minecraft.nbt;

/** Stand-in for the host class net.minecraft.nbt.DoubleTag. */
public class DoubleTag extends NumericTag {
    DoubleTag(double value) { super(TAG_DOUBLE, value); }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
}
