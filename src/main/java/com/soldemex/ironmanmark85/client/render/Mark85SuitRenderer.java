/*
 * Draws suit plates over a player as a render layer. Each call reads the equipped suit stack,
 * works out which plates are shown from its deployment progress, and draws them on armorModel with
 * a texture chosen per suit variant. It also records a per-frame token so that renderedThisFrame
 * can tell whether the layer ran for that player this frame. The parent model is shared, so its
 * part visibility and transforms are saved in a PartVisibility snapshot before any change and
 * restored in a finally block. In flight mode the parent model is also drawn with the texture from
 * player.m_108560_() in the flight pose, before the armour pass.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.FlightCameraPose;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class Mark85SuitRenderer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * A second PlayerModel owned by this layer, so plate visibility and poses are set here and not
     * left on the shared parent model.
     */
    private final PlayerModel<AbstractClientPlayer> armorModel = new PlayerModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171162_), false);
    /**
     * Maps entity id (m_19879_) to the token of that player's last armour render. The map is
     * static, so every instance of this layer shares it. It is cleared all at once past 512
     * entries rather than trimmed one entry at a time.
     */
    private static final Map<Integer, Long> LAST_RENDER = new HashMap<>();
    private static final ResourceLocation SUIT_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_85_skin.png");
    private static final ResourceLocation MARK42_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_42_skin.png");
    private static final ResourceLocation MARK2_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_2_skin.png");
    private static final ResourceLocation IRON_SPIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/iron_spider_skin.png");

    public Mark85SuitRenderer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }

        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }

        // A progress of 0.01 or less normally means nothing to draw. Mode 2 always stops here, but
        // in other modes a suit with any part deployed is drawn as fully built (progress 1.0), so
        // individually deployed plates still appear.
        float progress = Mark85Data.suitProgress(stack, partialTick);
        if (progress <= 0.01F) {
            if (Mark85Data.mode(stack) == 2) {
                return;
            }
            if (Mark85Data.anyPartDeployed(stack)) {
                progress = 1.0F;
            } else {
                return;
            }
        }
        // Mode 0 with no deployed part and no transformation has nothing to show, even if progress
        // is above 0.01.
        if (!Mark85Data.anyPartDeployed(stack) && !Mark85Data.transformed(stack) && Mark85Data.mode(stack) == 0) {
            return;
        }

        if (LAST_RENDER.size() > 512) {
            LAST_RENDER.clear();
        }
        // The token is stored before any drawing, so renderedThisFrame reports true for this frame
        // even if a later step throws.
        LAST_RENDER.put(player.m_19879_(), renderToken(player, partialTick));

        PlayerModel<AbstractClientPlayer> parentModel = m_117386_();
        PlayerModel<AbstractClientPlayer> model = parentModel;
        // The snapshot must be taken before the flight branch changes visibility or rotations.
        // Every path below then restores it, both mid-method and in the finally block.
        PartVisibility old = PartVisibility.capture(parentModel);
        try {
            // Flight-mode body pass: the parent model is posed and drawn with the player texture
            // first. Iron Spider suits and suits whose arc is offline skip it, matching the guard
            // inside applyFlightPose.
            if (!Mark85Data.isIronSpider(stack) && Mark85Data.flightMode(stack) && !Mark85Data.arcOffline(stack)) {
                model.m_8009_(true);
                Mark85SuitBaseHideEvents.hideCoveredParts(model, stack, progress, partialTick);
                applyFlightPose(model, stack);
                alignFlightHead(model, player, netHeadYaw, headPitch);
                model.m_7695_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(player.m_108560_())), packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            }
            // The parent is put back to its captured state before m_102872_ runs, so armorModel
            // does not start from the flight pass's hidden parts.
            old.restore(parentModel);
            parentModel.m_102872_(armorModel);
            Mark85SuitPoseHelper.copyPlayerClothes(armorModel);
            model = armorModel;
            // Visibility comes before the flight pose and deployment pose, which only change
            // rotations and positions, so the plate choice is not affected by pose order.
            applyVisibility(model, stack, player, progress);
            applyFlightPose(model, stack);
            if (!Mark85Data.isIronSpider(stack) && Mark85Data.flightMode(stack) && !Mark85Data.arcOffline(stack)) {
                alignFlightHead(model, player, netHeadYaw, headPitch);
            }
            Mark85SuitPoseHelper.applyDeploymentPose(model, stack, partialTick);
            // The base texture depends on the suit variant, and Mark85DamageTexture may swap it
            // according to the stack and the current progress.
            ResourceLocation texture = Mark85DamageTexture.textureFor(stack, progress, baseTexture(stack));
            VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(texture));
            poseStack.m_85836_();
            // On a Mark 7 with a visible helmet plate, f_102808_ and f_102809_ are hidden for the
            // normal draw. Mark42Helmet.render then draws the helmet separately, still using
            // f_102808_ for its pose.
            boolean mechanicalHelmet = Mark85Data.isMark7(stack)
                    && plateVisible(stack, Mark85Part.HELMET, progress, partialTick);
            if (mechanicalHelmet) {
                model.f_102808_.f_104207_ = false;
                model.f_102809_.f_104207_ = false;
            }
            model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            if (mechanicalHelmet) {
                Mark42Helmet.render(poseStack, consumer, model.f_102808_, stack, partialTick, packedLight);
            }
            poseStack.m_85849_();
        } finally {
            // Runs even when drawing throws, so other layers never see this layer's visibility or
            // rotation changes on the parent model.
            old.restore(parentModel);
        }
    }

    /**
     * True only when the stored token for this entity equals the token for the same tick count and
     * partial tick. A player with no entry is compared against Long.MIN_VALUE.
     */
    static boolean renderedThisFrame(AbstractClientPlayer player, float partialTick) {
        return LAST_RENDER.getOrDefault(player.m_19879_(), Long.MIN_VALUE) == renderToken(player, partialTick);
    }

    private static void renderOpticalPart(ModelPart model, Mark85Part part, ItemStack stack, PoseStack pose, VertexConsumer consumer, int light) {
        Minecraft mc = Minecraft.m_91087_();
        float progress = Mark86Optics.panelProgress(stack, part, mc.f_91073_.m_46467_(), mc.m_91296_());
        model.m_104306_(pose, consumer, light, OverlayTexture.f_118083_, progress, Mark86Optics.exposure(stack, part), 1.0F, 1.0F);
    }

    // Per-frame key: tick count in the high bits, quantized partial tick in the low 20 bits.
    private static long renderToken(AbstractClientPlayer player, float partialTick) {
        // The partial tick is scaled to 0..4095 (twelve bits) inside the 20-bit field, so it
        // cannot spill into the tick bits. For example, tick 100 with partial tick 0.5 gives (100
        // << 20) | 2048 = 104859648. A partial tick of 1.0 rounds to 4096 and is clamped to 4095.
        return ((long) player.f_19797_ << 20)
                | (Mth.m_14045_(Math.round(partialTick * 4096.0F), 0, 4095) & 0xFFFFFL);
    }

    /**
     * Checks run in order: Mark 43 (via SuitTextures), Iron Spider, Mark 2, Mark 7 (which uses the
     * Mark 42 skin), and otherwise the Mark 85 skin. A stack matching several checks takes the
     * first match.
     */
    private static ResourceLocation baseTexture(ItemStack stack) { return Mark85Data.isMark43(stack) ? SuitTextures.forStack(stack) : Mark85Data.isIronSpider(stack) ? IRON_SPIDER_TEXTURE : Mark85Data.isMark2(stack) ? MARK2_TEXTURE : Mark85Data.isMark7(stack) ? MARK42_TEXTURE : SUIT_TEXTURE; }

    /**
     * Each body part and its outer layer (for example f_102810_ with f_103378_) follow the same
     * plate. Chest covers the body, and each limb pair follows its own part.
     */
    private static void applyVisibility(PlayerModel<?> model, ItemStack stack, AbstractClientPlayer player, float progress) {
        // Suits other than Mark 7 and Mark 2 always count as helmet-closed. For those two, the
        // closed state follows helmetVisible.
        boolean helmetClosed = (!Mark85Data.isMark7(stack) && !Mark85Data.isMark2(stack))
                || helmetVisible(stack);
        boolean mark7FaceOpen = Mark85Data.isMark7(stack)
                && Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                && Mark85Data.helmetOpen(stack);
        float partialTick = Minecraft.m_91087_().m_91296_();
        model.f_102808_.f_104207_ = plateVisible(stack, Mark85Part.HELMET, progress, partialTick)
                && helmetClosed
                && !mark7FaceOpen;
        model.f_102809_.f_104207_ = plateVisible(stack, Mark85Part.HELMET, progress, partialTick)
                && (helmetClosed || mark7FaceOpen);
        // An open Mark 7 faceplate keeps f_102809_ shown but tilts it by -0.42 rad about x and
        // shifts its y by -1.2. The shift is relative to whatever y armorModel already holds.
        if (mark7FaceOpen) {
            model.f_102809_.f_104203_ = -0.42F;
            model.f_102809_.f_104201_ -= 1.2F;
        }
        model.f_102810_.f_104207_ = plateVisible(stack, Mark85Part.CHEST, progress, partialTick);
        model.f_103378_.f_104207_ = plateVisible(stack, Mark85Part.CHEST, progress, partialTick);
        model.f_102812_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_ARM, progress, partialTick);
        model.f_103374_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_ARM, progress, partialTick);
        model.f_102811_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_ARM, progress, partialTick);
        model.f_103375_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_ARM, progress, partialTick);
        model.f_102814_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_LEG, progress, partialTick);
        model.f_103376_.f_104207_ = plateVisible(stack, Mark85Part.LEFT_LEG, progress, partialTick);
        model.f_102813_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_LEG, progress, partialTick);
        model.f_103377_.f_104207_ = plateVisible(stack, Mark85Part.RIGHT_LEG, progress, partialTick);
    }

    /**
     * Once anim reaches 12 the animation is over and the helmet shows only when closed. Before
     * that, opening shows it while anim/12 < 0.66 (anim 7 = 0.58 is shown, anim 8 = 0.67 is not).
     * Closing shows it once anim/12 > 0.18 (anim 2 = 0.17 is hidden, anim 3 = 0.25 is shown).
     */
    private static boolean helmetVisible(ItemStack stack) { int anim = Mark85Data.helmetAnim(stack); boolean opening = Mark85Data.helmetOpening(stack); if (anim >= 12) return !Mark85Data.helmetOpen(stack); float progress = anim / 12.0F; return opening ? progress < 0.66F : progress > 0.18F; }
    /**
     * With the arc offline, only the arc reactor plate stays tied to its own progress. Every other
     * plate needs a progress of at least 1.0.
     */
    private static boolean plateVisible(ItemStack stack, Mark85Part part, float progress, float partialTick) {
        return Mark85SuitVisualState.plateVisible(stack, part, progress, partialTick)
                && (!Mark85Data.arcOffline(stack)
                || part == Mark85Part.ARC_REACTOR
                || progress >= 1.0F);
    }

    /**
     * FlightCameraPose.head returns degrees, which are converted to radians for f_102808_.
     * f_102809_ is then passed f_102808_ through m_104315_ so the two stay aligned.
     */
    private static void alignFlightHead(PlayerModel<?> model, AbstractClientPlayer player, float yaw, float pitch) {
        FlightCameraPose head = FlightCameraPose.head(yaw, pitch, Mark85FlightPoseEvents.rotationFor(player));
        model.f_102808_.f_104203_ = head.pitch() * ((float) Math.PI / 180.0F);
        model.f_102808_.f_104204_ = head.yaw() * ((float) Math.PI / 180.0F);
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Sets a fixed pose in radians, skipped under the same three conditions as the flight pass. A
     * broken leg swaps its slight forward tilt (0.10) for a small backward tilt (-0.04) with
     * mirrored yaw and roll for each side. Arms tilt -0.42 about x and splay ±0.08, and each outer
     * layer is then passed its limb through m_104315_.
     */
    private static void applyFlightPose(PlayerModel<?> model, ItemStack stack) { if (Mark85Data.isIronSpider(stack) || !Mark85Data.flightMode(stack) || Mark85Data.arcOffline(stack)) return; if (Mark85Data.isPartBroken(stack, Mark85Part.LEFT_LEG)) { model.f_102814_.f_104203_ = -0.04F; model.f_102814_.f_104204_ = -0.10F; model.f_102814_.f_104205_ = -0.08F; } else { model.f_102814_.f_104203_ = 0.10F; model.f_102814_.f_104204_ = 0.02F; model.f_102814_.f_104205_ = -0.03F; } if (Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_LEG)) { model.f_102813_.f_104203_ = -0.04F; model.f_102813_.f_104204_ = 0.10F; model.f_102813_.f_104205_ = 0.08F; } else { model.f_102813_.f_104203_ = 0.10F; model.f_102813_.f_104204_ = -0.02F; model.f_102813_.f_104205_ = 0.03F; } model.f_103376_.m_104315_(model.f_102814_); model.f_103377_.m_104315_(model.f_102813_); model.f_102812_.f_104203_ = -0.42F; model.f_102811_.f_104203_ = -0.42F; model.f_102812_.f_104205_ = -0.08F; model.f_102811_.f_104205_ = 0.08F; model.f_103374_.m_104315_(model.f_102812_); model.f_103375_.m_104315_(model.f_102811_); }

    /**
     * Snapshot of twelve model parts, holding each one's visibility flag and a PartTransform, in
     * the same part order in capture and restore.
     */
    private record PartVisibility(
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
            boolean rightPants,
            PartTransform headPose,
            PartTransform hatPose,
            PartTransform bodyPose,
            PartTransform jacketPose,
            PartTransform leftArmPose,
            PartTransform leftSleevePose,
            PartTransform rightArmPose,
            PartTransform rightSleevePose,
            PartTransform leftLegPose,
            PartTransform leftPantsPose,
            PartTransform rightLegPose,
            PartTransform rightPantsPose
    ) {
        static PartVisibility capture(PlayerModel<?> model) {
            return new PartVisibility(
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
                    PartTransform.capture(model.f_103377_)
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
     * Position (x, y, z) and rotation (xRot, yRot, zRot) of one ModelPart, copied by value from
     * its six float fields.
     */
    private record PartTransform(
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot
    ) {
        static PartTransform capture(ModelPart part) {
            return new PartTransform(
                    part.f_104200_,
                    part.f_104201_,
                    part.f_104202_,
                    part.f_104203_,
                    part.f_104204_,
                    part.f_104205_
            );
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
