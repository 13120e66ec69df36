/*
 * Bends a humanoid model into the Iron Spider deployment pose by blending part rotations toward
 * fixed targets. The strength comes from the mode and suit progress, or is fixed when the suit is
 * transformed with a web attached. For player models, paired parts are then matched to their base
 * parts so they follow the new pose.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class Mark85SuitPoseHelper {
    private Mark85SuitPoseHelper() {}

    static void applyDeploymentPose(HumanoidModel<?> model, ItemStack stack, float partialTick) {
        if (!Mark85Data.isIronSpider(stack)) return;
        int mode = Mark85Data.mode(stack);
        boolean ironSpiderWebReady = Mark85Data.transformed(stack)
                && (Mark85Data.webAttached(stack, false) || Mark85Data.webAttached(stack, true));
        // Modes 1 and 2 animate; otherwise only a transformed suit with either web attached gets a
        // pose.
        if (mode != 1 && mode != 2 && !ironSpiderWebReady) return;
        float amount;
        if (mode == 1 || mode == 2) {
            float phase = mode == 1 ? Mark85Data.suitProgress(stack, partialTick)
                    : 1.0F - Mark85Data.suitProgress(stack, partialTick);
            // sin(phase*pi) peaks mid-animation: progress 0.5 gives 1.0, and progress 0 or 1 gives
            // 0; since sin((1-p)pi) equals sin(p*pi), mode 2 reaches the same strength as mode 1
            // at equal progress.
            amount = Mth.m_14036_((float) Math.sin(phase * Math.PI), 0.0F, 1.0F);
        } else {
            amount = 0.62F;
        }
        // Leaves the model's existing rotations untouched when the blend would barely move them.
        if (amount <= 0.001F) return;

        blend(model.f_102810_, 0.48F, 0.0F, 0.0F, amount);
        blend(model.f_102808_, -0.18F, 0.0F, 0.0F, amount);
        // Uses the rotations just written to f_102808_, so this line must stay after the previous
        // one.
        blend(model.f_102809_, model.f_102808_.f_104203_, model.f_102808_.f_104204_, model.f_102808_.f_104205_, amount);
        blend(model.f_102812_, -1.42F, -0.34F, -0.52F, amount);
        blend(model.f_102811_, -0.38F, 0.24F, 0.46F, amount);
        blend(model.f_102814_, -1.12F, -0.34F, -0.18F, amount);
        blend(model.f_102813_, 0.54F, 0.28F, 0.16F, amount);

        if (model instanceof PlayerModel<?> playerModel) {
            copyPlayerClothes(playerModel);
        }
    }

    static void copyPlayerClothes(PlayerModel<?> model) {
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_102809_.m_104315_(model.f_102808_);
    }

    private static void blend(ModelPart part, float xRot, float yRot, float zRot, float amount) {
        part.f_104203_ = Mth.m_14179_(amount, part.f_104203_, xRot);
        part.f_104204_ = Mth.m_14179_(amount, part.f_104204_, yRot);
        part.f_104205_ = Mth.m_14179_(amount, part.f_104205_, zRot);
    }
}
