/*
 * Renders the Tony Stark entity as a player model with its own skin, hides the body parts that a
 * fully deployed suit covers, and adds TonyStarkSuitLayer to draw the armour plates. On each frame
 * m_7392_ takes a snapshot of the twelve part flags, clears the covered ones with hideCoveredBody,
 * and lets the superclass draw the skin and layers. It then restores the snapshot in a finally
 * block. The layer takes its own snapshot inside that call, so plate drawing starts from the
 * already-hidden flags and the two restores unwind in order. The thresholds for each part match
 * the ones the layer uses.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.TonyStarkEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TonyStarkRenderer extends MobRenderer<TonyStarkEntity, PlayerModel<TonyStarkEntity>> {
    private static final ResourceLocation TONY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ironmanmark85", "textures/entity/tony_stark.png"
    );

    public TonyStarkRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        this.m_115326_(new TonyStarkSuitLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(TonyStarkEntity entity) {
        return TONY_TEXTURE;
    }

    /**
     * Gives other classes in this package the skin location without widening the field's
     * visibility.
     */
    static ResourceLocation tonyTexture() {
        return TONY_TEXTURE;
    }

    @Override
    public void m_7392_(TonyStarkEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The model belongs to this renderer and is reused for every entity it draws. Flags hidden
        // for one suit therefore have to be put back before the next entity, and the finally block
        // does this even if drawing throws.
        Visibility old = Visibility.capture(this.f_115290_);
        try {
            hideCoveredBody(this.f_115290_, entity.getSuitStack(), partialTicks);
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        } finally {
            old.restore(this.f_115290_);
        }
    }

    /**
     * Each flag is combined with &=, so this method can only switch a part off: a part that is
     * already hidden stays hidden, and none is switched back on. If no part is deployed, the mode
     * is 0 and the suit is not transformed, it returns and leaves the flags untouched.
     */
    static void hideCoveredBody(PlayerModel<?> model, ItemStack stack, float partialTicks) {
        float progress = Mark85Data.suitProgress(stack, partialTicks);
        boolean active = Mark85Data.anyPartDeployed(stack)
                || Mark85Data.mode(stack) != 0
                || Mark85Data.transformed(stack);
        if (!active) return;
        // Head and hat are hidden only while the helmet is shut and not broken. An open or broken
        // helmet keeps the face drawn even at full coverage.
        boolean helmetClosed = !Mark85Data.helmetOpen(stack)
                && !Mark85Data.isPartBroken(stack, Mark85Part.HELMET);
        model.f_102808_.f_104207_ &= !helmetClosed || !covers(stack, Mark85Part.HELMET, progress, 0.78F);
        model.f_102809_.f_104207_ &= !helmetClosed || !covers(stack, Mark85Part.HELMET, progress, 0.88F);
        model.f_102810_.f_104207_ &= !covers(stack, Mark85Part.CHEST, progress, 0.06F);
        model.f_103378_.f_104207_ &= !covers(stack, Mark85Part.CHEST, progress, 0.15F);
        model.f_102812_.f_104207_ &= !covers(stack, Mark85Part.LEFT_ARM, progress, 0.24F);
        model.f_103374_.f_104207_ &= !covers(stack, Mark85Part.LEFT_ARM, progress, 0.36F);
        model.f_102811_.f_104207_ &= !covers(stack, Mark85Part.RIGHT_ARM, progress, 0.30F);
        model.f_103375_.f_104207_ &= !covers(stack, Mark85Part.RIGHT_ARM, progress, 0.42F);
        model.f_102814_.f_104207_ &= !covers(stack, Mark85Part.LEFT_LEG, progress, 0.52F);
        model.f_103376_.f_104207_ &= !covers(stack, Mark85Part.LEFT_LEG, progress, 0.62F);
        model.f_102813_.f_104207_ &= !covers(stack, Mark85Part.RIGHT_LEG, progress, 0.58F);
        model.f_103377_.f_104207_ &= !covers(stack, Mark85Part.RIGHT_LEG, progress, 0.68F);
    }

    private static boolean covers(ItemStack stack, Mark85Part part, float progress, float threshold) {
        // A part counts as covering only when both its ratio and the overall progress have reached
        // 0.999. The layer, by contrast, draws a plate once its ratio passes 0.015, so the skin
        // stays visible under plates that are still forming. For example, ratio 0.5 with progress
        // 1.0 returns false.
        if (Mark85Data.partRatio(stack, part) < 0.999F || progress < 0.999F) return false;
        return Mark85Data.partDeployed(stack, part)
                || Mark85Data.transformed(stack)
                || Mark85Data.mode(stack) == 1 && progress >= threshold;
    }

    /**
     * The component order must match the argument order in capture and the assignments in restore.
     * Adding a part means changing all three.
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
