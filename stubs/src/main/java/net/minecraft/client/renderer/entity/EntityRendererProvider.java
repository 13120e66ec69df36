package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.client.renderer.entity.EntityRendererProvider. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built with: the client's models, item and block renderers. */
    class Context {
        private final Minecraft minecraft = Minecraft.m_91087_();

        public ModelPart m_174023_(ModelLayerLocation layer) { return minecraft.m_167973_().m_171103_(layer); }
        public ItemRenderer m_174025_() { return minecraft.itemRenderer; }
        public BlockRenderDispatcher m_234597_() { return minecraft.m_91289_(); }
    }
}
