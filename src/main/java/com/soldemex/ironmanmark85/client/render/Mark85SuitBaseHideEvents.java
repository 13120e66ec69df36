/*
 * Hides the parts of the wearer's own player model that the suit covers, around each player render
 * on the client. The Pre handler saves the visibility and transform of the twelve base and
 * outer-layer parts into a static map keyed by entity id. It then hides covered parts, hides
 * everything in powered flight, and applies the deployment pose. The Post handler takes the saved
 * state back out and restores it, so Pre and Post must pair up per id for the shared player model
 * to end each render unchanged.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85SuitBaseHideEvents {
    /**
     * Holds at most one saved state per entity id between a Pre and its Post; an entry is added
     * only at the end of a Pre that did not return early.
     */
    private static final Map<Integer, Visibility> HIDDEN = new HashMap<>();

    private Mark85SuitBaseHideEvents() {
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Entities that are not client-side players are ignored, and since no entry is stored, the
        // matching Post finds nothing to restore.
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        // A stack counts as active when any part is deployed, it is transformed, or its mode is
        // non-zero; an empty stack or one with none of these leaves the model untouched.
        if (stack.m_41619_()
                || (!Mark85Data.anyPartDeployed(stack)
                        && !Mark85Data.transformed(stack)
                        && Mark85Data.mode(stack) == 0)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // If an earlier Pre left an entry without a Post removing it, the model still carries
        // those hidden parts and poses, so they are put back first; otherwise the new capture
        // would save the altered state as the original.
        Visibility pending = HIDDEN.remove(player.m_19879_());
        if (pending != null) {
            pending.restore(model);
        }
        Visibility old = Visibility.capture(model);
        // Progress and the partial tick feed every skin-covered test, so parts disappear as the
        // suit animates over them rather than all at once.
        float progress = Mark85Data.suitProgress(stack, event.getPartialTick());
        hideCoveredParts(model, stack, progress, event.getPartialTick());
        // Powered flight hides every part regardless of coverage, except for Iron Spider stacks or
        // when the arc reactor is offline.
        if (!Mark85Data.isIronSpider(stack)
                && Mark85Data.flightMode(stack)
                && !Mark85Data.arcOffline(stack)) {
            model.m_8009_(false);
        }
        Mark85SuitPoseHelper.applyDeploymentPose(model, stack, event.getPartialTick());
        // Stored only after all changes, but the saved value is the state captured before them.
        HIDDEN.put(player.m_19879_(), old);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // Removing the entry means each saved state is restored once; null means Pre skipped this
        // player, so there is nothing to undo.
        Visibility old = HIDDEN.remove(event.getEntity().m_19879_());
        if (old != null) {
            old.restore(event.getRenderer().m_7200_());
        }
    }

    /**
     * Each assignment uses &=, so this can only hide parts and never reveals one already hidden by
     * the caller or the renderer. Every outer layer follows its base part: if LEFT_ARM is
     * skin-covered at the given progress, both the left arm and the left sleeve turn off, and if
     * it is not, both keep their current flags.
     */
    static void hideCoveredParts(
            PlayerModel<?> model,
            ItemStack stack,
            float progress,
            float partialTick) {
        // A broken helmet counts as not closed, just like an open one, so the face stays visible
        // through it.
        boolean helmetClosed = !Mark85Data.helmetOpen(stack)
                && !Mark85Data.isPartBroken(stack, Mark85Part.HELMET);
        // The head is kept whenever the helmet is not closed, for any Mark 7 stack, or while the
        // helmet does not yet cover the skin.
        model.f_102808_.f_104207_ &= !helmetClosed
                || Mark85Data.isMark7(stack)
                || !Mark85SuitVisualState.skinCovered(stack, Mark85Part.HELMET, progress,
                        partialTick);
        // Same test as the head but without the Mark 7 exception, so a closed and covering Mark 7
        // helmet keeps the head and hides only the hat layer.
        model.f_102809_.f_104207_ &= !helmetClosed
                || !Mark85SuitVisualState.skinCovered(stack, Mark85Part.HELMET, progress,
                        partialTick);
        model.f_102810_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.CHEST, progress, partialTick);
        model.f_103378_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.CHEST, progress, partialTick);
        model.f_102812_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.LEFT_ARM, progress, partialTick);
        model.f_103374_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.LEFT_ARM, progress, partialTick);
        model.f_102811_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.RIGHT_ARM, progress, partialTick);
        model.f_103375_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.RIGHT_ARM, progress, partialTick);
        model.f_102814_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.LEFT_LEG, progress, partialTick);
        model.f_103376_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.LEFT_LEG, progress, partialTick);
        model.f_102813_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.RIGHT_LEG, progress, partialTick);
        model.f_103377_.f_104207_ &= !Mark85SuitVisualState.skinCovered(
                stack, Mark85Part.RIGHT_LEG, progress, partialTick);
    }

    /**
     * Snapshot of the visible flag and transform for all twelve parts, base and outer layer alike;
     * restore writes each value back to the part it was read from.
     */
    private record Visibility(
            boolean head, boolean hat, boolean body, boolean jacket, boolean leftArm,
            boolean leftSleeve,
            boolean rightArm, boolean rightSleeve, boolean leftLeg, boolean leftPants,
            boolean rightLeg,
            boolean rightPants, PartTransform headPose, PartTransform hatPose,
            PartTransform bodyPose,
            PartTransform jacketPose, PartTransform leftArmPose,
            PartTransform leftSleevePose,
            PartTransform rightArmPose, PartTransform rightSleevePose,
            PartTransform leftLegPose,
            PartTransform leftPantsPose, PartTransform rightLegPose,
            PartTransform rightPantsPose) {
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
                    model.f_103377_.f_104207_,
                    PartTransform.capture(model.f_102808_),
                    PartTransform.capture(model.f_102809_),
                    PartTransform.capture(model.f_102810_),
                    PartTransform.capture(model.f_103378_),
                    PartTransform.capture(model.f_102812_),
                    PartTransform.capture(model.f_103374_),
                    PartTransform.capture(model.f_102811_),
                    PartTransform.capture(model.f_103375_),
                    PartTransform.capture(model.f_102814_),
                    PartTransform.capture(model.f_103376_),
                    PartTransform.capture(model.f_102813_),
                    PartTransform.capture(model.f_103377_));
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
            headPose.restore(model.f_102808_);
            hatPose.restore(model.f_102809_);
            bodyPose.restore(model.f_102810_);
            jacketPose.restore(model.f_103378_);
            leftArmPose.restore(model.f_102812_);
            leftSleevePose.restore(model.f_103374_);
            rightArmPose.restore(model.f_102811_);
            rightSleevePose.restore(model.f_103375_);
            leftLegPose.restore(model.f_102814_);
            leftPantsPose.restore(model.f_103376_);
            rightLegPose.restore(model.f_102813_);
            rightPantsPose.restore(model.f_103377_);
        }
    }

    /**
     * Position and rotation of one model part; capture and restore copy the same six fields in the
     * same pairing.
     */
    private record PartTransform(
            float x, float y, float z, float xRot, float yRot, float zRot) {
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
