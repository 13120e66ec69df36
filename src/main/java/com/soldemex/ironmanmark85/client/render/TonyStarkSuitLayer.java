/*
 * Draws the suit over the Tony Stark model by rendering the parent's own model a second time, with
 * a suit texture and only the parts whose plates are out. On each frame it reads the suit stack
 * and skips all work when the suit has barely started and no part is deployed. Otherwise it takes
 * a snapshot of the twelve part flags, sets them from each part's deployment state, renders once
 * and restores the flags. The texture comes from Mark85DamageTexture.textureFor with
 * SuitTextures.forStack(stack) as its base, so damage and suit type are resolved outside this
 * class.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.TonyStarkEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * T is bound to TonyStarkEntity so that getSuitStack can be called on the entity passed in.
 */
public final class TonyStarkSuitLayer<T extends TonyStarkEntity> extends RenderLayer<T, PlayerModel<T>> {
    private static final ResourceLocation SUIT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85", "textures/entity/mark_85_skin.png"
    );
    private static final ResourceLocation MARK42_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85", "textures/entity/mark_42_skin.png"
    );

    public TonyStarkSuitLayer(RenderLayerParent<T, PlayerModel<T>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getSuitStack();
        float progress = Mark85Data.suitProgress(stack, partialTick);
        // Returning before the capture leaves the model exactly as the parent left it. Progress
        // 0.005 with no part deployed draws nothing, while a deployed part forces drawing even at
        // progress 0.
        if (progress <= 0.01F && !Mark85Data.anyPartDeployed(stack)) return;
        // This is the same model instance the parent drew the skin with. Every flag changed below
        // is restored in finally before the parent continues.
        PlayerModel<T> model = this.m_117386_();
        Visibility old = Visibility.capture(model);
        try {
            applyVisibility(model, stack, progress);
            ResourceLocation texture = Mark85DamageTexture.textureFor(stack, progress,
                    SuitTextures.forStack(stack));
            VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(texture));
            model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        } finally {
            old.restore(model);
        }
    }

    private static void applyVisibility(PlayerModel<?> model, ItemStack stack, float progress) {
        // m_8009_(false) runs first, and then all twelve flags are assigned outright below. The
        // result therefore does not depend on the flags the parent renderer left behind.
        model.m_8009_(false);
        // The helmet plate needs both plate visibility and a closed helmet. f_102809_ simply
        // copies this result, so the two head flags always agree here.
        model.f_102808_.f_104207_ = plateVisible(stack, Mark85Part.HELMET, progress, 0.78F)
                && !Mark85Data.helmetOpen(stack);
        model.f_102809_.f_104207_ = model.f_102808_.f_104207_;
        model.f_102810_.f_104207_ = plateVisible(stack, Mark85Part.CHEST, progress, 0.06F);
        model.f_103378_.f_104207_ = plateVisible(stack, Mark85Part.CHEST, progress, 0.15F);
        model.f_102812_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_ARM, progress, 0.24F);
        model.f_103374_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_ARM, progress, 0.36F);
        model.f_102811_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_ARM, progress, 0.30F);
        model.f_103375_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_ARM, progress, 0.42F);
        model.f_102814_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_LEG, progress, 0.52F);
        model.f_103376_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_LEG, progress, 0.62F);
        model.f_102813_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_LEG, progress, 0.58F);
        model.f_103377_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_LEG, progress, 0.68F);
    }

    /**
     * A deployed part shows once its ratio passes 0.015. An undeployed part passes the same ratio
     * test only in mode 1 with progress of at least 0.01; in every other case the result is false.
     * For example, an undeployed part in mode 1 with progress 0.2 and ratio 0.3 gives true, while
     * the same values in mode 0 give false.
     */
    private static boolean plateVisible(ItemStack stack, Mark85Part part, float progress, float threshold) {
        if (Mark85Data.partDeployed(stack, part)) return Mark85Data.partRatio(stack, part) > 0.015F;
        if (Mark85Data.mode(stack) == 1 && progress >= 0.01F) return Mark85Data.partRatio(stack, part) > 0.015F;
        return false;
    }

    /**
     * Same snapshot shape as the record in TonyStarkRenderer. The component order must match
     * capture and restore.
     */
    private record Visibility(boolean head, boolean hat, boolean body, boolean jacket,
                              boolean leftArm, boolean leftSleeve, boolean rightArm, boolean rightSleeve,
                              boolean leftLeg, boolean leftPants, boolean rightLeg, boolean rightPants) {
        static Visibility capture(PlayerModel<?> model) {
            return new Visibility(
                    model.f_102808_.f_104207_,
                    model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_103378_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_103374_.f_104207_,
                    model.f_102811_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_103376_.f_104207_,
                    model.f_102813_.f_104207_,
                    model.f_103377_.f_104207_
            );
        }

        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_103378_.f_104207_ = jacket;
            model.f_102812_.f_104207_ = leftArm;
            model.f_103374_.f_104207_ = leftSleeve;
            model.f_102811_.f_104207_ = rightArm;
            model.f_103375_.f_104207_ = rightSleeve;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_103376_.f_104207_ = leftPants;
            model.f_102813_.f_104207_ = rightLeg;
            model.f_103377_.f_104207_ = rightPants;
        }
    }
}
