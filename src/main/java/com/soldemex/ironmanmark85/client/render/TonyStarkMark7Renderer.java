/*
 * Draws the entity with a player-shaped model, the texture from TonyStarkRenderer.tonyTexture()
 * and an added TonyStarkSuitLayer. Around the super m_7392_ call it snapshots twelve
 * part-visibility flags and lets TonyStarkRenderer.hideCoveredBody change them from the entity's
 * suit stack and partial ticks. It then writes the snapshot back in a finally block, so the hiding
 * never carries over to later uses of the same model, even when drawing throws.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.TonyStarkMark7Entity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TonyStarkMark7Renderer extends MobRenderer<TonyStarkMark7Entity, PlayerModel<TonyStarkMark7Entity>> {
    public TonyStarkMark7Renderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.50F);
        // The layer is added once per renderer and gets this renderer, so it works on the same
        // model.
        m_115326_(new TonyStarkSuitLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(TonyStarkMark7Entity entity) {
        // Shares its texture source with TonyStarkRenderer rather than holding its own.
        return TonyStarkRenderer.tonyTexture();
    }

    @Override
    public void m_7392_(TonyStarkMark7Entity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Must run before hideCoveredBody changes the flags, or the restore would write back the
        // hidden state.
        Visibility old = Visibility.capture(f_115290_);
        try {
            TonyStarkRenderer.hideCoveredBody(f_115290_, entity.getSuitStack(), partialTicks);
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        } finally {
            // Runs even if hideCoveredBody or the super call throws, so the model is never left
            // with parts hidden.
            old.restore(f_115290_);
        }
    }

    /**
     * Components are filled by position in capture, so their order must match the order of the
     * reads there.
     */
    private record Visibility(
            boolean head,
            boolean hat,
            boolean body,
            boolean jacket,
            boolean leftArm,
            boolean leftSleeve,
            boolean rightArm,
            boolean rightSleeve,
            boolean leftLeg,
            boolean leftPants,
            boolean rightLeg,
            boolean rightPants
    ) {
        static Visibility capture(PlayerModel<?> model) {
            return new Visibility(model.f_102808_.f_104207_, model.f_102809_.f_104207_, model.f_102810_.f_104207_,
                    model.f_103378_.f_104207_, model.f_102812_.f_104207_, model.f_103374_.f_104207_,
                    model.f_102811_.f_104207_, model.f_103375_.f_104207_, model.f_102814_.f_104207_,
                    model.f_103376_.f_104207_, model.f_102813_.f_104207_, model.f_103377_.f_104207_);
        }

        /**
         * Writes each component back to the same model field that capture read it from.
         */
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
