package net.minecraft.util;

/** Stand-in for the host class net.minecraft.util.Mth. */
public class Mth {
    /**
     * Exact Math here; Minecraft's sin, cos and atan2 use lookup tables, so results differ
     * slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return m_14008_(v, min, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return m_14139_(t, a, b); }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static float m_14091_(float a, float b) { return (a % b + b) % b; }

    public static float m_14177_(float deg) {
        float d = deg % 360f;
        return d >= 180f ? d - 360f : d < -180f ? d + 360f : d;
    }

    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static float m_14094_(float from, float to, float maxStep) { return from + m_14036_(m_14177_(to - from), -maxStep, maxStep); }

    public static int m_14169_(float hue, float saturation, float value) {
        // Java rounds each channel; Minecraft truncates, so its channels can be one lower.
        return java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }
}
