/*
 * Draws the suit entity with a player-shaped model and picks its texture from the suit version
 * through Mark85DamageTexture. Before each draw it hides every model part, then shows only those
 * tied to the parts the suit holds. A lone part is shifted and given a smaller shadow, a complete
 * suit is tilted by its flight roll and pitch, and a compact shell is scaled down. Two extra
 * layers follow the base model: a pulsing tinted overlay on suits the local player has just
 * selected, and a lining pass with a plain concrete texture.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.client.SuitCameraView;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitRenderer extends MobRenderer<Mark7SuitEntity, PlayerModel<Mark7SuitEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_42_skin.png");

    public Mark7SuitRenderer(EntityRendererProvider.Context context) {
        super(context, new Mark7SuitModel(), 0.42F);
        // Briefly highlights suits the local player has just selected.
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Mark7SuitEntity suit,
                               float swing, float amount, float partial, float age, float yaw, float pitch) {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
                    return;
                }
                ItemStack stack = Mark85Data.equipped(minecraft.f_91074_);
                if (stack.m_41619_()) {
                    return;
                }
                CompoundTag data = Mark85Data.data(stack);
                // Ticks left in the flash, counting the partial tick; with an end time of 1010,
                // world time 1000 and partial 0.5, remaining is 9.5.
                double remaining = data.m_128454_("SelectionFlashUntil")
                        - minecraft.f_91073_.m_46467_()
                        - partial;
                // The flash lasts at most 20 ticks, so an end time more than 20 ticks ahead is
                // ignored, as is one already passed.
                if (remaining <= 0.0 || remaining > 20.0) {
                    return;
                }

                boolean selected = false;
                // Linear scan of the stored entity ids; only a suit whose id is in the list gets
                // the overlay.
                for (int id : data.m_128465_("SelectionFlashEntities")) {
                    if (id == suit.m_19879_()) {
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    return;
                }

                VertexConsumer edges = buffers.m_6299_(RenderType.m_234338_(SuitTextures.forVersion(suit.suitVersion())));
                // Progress falls from 1 to 0 as the flash ends, so sin(progress·π) starts at 0,
                // peaks at 1 when remaining is 10, and returns to 0, giving an alpha of at most
                // 0.65.
                double progress = remaining / 20.0;
                float pulse = (float) Math.sin(progress * Math.PI);
                // A fixed packed light is used instead of the entity's light, so the tint does not
                // dim with world lighting.
                m_117386_().m_7695_(pose, edges, 0xF000F0, OverlayTexture.f_118083_,
                        0.35F, 0.90F, 1.0F, pulse * 0.65F);
            }
        });
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Mark7SuitEntity suit,
                               float swing, float amount, float partial, float age, float yaw, float pitch) {
                // The cast holds because the constructor passes a Mark7SuitModel to super; the
                // lining uses the entity's own light.
                VertexConsumer lining = buffers.m_6299_(RenderType.m_110452_(
                        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/light_gray_concrete.png")));
                ((Mark7SuitModel) m_117386_()).renderLining(pose, lining, light);
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(Mark7SuitEntity entity) {
        return Mark85DamageTexture.textureFor(entity, SuitTextures.forVersion(entity.suitVersion()));
    }

    @Override
    public void m_7392_(Mark7SuitEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Returning here skips the visibility and shadow updates as well as the draw.
        if (SuitCameraView.hides(entity)) {
            return;
        }
        // The renderer keeps one model for every suit it draws, so visibility must be set again
        // before each entity.
        applyVisibility(entity);
        // A broken suit keeps 55% of its shadow; a broken lone leg gets 0.22 × 0.55 = 0.121.
        this.f_114477_ = (entity.rendersAsCompleteSuit() ? 0.42F : shadowFor(entity.primaryPart()))
                * (entity.isBroken() ? 0.55F : 1.0F);
        // Each lone part is shifted by its own offset, while a complete suit is not moved.
        Vec3 offset = entity.rendersAsCompleteSuit() ? Vec3.f_82478_ : renderOffset(entity.primaryPart());
        // The push is matched by the pop after the base draw, so the offset and tilt stay local to
        // this entity.
        poseStack.m_85836_();
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        if (entity.rendersAsCompleteSuit()) {
            // Tilt the whole suit for flight around a pivot near its centre, aligned to its facing.
            poseStack.m_85837_(0.0D, 0.98D, 0.0D);
            // The two yaw turns cancel each other, so with zero roll and pitch the pose is
            // unchanged.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.flightRoll(partialTicks)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.flightPitch(partialTicks)));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.m_146908_() - 180.0F));
            poseStack.m_85837_(0.0D, -0.98D, 0.0D);
        }
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    @Override
    protected void m_7546_(Mark7SuitEntity entity, PoseStack poseStack, float partialTickTime) {
        // A compact shell is drawn at 70% size and every other suit at 104%.
        if (entity.isCompactShell()) {
            poseStack.m_85841_(0.70F, 0.70F, 0.70F);
            return;
        }
        poseStack.m_85841_(1.04F, 1.04F, 1.04F);
    }

    private void applyVisibility(Mark7SuitEntity entity) {
        PlayerModel<Mark7SuitEntity> model = this.f_115290_;
        // Every part starts hidden, so any part not turned on below stays invisible.
        model.m_8009_(false);

        if (entity.isCompactShell()) {
            model.f_102810_.f_104207_ = true;
            model.f_103378_.f_104207_ = true;
            // Only while the suit is UNFOLDING are these four parts shown; each copies the result
            // of this first check.
            model.f_102812_.f_104207_ = entity.suitState() == Mark7SuitState.UNFOLDING;
            model.f_102811_.f_104207_ = model.f_102812_.f_104207_;
            model.f_103374_.f_104207_ = model.f_102812_.f_104207_;
            model.f_103375_.f_104207_ = model.f_102811_.f_104207_;
            return;
        }

        // Each pair below follows one Mark85Part, and no pair is tied to ARC_REACTOR.
        model.f_102809_.f_104207_ = entity.hasPart(Mark85Part.HELMET);
        model.f_102808_.f_104207_ = entity.hasPart(Mark85Part.HELMET);

        model.f_102810_.f_104207_ = entity.hasPart(Mark85Part.CHEST);
        model.f_103378_.f_104207_ = model.f_102810_.f_104207_;

        model.f_103374_.f_104207_ = entity.hasPart(Mark85Part.LEFT_ARM);
        model.f_102812_.f_104207_ = entity.hasPart(Mark85Part.LEFT_ARM);

        model.f_103375_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_ARM);
        model.f_102811_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_ARM);

        model.f_103376_.f_104207_ = entity.hasPart(Mark85Part.LEFT_LEG);
        model.f_102814_.f_104207_ = entity.hasPart(Mark85Part.LEFT_LEG);

        model.f_103377_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_LEG);
        model.f_102813_.f_104207_ = entity.hasPart(Mark85Part.RIGHT_LEG);
    }

    private static Vec3 renderOffset(Mark85Part part) {
        // The switch has no default, so every new Mark85Part constant needs a case here.
        return switch (part) {
            // Negative y lowers the model, so the chosen part rather than the feet lands near the
            // entity's position; a helmet drops 1.54 blocks.
            case HELMET -> new Vec3(0.0D, -1.54D, 0.0D);
            case CHEST -> new Vec3(0.0D, -0.96D, 0.0D);
            case ARC_REACTOR -> new Vec3(0.0D, -1.06D, -0.02D);
            case LEFT_ARM -> new Vec3(-0.32D, -0.90D, 0.0D);
            case RIGHT_ARM -> new Vec3(0.32D, -0.90D, 0.0D);
            case LEFT_LEG -> new Vec3(-0.12D, -0.36D, 0.0D);
            case RIGHT_LEG -> new Vec3(0.12D, -0.36D, 0.0D);
        };
    }

    private static float shadowFor(Mark85Part part) {
        // CHEST falls through to the default value of 0.30.
        return switch (part) {
            case LEFT_ARM, RIGHT_ARM -> 0.20F;
            case LEFT_LEG, RIGHT_LEG -> 0.22F;
            case HELMET, ARC_REACTOR -> 0.16F;
            default -> 0.30F;
        };
    }
}
