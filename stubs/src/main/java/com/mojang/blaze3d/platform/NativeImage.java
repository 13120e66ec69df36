package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Stand-in for the host class com.mojang.blaze3d.platform.NativeImage: pixels packed as ABGR ints, as the host keeps them. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * The calloc flag is ignored; a Java array always starts zeroed.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width; this.height = height; pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) out.m_84988_(x, y, swap(image.getRGB(x, y)));
        return out;
    }

    /** ARGB and ABGR differ by swapping red and blue. */
    private static int swap(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF; }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }
    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }
    public void m_85054_(NativeImage from) { System.arraycopy(from.pixels, 0, pixels, 0, Math.min(pixels.length, from.pixels.length)); }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    public void m_85066_(Path path) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, swap(m_84985_(x, y)));
        ImageIO.write(image, "png", path.toFile());
    }

    /**
     * Frees nothing, since the pixels live in a Java array; the real class releases native memory
     * here.
     */
    @Override public void close() {}
}
