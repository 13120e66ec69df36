/*
 * Lets the client watch through a remote suit's camera. `request` sends an open packet. The first
 * matching frame in `receive` creates a collision-free camera entity, and every accepted frame is
 * queued with a delay that grows with the reported distance. `tick` releases due frames, pins the
 * local player in place and moves the camera toward the latest frame, which `render` then draws a
 * HUD over. All state is static and shared by these methods and the event handlers, which block
 * movement, interaction, screens, hands, scrolling and selected vanilla overlays while a view is
 * open. `close` resets everything and restores the saved camera type and rotation.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.soldemex.ironmanmark85.network.packet.SuitCameraPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side takeover of a remote suit's camera and short term replay stream. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class SuitCameraView {
    /** Maximum artificial reception delay in ticks. */
    private static final int MAX_DELAY_TICKS = 16;

    /**
     * A received frame paired with the local tick from which `tick()` may apply it.
     */
    private record Delayed(int tick, CompoundTag data) {
    }

    /**
     * Frames are applied strictly in arrival order, so a head frame that is not yet due holds back
     * later ones; `receive` keeps at most 33 entries.
     */
    private static final ArrayDeque<Delayed> frames = new ArrayDeque<>();
    /**
     * Non-null exactly while a view is open; `active()` and every handler key off it.
     */
    private static Entity camera;
    /**
     * Level captured when the view opened; `tick` closes the view as soon as the client's level is
     * a different object.
     */
    private static Object world;
    /**
     * Camera type in effect before the view opened; `close` puts it back.
     */
    private static CameraType previous;
    /**
     * `receive` ignores all active frames unless this is set; `request` sets it, and `close` or an
     * inactive frame clears it.
     */
    private static boolean requested;
    /**
     * `hides` compares against this UUID, and a frame carrying an `Entity` tag replaces it.
     */
    private static UUID viewedEntity;
    /**
     * Reset to 0 for each new view; due times, the periodic packet and the 100-tick loss check are
     * all measured on it.
     */
    private static int tick;
    private static int lastFrame;
    /**
     * Player yaw and pitch at open: `tick` adds the player's turn since then on top of the suit's
     * orientation, and `close` restores them.
     */
    private static float bodyYaw;
    private static float bodyPitch;
    /**
     * Empty until the first queued frame is due, and `render` shows a connecting screen during
     * that time.
     */
    private static CompoundTag current = new CompoundTag();
    /**
     * Player with a random UUID, moved to the camera every tick and handed to `TacticalVisorHud`
     * in place of the real player.
     */
    private static RemotePlayer proxy;
    /**
     * Suit item decoded from the current frame's `Suit` tag, for the visor HUD and damage overlay.
     */
    private static ItemStack telemetry = ItemStack.f_41583_;

    private SuitCameraView() {
    }

    public static boolean active() {
        return camera != null;
    }

    /** Begins a server camera request for the given suit. */
    public static void request(final UUID suit) {
        // Set before sending so that the server's first frame is already accepted.
        requested = true;
        viewedEntity = suit;
        Mark85Network.CHANNEL.sendToServer(new SuitCameraPacket(0, suit));
    }

    public static boolean hides(final Entity entity) {
        return active() && entity.m_20148_().equals(viewedEntity);
    }

    public static void receive(final SuitCameraPacket.Frame frame) {
        final Minecraft mc = Minecraft.m_91087_();
        // An inactive frame ends the view without sending anything back, because the server side
        // ended it.
        if (!frame.active()) {
            close(false);
            requested = false;
            return;
        }
        // Frames from another dimension are dropped without closing, so `lastFrame` is not
        // refreshed and the 100-tick check can end the view later.
        if (!requested || mc.f_91074_ == null || mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString()
                .equals(frame.data().m_128461_("Dimension"))) {
            return;
        }
        if (frame.data().m_128403_("Entity")) {
            viewedEntity = frame.data().m_128342_("Entity");
        }
        // The first accepted frame opens the view: it saves the camera type and rotation, then
        // places the new camera at the player's position.
        if (camera == null) {
            mc.m_91152_(null);
            camera = EntityType.f_20529_.m_20615_(mc.f_91073_);
            // If creation fails, this frame is dropped and no view opens, but `requested` stays
            // set, so the next frame tries again.
            if (camera == null) {
                return;
            }
            world = mc.f_91073_;
            previous = mc.f_91066_.m_92176_();
            bodyYaw = mc.f_91074_.m_146908_();
            bodyPitch = mc.f_91074_.m_146909_();
            camera.m_146884_(mc.f_91074_.m_20182_());
            // The synthetic camera entity ignores collisions.
            camera.f_19794_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.m_91118_(camera);
            proxy = new RemotePlayer(mc.f_91073_, new GameProfile(UUID.randomUUID(), "Suit camera"));
            tick = 0;
        }
        // Refreshed on every accepted frame, including the one that opened the view.
        lastFrame = tick;
        // One tick of delay per full 64 blocks, capped at 16; for example, 200 blocks gives
        // (int)(200/64) = 3 ticks, and 1024 blocks or more gives 16.
        final int delay = Math.min(MAX_DELAY_TICKS, (int) (frame.data().m_128459_("Distance") / 64.0D));
        // With more than 32 pending, the oldest is dropped before adding, which bounds the queue
        // if frames stop being drained.
        if (frames.size() > 32) {
            frames.removeFirst();
        }
        frames.addLast(new Delayed(tick + delay, frame.data()));
    }

    /** Advances the delayed frame queue and holds the local player still while viewing. */
    public static void tick() {
        if (!active()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // A missing player or a level that differs from the one captured at open ends the view
        // without telling the server.
        if (mc.f_91074_ == null || mc.f_91073_ != world) {
            close(false);
            return;
        }
        final long window = mc.m_91268_().m_85439_();
        // Either shift key or a lost stream ends the view.
        if (InputConstants.m_84830_(window, 340)
                || InputConstants.m_84830_(window, 344)
                || tick - lastFrame > 100) {
            // The view is ended from this side, so `close(true)` tells the server with packet code
            // 1.
            close(true);
            return;
        }
        tick += 1;
        // Since `tick` starts at 0 and is incremented first, this packet goes out on ticks 20, 40
        // and so on.
        if (tick % 20 == 0) {
            Mark85Network.CHANNEL.sendToServer(new SuitCameraPacket(2, RadarPacket.NONE));
        }
        // Every due frame is removed in one pass; only the last one stays as `current`, so several
        // due together collapse into the newest.
        while (!frames.isEmpty() && frames.peekFirst().tick <= tick) {
            current = frames.removeFirst().data;
            telemetry = ItemStack.m_41712_(current.m_128469_("Suit"));
        }
        // Velocity and movement input are cleared every tick, so the real body stays put however
        // long the view lasts.
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        mc.f_91074_.f_108618_.f_108566_ = 0.0F;
        mc.f_91074_.f_108618_.f_108567_ = 0.0F;
        mc.f_91074_.f_108618_.f_108572_ = false;
        mc.f_91074_.f_108618_.f_108573_ = false;
        mc.f_91074_.f_108618_.f_108568_ = false;
        mc.f_91074_.f_108618_.f_108569_ = false;
        mc.f_91074_.f_108618_.f_108570_ = false;
        mc.f_91074_.f_108618_.f_108571_ = false;
        mc.f_91066_.f_92089_.m_7249_(false);
        mc.f_91066_.f_92095_.m_7249_(false);
        mc.f_91066_.f_92096_.m_7249_(false);
        // The camera entity and first-person mode are reasserted every tick, undoing any change
        // made elsewhere while viewing.
        mc.m_91118_(camera);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // Until a frame is due, the camera stays where it was placed at open.
        if (current.m_128456_()) {
            return;
        }
        // Snap to the target when it is more than 16 blocks away, otherwise ease toward it.
        final Vec3 target = new Vec3(current.m_128459_("X"),
                current.m_128459_("Y") - camera.m_20192_(), current.m_128459_("Z"));
        // The pose is recorded before the move below, so these fields hold the previous position
        // and rotation.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19859_ = camera.m_146908_();
        camera.f_19860_ = camera.m_146909_();
        // 256 is the squared form of the 16-block rule. At 20 blocks the camera jumps; at 10 it
        // moves 55% of the way, so a gap of 10 becomes 4.5, then about 2.0.
        camera.m_146884_(camera.m_20182_().m_82557_(target) > 256.0D ? target : camera.m_20182_().m_165921_(target, 0.55D));
        // Suit yaw plus the player's turn since open; for example, a frame yaw of 90 with the
        // player turned from 10 to 40 gives 120.
        camera.m_146922_(current.m_128457_("Yaw") + Mth.m_14177_(mc.f_91074_.m_146908_() - bodyYaw));
        // The pitch offset works the same way, then is clamped; a frame pitch of 70 plus a
        // 30-degree tilt gives 100, which is held at 89.
        camera.m_146926_(Mth.m_14036_(current.m_128457_("Pitch") + mc.f_91074_.m_146909_() - bodyPitch, -89.0F, 89.0F));
        // `proxy` mirrors the camera's position and yaw and copies a counter from the player, so
        // the HUD reads the suit's viewpoint.
        proxy.m_146884_(camera.m_20182_());
        proxy.m_146922_(camera.m_146908_());
        proxy.f_19797_ = mc.f_91074_.f_19797_;
    }

    /**
     * Request state is cleared even when no view is open, so a stray frame cannot reopen it; the
     * rest runs only for an open view.
     */
    private static void close(final boolean notify) {
        final Minecraft mc = Minecraft.m_91087_();
        requested = false;
        viewedEntity = null;
        if (camera == null) {
            return;
        }
        // The server is told only when `notify` is set and the connection check passes, so logout,
        // world-change and server-driven closes send nothing.
        if (notify && mc.m_91403_() != null) {
            Mark85Network.CHANNEL.sendToServer(new SuitCameraPacket(1, RadarPacket.NONE));
        }
        // Gives the view back to the player, restores the rotation saved at open and zeroes
        // velocity.
        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_146922_(bodyYaw);
            mc.f_91074_.m_146926_(bodyPitch);
            mc.f_91074_.m_20256_(Vec3.f_82478_);
        }
        if (previous != null) {
            mc.f_91066_.m_92157_(previous);
        }
        // Clearing `camera` makes `active()` false; the queue and current frame are reset so the
        // next view starts fresh.
        camera = null;
        proxy = null;
        world = null;
        current = new CompoundTag();
        telemetry = ItemStack.f_41583_;
        frames.clear();
    }

    public static void render(final GuiGraphics g, final int w, final int h, final float partial) {
        if (!active()) {
            return;
        }
        // Before the first due frame, the screen is filled with a dark panel and a connecting
        // message.
        if (current.m_128456_()) {
            g.m_280509_(0, 0, w, h, 0xFF050C13);
            g.m_280653_(Minecraft.m_91087_().f_91062_, Component.m_237115_("camera.ironmanmark85.connecting"),
                    w / 2, h / 2, 0xFF89D8E9);
            return;
        }
        // Drone frames use the drone HUD, with `tick + partial` as smooth time; other frames draw
        // the visor HUD and damage overlay from `proxy` and `telemetry`.
        if (current.m_128471_("Drone")) {
            DroneCameraHud.render(g, current, w, h, tick + partial);
        } else {
            TacticalVisorHud.render(g, proxy, telemetry, w, h, false);
            SuitDamageOverlay.render(g, w, h, telemetry);
        }
        final Font font = Minecraft.m_91087_().f_91062_;
        // Same delay formula as `receive`, applied to the shown frame; the link text shows `delay
        // * 50` ms, so 3 ticks reads 150.
        final int delay = Math.min(MAX_DELAY_TICKS, (int) (current.m_128459_("Distance") / 64.0D));
        g.m_280653_(font, Component.m_237110_("camera.ironmanmark85.link",
                current.m_128461_("Name"), Math.round(current.m_128459_("Distance")), delay * 50), w / 2, 9, 0xFF9DE8EC);
        g.m_280653_(font, Component.m_237115_("camera.ironmanmark85.readonly"), w / 2, h - 17, 0xFFD9BD78);
        // For example, 3 ticks gives noise 0.125 and alpha (int)8.75 = 8. The 0.70 cap is never
        // hit, because 16/24 is about 0.667, giving alpha 46.
        final float noise = Math.min(0.70F, delay / 24.0F);
        for (int i = 0; i < 6; i++) {
            // Six one-pixel lines, 47 rows apart, move down 3 rows per tick and wrap at the screen
            // height.
            final int y = Math.floorMod(tick * 3 + i * 47, h);
            g.m_280509_(0, y, w, y + 1, ((int) (noise * 70.0F) << 24) | 0x78B6D4);
        }
    }

    @SubscribeEvent
    public static void movement(final MovementInputUpdateEvent event) {
        if (active()) {
            final Input input = event.getInput();
            input.f_108566_ = 0.0F;
            input.f_108567_ = 0.0F;
            input.f_108572_ = false;
            input.f_108573_ = false;
        }
    }

    @SubscribeEvent
    public static void interact(final InputEvent.InteractionKeyMappingTriggered event) {
        if (!active()) {
            return;
        }
        if (current.m_128471_("Drone")) {
            Mark85Network.CHANNEL.sendToServer(new SuitCameraPacket(event.isAttack()
                    ? 3 : 4, RadarPacket.NONE));
        }
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void screen(final ScreenEvent.Opening event) {
        if (!active() || event.getNewScreen() == null) {
            return;
        }
        if (event.getNewScreen() instanceof PauseScreen) {
            close(true);
        } else {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        close(false);
    }

    @SubscribeEvent
    public static void hands(final RenderHandEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void scroll(final InputEvent.MouseScrollingEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void vanilla(final RenderGuiOverlayEvent.Pre event) {
        if (!active()) {
            return;
        }
        final String path = event.getOverlay().id().m_135815_();
        if (Set.of("hotbar", "player_health", "armor_level", "food_level", "air_level",
                "experience_bar", "item_name", "mount_health", "jump_bar", "crosshair").contains(path)) {
            event.setCanceled(true);
        }
    }
}
