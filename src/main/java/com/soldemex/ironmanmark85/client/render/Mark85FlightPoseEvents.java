/*
 * Tilts a suited player's whole body in third person by wrapping the player render in an extra
 * pose. The pre-render handler pushes a rotation about a pivot 0.98 above the feet, and the
 * post-render handler pops it only for players it pushed for. Smoothed pitch, roll, last frame
 * time and a smoothed orientation are kept per entity id in static maps, which are cleared
 * whenever the rendered player's level object changes. Targets come from SuitFlightPose, from the
 * suit's tumble, or from a stored physics quaternion, and are eased toward with a time-based
 * exponential blend. pitchFor and rotationFor expose the smoothed state to other renderers in the
 * package.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.SuitFlightPose;
import com.soldemex.ironmanmark85.item.SuitTumble;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85FlightPoseEvents {
  /**
   * Holds the ids whose pre handler pushed a pose. The post handler pops only for these, which
   * keeps push and pop paired when pre returned early.
   */
  private static final Set<Integer> PUSHED = new HashSet<>();
  private static final Map<Integer, Float> SMOOTH_PITCH = new HashMap<>();
  private static final Map<Integer, Float> SMOOTH_ROLL = new HashMap<>();
  private static final Map<Integer, Float> LAST_TIME = new HashMap<>();
  private static final Map<Integer, Quaternionf> SMOOTH_ROTATION = new HashMap<>();
  /**
   * Holds the level the maps were filled in, compared by reference. A change clears all per-entity
   * state, since ids from another level would not refer to the same entities.
   */
  private static Object world;

  static float pitchFor(Player player) {
    return SMOOTH_PITCH.getOrDefault(player.m_19879_(), 0.0F);
  }

  /**
   * Returns a copy, so callers can change it without disturbing the smoothed state. With no stored
   * physical rotation it builds roll about Z and then pitch about X from the smoothed degrees; an
   * unknown player gets 0 for both, which gives the identity.
   */
  static Quaternionf rotationFor(Player player) {
    Quaternionf physical = SMOOTH_ROTATION.get(player.m_19879_());
    if (physical != null) {
      return new Quaternionf(physical);
    }
    return new Quaternionf().rotationZ((float) Math.toRadians(SMOOTH_ROLL.getOrDefault(player.m_19879_(), 0.0F)))
        .rotateX((float) Math.toRadians(pitchFor(player)));
  }

  private Mark85FlightPoseEvents() {
  }

  @SubscribeEvent
  public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
    Player player = event.getEntity();
    Minecraft minecraft = Minecraft.m_91087_();
    if (world != player.m_9236_()) {
      world = player.m_9236_();
      SMOOTH_PITCH.clear();
      SMOOTH_ROLL.clear();
      LAST_TIME.clear();
      PUSHED.clear();
      SMOOTH_ROTATION.clear();
    }

    // The local player is left untilted while the camera is in first person.
    if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
      return;
    }
    ItemStack stack = Mark85Data.equipped(player);
    float tumble = stack.m_41619_() ? 0.0F : SuitTumble.roll(stack, player.m_9236_().m_46467_() + event.getPartialTick());
    float tumblePitch = stack.m_41619_() ? 0.0F : SuitTumble.pitch(stack, player.m_9236_().m_46467_() + event.getPartialTick());
    // Any of these drops the player's smoothed state and skips the tilt: no suit, an iron spider
    // suit, no deployed part, or being out of flight mode or arc-offline while the combined tumble
    // is under 0.01. Tilting later eases in again from 0.
    if (stack.m_41619_() || Mark85Data.isIronSpider(stack)
        || (!Mark85Data.flightMode(stack) && Math.abs(tumble) + Math.abs(tumblePitch) < 0.01F)
        || !Mark85Data.anyPartDeployed(stack)
        || (Mark85Data.arcOffline(stack) && Math.abs(tumble) + Math.abs(tumblePitch) < 0.01F)) {
      SMOOTH_PITCH.remove(player.m_19879_());
      SMOOTH_ROLL.remove(player.m_19879_());
      LAST_TIME.remove(player.m_19879_());
      SMOOTH_ROTATION.remove(player.m_19879_());
      return;
    }

    Vec3 motion = player.m_20184_();
    motion.m_165924_();
    Vec3 facing = horizontalLook(player);
    motion.m_82526_(facing);
    sideSpeed(player, motion);

    SuitFlightPose attitude = SuitFlightPose.from(motion.f_82479_, motion.f_82480_, motion.f_82481_, player.m_146908_());
    float targetPitch = attitude.pitch();
    float targetRoll = attitude.roll() + tumble;
    // A squared speed under 0.004, about 0.063 blocks per tick, counts as hovering: pitch levels
    // out and roll keeps only the tumble.
    boolean hovering = motion.m_82556_() < 0.004D;
    if (hovering) {
      targetPitch = 0.0F;
      targetRoll = tumble;
    }
    // Out of flight mode this point is reached only while tumbling, so the pitch target becomes
    // the tumble pitch.
    if (!Mark85Data.flightMode(stack)) {
      targetPitch = SuitTumble.pitch(stack, player.m_9236_().m_46467_() + event.getPartialTick());
    }
    float now = player.f_19797_ + event.getPartialTick();
    // dt is the time in ticks since this player's last frame, clamped to 0..2 so a long pause
    // cannot overshoot. The first frame assumes one tick.
    float dt = Mth.m_14036_(now - LAST_TIME.getOrDefault(player.m_19879_(), now - 1.0F), 0.0F, 2.0F);
    LAST_TIME.put(player.m_19879_(), now);
    // The easing is frame-rate independent. At dt = 1 the blend is 1 - e^-0.3 ≈ 0.26, so about a
    // quarter of the remaining gap closes per tick; at the 2-tick clamp it is ≈ 0.45.
    float blend = 1.0F - (float) Math.exp(-dt * 0.3F);
    float pitch = Mth.m_14179_(blend, SMOOTH_PITCH.getOrDefault(player.m_19879_(), 0.0F), targetPitch);
    float roll = Mth.m_14179_(blend, SMOOTH_ROLL.getOrDefault(player.m_19879_(), 0.0F), targetRoll);
    SMOOTH_PITCH.put(player.m_19879_(), pitch);
    SMOOTH_ROLL.put(player.m_19879_(), roll);

    // Pivot 0.98 above the feet: undo the body yaw, apply the flight tilt,
    // then restore the yaw. Popped again in onRenderPlayerPost.
    event.getPoseStack().m_85836_();
    event.getPoseStack().m_85837_(0.0D, 0.98D, 0.0D);
    event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(180.0F - player.m_146908_()));
    CompoundTag state = Mark85Data.data(stack);
    // The physics quaternion is used only in flight mode, and only when its squared length is
    // finite and above 0.5, which rejects zero or broken values. If it fails that check, this
    // branch applies just the tumble.
    if (Mark85Data.flightMode(stack) && state.m_128471_("PhysicsAttitude")) {
      Quaternionf rotation = new Quaternionf(
          state.m_128457_("PhysicsRotationX"),
          state.m_128457_("PhysicsRotationY"),
          state.m_128457_("PhysicsRotationZ"),
          state.m_128457_("PhysicsRotationW"));
      if (Float.isFinite(rotation.lengthSquared()) && rotation.lengthSquared() > 0.5F) {
        // The physical attitude is in world space. Rotating it into the
        // model's body frame prevents its yaw from applying twice.
        Quaternionf local = hovering ? new Quaternionf()
            : new Quaternionf().rotationY((float) Math.toRadians(player.m_146908_())).mul(rotation.normalize());
        // The first frame seeds the smoothed quaternion with the target itself. Later frames slerp
        // it in place inside the map by the same blend.
        Quaternionf smooth = SMOOTH_ROTATION.computeIfAbsent(player.m_19879_(),
            id -> new Quaternionf(local));
        smooth.slerp(local, blend);
        event.getPoseStack().m_252781_(smooth);
      }
      // Tumble is applied on top of the physical attitude.
      event.getPoseStack().m_252781_(Axis.f_252403_.m_252977_(tumble));
      event.getPoseStack().m_252781_(Axis.f_252529_.m_252977_(tumblePitch));
    } else {
      event.getPoseStack().m_252781_(Axis.f_252403_.m_252977_(roll));
      event.getPoseStack().m_252781_(Axis.f_252529_.m_252977_(pitch));
    }
    // Undoing the yaw and the pivot in reverse order makes the tilt a rotation about the pivot in
    // the body's facing frame.
    event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(player.m_146908_() - 180.0F));
    event.getPoseStack().m_85837_(0.0D, -0.98D, 0.0D);
    PUSHED.add(player.m_19879_());
  }

  @SubscribeEvent
  public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
    // remove returns true only if pre pushed for this entity, so an early return in pre never
    // leads to an unmatched pop.
    if (PUSHED.remove(event.getEntity().m_19879_())) {
      event.getPoseStack().m_85849_();
    }
  }

  /**
   * Projects the motion onto the player's right-hand direction, derived from the yaw.
   */
  private static double sideSpeed(Player player, Vec3 motion) {
    double yaw = Math.toRadians(player.m_146908_());
    Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
    return motion.m_82526_(right);
  }

  /**
   * Falls back to a yaw-derived facing when the look vector is nearly vertical, because its
   * horizontal part (squared length under 0.001) is too short to normalise reliably.
   */
  private static Vec3 horizontalLook(Player player) {
    Vec3 look = player.m_20154_();
    Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
    if (flat.m_82556_() < 0.001D) {
      return new Vec3(-Math.sin(Math.toRadians(player.m_146908_())), 0.0D, Math.cos(Math.toRadians(player.m_146908_())));
    }
    return flat.m_82541_();
  }
}
