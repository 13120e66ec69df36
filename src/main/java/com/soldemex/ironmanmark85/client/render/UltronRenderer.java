/*
 * Renders Ultron with the player model. It poses the limbs for flight and for casting, scales the
 * model by 1.05, or by 1.18 with vibranium, and picks a skin from UltronDamageTexture based on the
 * current health fraction.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.UltronEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class UltronRenderer extends MobRenderer<UltronEntity, PlayerModel<UltronEntity>> {
    public static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/ultron.png");

    public UltronRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<UltronEntity>(context.m_174023_(ModelLayers.f_171162_), false) {
            @Override
            public void m_6973_(UltronEntity entity, float swing, float amount, float age, float yaw, float pitch) {
                super.m_6973_(entity, swing, amount, age, yaw, pitch);
                // 飛行中は推進ポーズ
                if (entity.flying()) {
                    // The flight values are set first. A casting Ultron that is also flying keeps
                    // the flight values on every part except f_102811_, which is replaced by
                    // -1.35F below.
                    this.f_102814_.f_104203_ = 0.08F;
                    this.f_102813_.f_104203_ = 0.08F;
                    this.f_102812_.f_104203_ = -0.35F;
                    this.f_102811_.f_104203_ = -0.35F;
                }
                // 詠唱中は右腕を前に構える
                if (entity.casting()) this.f_102811_.f_104203_ = -1.35F;
                // 袖・ズボンの重ね層を腕脚に合わせる
                this.f_103376_.m_104315_(this.f_102814_);
                this.f_103377_.m_104315_(this.f_102813_);
                this.f_103374_.m_104315_(this.f_102812_);
                this.f_103375_.m_104315_(this.f_102811_);
            }
        }, 0.55F);
    }

    @Override
    protected void m_7546_(UltronEntity entity, PoseStack pose, float partial) {
        // With these values vibranium Ultron is drawn about 12% larger than the plain one (1.18
        // against 1.05).
        float scale = entity.vibranium() ? 1.18F : 1.05F;
        pose.m_85841_(scale, scale, scale);
    }

    @Override
    public ResourceLocation m_5478_(UltronEntity entity) {
        // Current health divided by max health. For example, 30 of 100 gives 0.3, which becomes
        // band round(5.6) = 6 in UltronDamageTexture.
        return UltronDamageTexture.get(SKIN, entity.m_21223_() / entity.m_21233_(), entity.vibranium());
    }
}
