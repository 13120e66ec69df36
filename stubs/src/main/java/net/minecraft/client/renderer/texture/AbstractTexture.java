package net.minecraft.client.renderer.texture;

/** Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture: no GL texture behind it. */
public class AbstractTexture implements AutoCloseable {
    /**
     * Always 0; the real method allocates a GL texture id.
     */
    public int m_117963_() { return 0; }
    @Override public void close() {}
}
