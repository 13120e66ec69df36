/*
 * Adds a smoothed roll and extra pitch to the camera while it follows the local player. Each
 * camera-angle event builds a target from flight banking and suit tumble; banking counts only
 * while the equipped suit is in flight mode, is not Iron Spider and has its arc online. The target
 * is scaled by a client option value and eased in with exponential smoothing over real frame time.
 * The smoothing state lives in static fields and resets whenever the viewer or world changes.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.FlightCameraPose;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.SuitFlightPose;
import com.soldemex.ironmanmark85.item.SuitTumble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85CameraEvents {
    /**
     * Held between frames and compared by identity to detect a new player or world.
     */
    private static Object viewer;
    private static Object world;
    private static long lastFrame;
    private static float roll;
    private static float pitch;

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // When the camera is not on the player, all state is cleared so the effect restarts from
        // zero.
        if (player == null || event.getCamera().m_90592_() != player) {
            viewer = null;
            roll = 0.0F;
            pitch = 0.0F;
            return;
        }

        long now = System.nanoTime();
        // Reset smoothing when the viewer or world changes.
        if (viewer != player || world != player.m_9236_()) {
            viewer = player;
            world = player.m_9236_();
            lastFrame = now;
            roll = 0.0F;
            pitch = 0.0F;
        }
        // Frame time in seconds is clamped to 0–0.1, so a long pause counts as one 0.1 s step; at
        // 60 fps it is about 0.0167.
        float seconds = (float) Math.max(0.0D, Math.min(0.1D, (now - lastFrame) * 0.000000001D));
        lastFrame = now;

        ItemStack stack = Mark85Data.equipped(player);
        boolean stabilized = !stack.m_41619_()
                && !Mark85Data.isIronSpider(stack)
                && Mark85Data.flightMode(stack)
                && !Mark85Data.arcOffline(stack);
        float bank = 0.0F;
        if (stabilized) {
            Vec3 motion = player.m_20184_();
            // Only 10% of the flight pose roll, derived from velocity and yaw, goes to the camera.
            bank = SuitFlightPose.from(motion.f_82479_, motion.f_82480_, motion.f_82481_, player.m_146908_()).roll()
                    * 0.10F;
        }
        double gameTime = player.m_9236_().m_46467_() + event.getPartialTick();
        FlightCameraPose target = FlightCameraPose.stabilized(event.getYaw(), event.getPitch(),
                bank,
                stack.m_41619_() ? 0.0F : SuitTumble.roll(stack, gameTime),
                stack.m_41619_() ? 0.0F : SuitTumble.pitch(stack, gameTime));
        float strength = minecraft.f_91066_.m_231924_().m_231551_().floatValue();
        // Frame-rate independent exponential smoothing.
        float smoothing = 1.0F - (float) Math.exp(-seconds / 0.18D);
        roll += (target.roll() * strength - roll) * smoothing;
        // Only the difference from the event's pitch is smoothed, so the player's own look pitch
        // passes through without delay.
        pitch += ((target.pitch() - event.getPitch()) * strength - pitch) * smoothing;

        // Both offsets are added to the event's angles rather than replacing them.
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }
}
