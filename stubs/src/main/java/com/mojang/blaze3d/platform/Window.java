package com.mojang.blaze3d.platform;

/** Stand-in for the host class com.mojang.blaze3d.platform.Window: a window size and GUI scale, no real window. */
public class Window {
    private int width = 854, height = 480;
    private double guiScale = 2;

    public long m_85439_() { return 0L; }
    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public double m_85449_() { return guiScale; }
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    public void m_166447_(int width, int height) { this.width = width; this.height = height; }

    /** Picks the chosen scale, or for 0 the largest that keeps at least 320 x 240 GUI pixels. */
    public void applyGuiScale(int chosen) {
        int scale = 1;
        while (scale != chosen && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }
}
