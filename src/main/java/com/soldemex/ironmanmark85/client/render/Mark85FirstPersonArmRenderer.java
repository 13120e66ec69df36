/*
 * Draws the first-person arm of a player wearing the suit. The event handler passes each arm
 * render to renderHand, which paints the player's own skin arm and sleeve, then draws an armour
 * arm scaled by 1.026 over it. The vanilla arm is cancelled only when something was drawn. Two
 * player models, one wide and one slim, are built lazily from the client's entity model set and
 * kept in static fields until that set object changes. The armour texture is picked from the suit
 * variant and then passed through the damage-texture lookup on every frame.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85FirstPersonArmRenderer {
  /**
   * The variant chain in renderHand picks one of these four skins, and SUIT_TEXTURE is used when
   * no variant flag matches.
   */
  private static final ResourceLocation SUIT_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_85_skin.png");
  private static final ResourceLocation MARK42_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_42_skin.png");
  private static final ResourceLocation MARK2_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/mark_2_skin.png");
  private static final ResourceLocation IRON_SPIDER_TEXTURE = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/iron_spider_skin.png");
  /**
   * Holds the model set the cached models were built from, so it can be compared by reference
   * against the current set to detect when the set has been replaced.
   */
  private static Object modelSet;
  private static PlayerModel<AbstractClientPlayer> regularModel;
  private static PlayerModel<AbstractClientPlayer> slimModel;

  private Mark85FirstPersonArmRenderer() {
  }

  @SubscribeEvent
  public static void onRenderArm(RenderArmEvent event) {
    // Cancelling stops the vanilla arm from drawing. When renderHand returns false, for example
    // with no suit or an undeployed arm piece, the event goes on and the normal arm still shows.
    if (renderHand(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPlayer(),
        event.getArm() == HumanoidArm.RIGHT)) {
      event.setCanceled(true);
    }
  }

  /**
   * Returns true only when it drew the arm. It reads the partial tick and the model set from
   * Minecraft, so it must run during client rendering. A part progress of 0 or below draws nothing
   * and returns false.
   */
  public static boolean renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, boolean right) {
    HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    ItemStack stack = Mark85Data.equipped(player);
    if (stack.m_41619_()) {
      return false;
    }
    Mark85Part part = arm == HumanoidArm.RIGHT ? Mark85Part.RIGHT_ARM : Mark85Part.LEFT_ARM;
    // The same partial tick feeds both the whole-suit progress and the arm's own progress, so the
    // two stay in step within a frame.
    float progress = Mark85Data.suitProgress(stack, Minecraft.m_91087_().m_91296_());
    int mode = Mark85Data.mode(stack);
    float partProgress = Mark85SuitVisualState.partProgress(stack, part, progress, Minecraft.m_91087_().m_91296_());
    if (partProgress <= 0.0F) {
      return false;
    }
    // Equals is called on the literal, so any skin model name other than "slim", including null,
    // selects the wide model.
    boolean slim = "slim".equals(player.m_108564_());
    EntityModelSet models = Minecraft.m_91087_().m_167973_();
    // Rebuild the cached models whenever the entity model set is replaced (e.g. on resource reload).
    if (modelSet != models || regularModel == null || slimModel == null) {
      modelSet = models;
      regularModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
      slimModel = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
    }
    PlayerModel<AbstractClientPlayer> model = slim ? slimModel : regularModel;
    // Hides all parts first, so only the arm and sleeve made visible below get drawn.
    model.m_8009_(false);

    // The checks run in order, so a stack carrying several variant flags takes the first match:
    // iron spider, then Mark 2, then Mark 7 (which uses the Mark 42 skin), and otherwise the
    // default.
    ResourceLocation baseTexture = Mark85Data.isIronSpider(stack) ? IRON_SPIDER_TEXTURE
        : Mark85Data.isMark2(stack) ? MARK2_TEXTURE
            : Mark85Data.isMark7(stack) ? MARK42_TEXTURE : SUIT_TEXTURE;
    // In mode 0 the damage lookup gets a fixed progress of 1.0 instead of the animated value. Mark
    // 43 stacks skip the base texture and use SuitTextures.forStack instead.
    ResourceLocation texture = Mark85DamageTexture.textureFor(stack, mode == 0 ? 1.0F : progress,
        Mark85Data.isMark43(stack) ? SuitTextures.forStack(stack) : baseTexture);
    VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
    ModelPart skinArm = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
    ModelPart skinSleeve = arm == HumanoidArm.RIGHT ? model.f_103375_ : model.f_103374_;
    // Zeroed rotations keep the arm in its rest pose, and m_104315_ then copies them onto the
    // sleeve so both pieces line up.
    skinArm.f_104203_ = 0.0F;
    skinArm.f_104204_ = 0.0F;
    skinArm.f_104205_ = 0.0F;
    skinSleeve.m_104315_(skinArm);
    skinArm.f_104207_ = true;
    // The sleeve overlay follows the player's skin customisation setting for that arm's sleeve.
    skinSleeve.f_104207_ = player.m_36170_(arm == HumanoidArm.RIGHT ? PlayerModelPart.RIGHT_SLEEVE
        : PlayerModelPart.LEFT_SLEEVE);
    // The skin arm uses the player's own skin texture, which goes to a separate buffer from the
    // armour consumer obtained above.
    VertexConsumer skin = buffers.m_6299_(RenderType.m_110458_(player.m_108560_()));
    skinArm.m_104301_(pose, skin, light, OverlayTexture.f_118083_);
    skinSleeve.m_104301_(pose, skin, light, OverlayTexture.f_118083_);

    // The armour shell always uses the wide arm, slightly enlarged over the skin arm.
    model = regularModel;
    ModelPart armorArm = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
    ModelPart armorSleeve = arm == HumanoidArm.RIGHT ? model.f_103375_ : model.f_103374_;
    armorArm.f_104203_ = 0.0F;
    armorArm.f_104204_ = 0.0F;
    armorArm.f_104205_ = 0.0F;
    armorSleeve.m_104315_(armorArm);
    // Pushing before the scale limits the 1.026 enlargement to the armour. The pop at the end
    // undoes it so it does not leak into later rendering.
    pose.m_85836_();
    pose.m_85841_(1.026F, 1.026F, 1.026F);
    // Each branch forces the wide model's arm and sleeve visible and draws them with the
    // suit-texture consumer.
    if (arm == HumanoidArm.RIGHT) {
      model.f_102811_.f_104207_ = true;
      model.f_103375_.f_104207_ = true;
      model.f_102811_.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
      model.f_103375_.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
    } else {
      model.f_102812_.f_104207_ = true;
      model.f_103374_.f_104207_ = true;
      model.f_102812_.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
      model.f_103374_.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
    }
    pose.m_85849_();
    return true;
  }
}
