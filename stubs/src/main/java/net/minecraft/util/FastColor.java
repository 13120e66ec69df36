package net.minecraft.util;

/** Stand-in for the host class net.minecraft.util.FastColor. */
public class FastColor {
    /** Stand-in for the host class net.minecraft.util.FastColor.ABGR32. */
    public static class ABGR32 {
        public static int m_266503_(int c) { return c >>> 24; }

        public static int m_266247_(int c) { return c >> 16 & 255; }

        public static int m_266446_(int c) { return c >> 8 & 255; }

        public static int m_266313_(int c) { return c & 255; }

        public static int m_266248_(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }
    }
}
