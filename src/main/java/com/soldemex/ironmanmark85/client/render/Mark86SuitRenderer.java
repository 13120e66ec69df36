/*
 * Draws the suit entity with a player-shaped model and one fixed skin texture, showing only the
 * model parts whose suit pieces the entity holds. On each call to m_7392_, part visibility is
 * recomputed from the entity's parts and f_114477_ is set from its broken state, and only then is
 * the super method called. Separately, m_7546_ scales the pose stack by the entity's adaptation
 * level.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class Mark86SuitRenderer extends MobRenderer<Mark86SuitEntity, PlayerModel<Mark86SuitEntity>> {
    /**
     * Returned by m_5478_ for every entity, whatever its parts or state.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85",
            "textures/entity/mark_85_skin.png"
    );

    public Mark86SuitRenderer(EntityRendererProvider.Context context) {
        // The 0.44F here is the same value m_7392_ writes to f_114477_ when the entity is not
        // broken.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.44F);
    }

    @Override
    public ResourceLocation m_5478_(Mark86SuitEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(Mark86SuitEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The model is built once in the constructor and reused on every call, so each flag must
        // be set again here rather than kept from the previous entity.
        applyVisibility(entity);
        f_114477_ = entity.isBroken() ? 0.22F : 0.44F;
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected void m_7546_(Mark86SuitEntity entity, PoseStack poseStack, float partialTickTime) {
        // Below 100 the scale grows linearly, for example level 40 gives 1.0 + 40 × 0.00035 =
        // 1.014; at 100 or above it is fixed at 1.03.
        float adaptationPulse = entity.getAdaptationLevel() >= 100 ? 1.03F : 1.0F + (entity.getAdaptationLevel() * 0.00035F);
        poseStack.m_85841_(adaptationPulse, adaptationPulse, adaptationPulse);
    }

    private void applyVisibility(Mark86SuitEntity entity) {
        f_115290_.m_8009_(false);
        // Each pair of lines sets one flag from a part check and copies it to a second part, so
        // both stay in step; CHEST or ARC_REACTOR alone is enough to show the body pair.
        f_115290_.f_102808_.f_104207_ = entity.hasPart(Mark85Part.HELMET);
        f_115290_.f_102809_.f_104207_ = f_115290_.f_102808_.f_104207_;
        f_115290_.f_102810_.f_104207_ = entity.hasPart(Mark85Part.CHEST) || entity.hasPart(Mark85Part.ARC_REACTOR);
        f_115290_.f_103378_.f_104207_ = f_115290_.f_102810_.f_104207_;
        f_115290_.f_102812_.f_104207_ = entity.hasPart(Mark85Part.LEFT_ARM);
        f_115290_.f_103374_.f_104207_ = f_115290_.f_102812_.f_104207_;
        f_115290_.f_102811_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_ARM);
        f_115290_.f_103375_.f_104207_ = f_115290_.f_102811_.f_104207_;
        f_115290_.f_102814_.f_104207_ = entity.hasPart(Mark85Part.LEFT_LEG);
        f_115290_.f_103376_.f_104207_ = f_115290_.f_102814_.f_104207_;
        f_115290_.f_102813_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_LEG);
        f_115290_.f_103377_.f_104207_ = f_115290_.f_102813_.f_104207_;
    }
}
