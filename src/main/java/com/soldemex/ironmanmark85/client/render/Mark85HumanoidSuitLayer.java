/*
 * Draws the suit as an extra render layer on the parent renderer's own humanoid model. Each render
 * call first saves the visibility and transform of the seven main parts. It then shows only the
 * parts whose suit pieces are deployed, applies the deployment pose, and draws the model with a
 * texture chosen per stack. When a Mark 7 stack has its helmet deployed, a separate helmet is also
 * drawn on the head part. The saved state is written back in a finally block, so the shared model
 * leaves the call as it entered it.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class Mark85HumanoidSuitLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation SUIT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85",
            "textures/entity/mark_85_skin.png");
    private static final ResourceLocation MARK42_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85",
            "textures/entity/mark_42_skin.png");
    private static final ResourceLocation MARK2_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85",
            "textures/entity/mark_2_skin.png");

    public Mark85HumanoidSuitLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Returns before the model is touched when either entity check holds, so nothing is saved
        // or changed.
        if (entity.m_20145_() || entity.m_5833_()) {
            return;
        }

        ItemStack stack = Mark85Data.equipped(entity);
        // Nothing is drawn for an empty stack or when no suit part is deployed, so flags such as
        // flight or mode alone never reach this layer.
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)) {
            return;
        }

        // The model belongs to the parent renderer and is reused by its other layers and later
        // entities, so every change below must be undone; the capture therefore runs before any
        // change.
        M model = m_117386_();
        Visibility old = Visibility.capture(model);
        // The finally block restores visibility and pose even when drawing throws, so a failed
        // frame cannot leave parts hidden or bent.
        try {
            applyVisibility(model, stack);
            Mark85SuitPoseHelper.applyDeploymentPose(model, stack, partialTick);
            ResourceLocation baseTexture = Mark85Data.isMark2(stack) ? MARK2_TEXTURE
                    : Mark85Data.isMark7(stack) ? MARK42_TEXTURE : SUIT_TEXTURE;
            // The texture actually bound comes from the damage texture helper, given the stack, a
            // factor of 1.0 and the texture SuitTextures picks for this stack.
            ResourceLocation texture = Mark85DamageTexture.textureFor(
                    stack, 1.0F, SuitTextures.forStack(stack));
            VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(texture));
            // Unlike applyVisibility, this test ignores helmetOpen, so a Mark 7 with an open but
            // deployed helmet still takes the separate-helmet path.
            boolean mechanical = Mark85Data.isMark7(stack)
                    && Mark85Data.partDeployed(stack, Mark85Part.HELMET);
            if (mechanical) {
                // Head and hat are forced off after applyVisibility, so the model pass draws no
                // plain head; the helmet is then drawn with the same consumer and light and
                // receives the head part after the pose helper has already moved it.
                model.f_102808_.f_104207_ = false;
                model.f_102809_.f_104207_ = false;
            }
            // Draws every part still visible with all four color and alpha factors at 1.0 and the
            // fixed overlay constant.
            model.m_7695_(
                    poseStack,
                    consumer,
                    packedLight,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F);
            if (mechanical) {
                Mark42Helmet.render(poseStack, consumer, model.f_102808_, stack, partialTick,
                        packedLight);
            }
        } finally {
            old.restore(model);
        }
    }

    /**
     * Clears all parts first, then turns each one back on only if its suit piece is deployed. Head
     * and hat also need a closed helmet. The body shows for either the chest or the arc reactor,
     * so a stack with only ARC_REACTOR deployed draws the torso and no limbs.
     */
    private static void applyVisibility(HumanoidModel<?> model, ItemStack stack) {
        model.m_8009_(false);
        model.f_102808_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                && !Mark85Data.helmetOpen(stack);
        model.f_102809_.f_104207_ = model.f_102808_.f_104207_;
        model.f_102810_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.CHEST)
                || Mark85Data.partDeployed(stack, Mark85Part.ARC_REACTOR);
        model.f_102812_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.LEFT_ARM);
        model.f_102811_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_ARM);
        model.f_102814_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG);
        model.f_102813_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG);
    }

    /**
     * Snapshot of the visible flag and transform for head, hat, body, both arms and both legs;
     * restore writes each value back to the same part it was read from.
     */
    private record Visibility(boolean head, boolean hat, boolean body, boolean leftArm, boolean rightArm,
            boolean leftLeg, boolean rightLeg, PartTransform headPose, PartTransform hatPose,
            PartTransform bodyPose,
            PartTransform leftArmPose, PartTransform rightArmPose, PartTransform leftLegPose,
            PartTransform rightLegPose) {
        static Visibility capture(HumanoidModel<?> model) {
            return new Visibility(model.f_102808_.f_104207_, model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_102812_.f_104207_, model.f_102811_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_102813_.f_104207_, PartTransform.capture(model.f_102808_),
                    PartTransform.capture(model.f_102809_),
                    PartTransform.capture(model.f_102810_), PartTransform.capture(model.f_102812_),
                    PartTransform.capture(model.f_102811_),
                    PartTransform.capture(model.f_102814_),
                    PartTransform.capture(model.f_102813_));
        }

        void restore(HumanoidModel<?> model) {
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_102812_.f_104207_ = leftArm;
            model.f_102811_.f_104207_ = rightArm;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_102813_.f_104207_ = rightLeg;
            headPose.restore(model.f_102808_);
            hatPose.restore(model.f_102809_);
            bodyPose.restore(model.f_102810_);
            leftArmPose.restore(model.f_102812_);
            rightArmPose.restore(model.f_102811_);
            leftLegPose.restore(model.f_102814_);
            rightLegPose.restore(model.f_102813_);
        }
    }

    /**
     * Position and rotation of one model part; capture and restore copy the same six fields in the
     * same pairing.
     */
    private record PartTransform(
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot) {
        static PartTransform capture(ModelPart part) {
            return new PartTransform(
                    part.f_104200_,
                    part.f_104201_,
                    part.f_104202_,
                    part.f_104203_,
                    part.f_104204_,
                    part.f_104205_);
        }

        void restore(ModelPart part) {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
        }
    }
}
