package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Stand-in for the host class net.minecraft.client.renderer.MultiBufferSource. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Hands out one buffer that keeps nothing, so ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder = new BufferBuilder();

        @Override public VertexConsumer m_6299_(RenderType type) { return builder; }
        public void m_109911_() {}
        public void m_109912_(RenderType type) {}
    }
}
