/*
 * Runs after a living entity renders and draws a Mark 7 shell over it, using one lazily built wide
 * player model shared by all such entities. renderForcedSuit filters the entity and sets each body
 * part's visibility from the suit's deployed parts. It then applies the entity's interpolated body
 * yaw, flips and scales the model to the entity's bounding box, and draws it with the damage-aware
 * suit texture. Because the model is shared, its part visibility and pose flags are reset on every
 * call before drawing.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Paints a remotely worn Mark 7 suit over non-player entities whose model is not humanoid. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85ForcedSuitOverlay {
  private static final ResourceLocation SUIT_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_42_skin.png");
  /**
   * Built on first use from the wide player layer and reused for every entity.
   */
  private static PlayerModel<LivingEntity> fallbackModel;

  private Mark85ForcedSuitOverlay() {
  }

  @SubscribeEvent
  public static <T extends LivingEntity, M extends EntityModel<T>> void renderForcedSuit(RenderLivingEvent.Post<T, M> event) {
    LivingEntity entity = event.getEntity();
    // Players and the suit entity itself are skipped.
    if (entity instanceof Player || entity instanceof Mark7SuitEntity) {
      return;
    }
    // Invisible or spectating entities, and any whose renderer model is already humanoid, get no
    // overlay.
    if (!entity.m_20145_() && !entity.m_5833_()
        && !(event.getRenderer().m_7200_() instanceof HumanoidModel<?>)) {
      ItemStack stack = Mark85Data.equipped(entity);
      // Only a remotely worn Mark 7 with at least one deployed part is drawn.
      if (stack.m_41619_() || !Mark85Data.isMark7(stack) || !Mark85Data.remoteSuit(stack)
          || !Mark85Data.anyPartDeployed(stack)) {
        return;
      }

      PlayerModel<LivingEntity> model = model();
      model.m_8009_(false);
      // Head and hat show only when the helmet is deployed and closed. Each overlay layer mirrors
      // its base part's visibility.
      model.f_102808_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.HELMET) && !Mark85Data.helmetOpen(stack);
      model.f_102809_.f_104207_ = model.f_102808_.f_104207_;
      // The torso shows if either the chest or the arc reactor is deployed.
      model.f_102810_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.CHEST) || Mark85Data.partDeployed(stack, Mark85Part.ARC_REACTOR);
      model.f_103378_.f_104207_ = model.f_102810_.f_104207_;
      model.f_102812_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.LEFT_ARM);
      model.f_103374_.f_104207_ = model.f_102812_.f_104207_;
      model.f_102811_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_ARM);
      model.f_103375_.f_104207_ = model.f_102811_.f_104207_;
      model.f_102814_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG);
      model.f_103376_.f_104207_ = model.f_102814_.f_104207_;
      model.f_102813_.f_104207_ = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG);
      model.f_103377_.f_104207_ = model.f_102813_.f_104207_;
      // The child, crouch, riding and swing values are set on every call, so state from one entity
      // does not carry over to the next on the shared model.
      model.f_102610_ = false;
      model.f_102817_ = entity.m_6047_();
      model.f_102609_ = entity.m_20159_();
      model.f_102608_ = 0.0F;
      // Zero limb swing and head angles hold the suit in a neutral pose.
      model.m_6973_(entity, 0.0F, 0.0F, event.getPartialTick(), 0.0F, 0.0F);

      PoseStack pose = event.getPoseStack();
      pose.m_85836_();
      // Body yaw is interpolated between the previous and current tick. The -1 scale on X and Y
      // flips the model into the upside-down space that living renderers draw models in.
      pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(event.getPartialTick(), entity.f_20884_, entity.f_20883_)));
      pose.m_85841_(-1.0F, -1.0F, 1.0F);
      // Stretch the player-sized suit to roughly fit the entity's bounding box.
      float widthScale = Mth.m_14036_(entity.m_20205_() / 0.6F, 0.62F, 2.35F);
      float heightScale = Mth.m_14036_(entity.m_20206_() / 1.8F, 0.58F, 2.25F);
      pose.m_85841_(widthScale * 1.04F, heightScale * 1.04F, widthScale * 1.04F);
      // The -1.501 shift, applied after the flip and scale, brings the model's feet down to the
      // entity's position.
      pose.m_85837_(0.0D, -1.501D, 0.0D);
      // The damage lookup always gets a fixed progress of 1.0 here.
      ResourceLocation texture = Mark85DamageTexture.textureFor(stack, 1.0F, SuitTextures.forStack(stack));
      VertexConsumer consumer = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(texture));
      // Overlay coordinates from the entity's own state make the shell show the same hurt tint as
      // the mob.
      model.m_7695_(pose, consumer, event.getPackedLight(),
          LivingEntityRenderer.m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
      pose.m_85849_();
    }
  }

  private static PlayerModel<LivingEntity> model() {
    if (fallbackModel == null) {
      fallbackModel = new PlayerModel<>(
          Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171162_), false);
    }
    return fallbackModel;
  }
}
