package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;

/** Stand-in for the host class net.minecraft.client.renderer.entity.LivingEntityRenderer: runs the render steps, which draw nothing. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    public M f_115290_;
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadow) {
        super(context);
        f_115290_ = model;
        f_114477_ = shadow;
    }

    @Override public M m_7200_() { return f_115290_; }
    public final boolean m_115326_(RenderLayer<T, M> layer) { return layers.add(layer); }
    public static int m_115338_(LivingEntity entity, float u) { return OverlayTexture.f_118083_; }
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {}
    protected float m_6930_(T entity, float partialTick) { return entity.f_19797_ + partialTick; }

    /** Pre event, scale, pose the model, draw it and its layers, Post event. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (Minecraft.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        // Unlike the game, no body rotation, flip or offset is applied before the model.
        m_7546_(entity, pose, partialTick);
        // Limb swing is fixed at zero and angles are not interpolated by partialTick, unlike the
        // game.
        float age = m_6930_(entity, partialTick), headYaw = entity.f_20885_ - entity.f_20883_, pitch = entity.m_146909_();
        f_115290_.m_6973_(entity, 0, 0, age, headYaw, pitch);
        f_115290_.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(m_5478_(entity))), light, m_115338_(entity, 0), 1, 1, 1, 1);
        for (RenderLayer<T, M> layer : layers) layer.m_6494_(pose, buffers, light, entity, 0, 0, partialTick, age, headYaw, pitch);
        pose.m_85849_();
        Minecraft.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
