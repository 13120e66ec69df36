package net.minecraft.client.renderer;

/** Stand-in for the host class net.minecraft.client.renderer.RenderBuffers. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
}
