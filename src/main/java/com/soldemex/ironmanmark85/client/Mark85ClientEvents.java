/*
 * Client-side input layer for the wearable suits. At the end of each client tick it reads key
 * mappings, mouse buttons and the scroll wheel, turns them into network packets for the server,
 * and keeps local state such as the deploy-wheel slot, target lock, analysis progress, beam charge
 * and repair part. The tick handler first resets everything when the player or dimension changes.
 * It then runs the key handlers and the per-feature tick helpers in a fixed order. Mouse and
 * interaction events cancel vanilla input whenever repair mode or the suit weapons own it, and
 * static getters expose this state, with per-tick cached target lookups, to HUD and screen code.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.item.DeployKeyIntent;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.item.VisorSystems;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.IronSpiderWebInputPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85BeamPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85FlightPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85LockTargetPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85RepairPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85TargetDeployPacket;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85ClientEvents {
    /**
     * Translation key of the controls-menu category that groups every mapping built by key().
     */
    private static final String CATEGORY = "key.categories.ironmanmark85";
    /**
     * Defaults below are GLFW key codes; players can rebind them, so the code reads the mappings
     * and never the raw keys. DEPLOY is read as a held key in tickDeployKey, not as clicks.
     */
    public static final KeyMapping DEPLOY = key("key.ironmanmark85.deploy", GLFW.GLFW_KEY_B);
    public static final KeyMapping HELMET = key("key.ironmanmark85.helmet", GLFW.GLFW_KEY_M);
    public static final KeyMapping ATTACK_MODE = key("key.ironmanmark85.attack_mode", GLFW.GLFW_KEY_R);
    public static final KeyMapping CYCLE_WEAPON = key("key.ironmanmark85.cycle_weapon", GLFW.GLFW_KEY_C);
    public static final KeyMapping UNIBEAM = key("key.ironmanmark85.unibeam", GLFW.GLFW_KEY_U);
    public static final KeyMapping MISSILE = key("key.ironmanmark85.missile", GLFW.GLFW_KEY_G);
    public static final KeyMapping SHIELD = key("key.ironmanmark85.shield", GLFW.GLFW_KEY_X);
    public static final KeyMapping ANALYZE = key("key.ironmanmark85.analyze", GLFW.GLFW_KEY_V);
    public static final KeyMapping REPAIR = key("key.ironmanmark85.repair_menu", GLFW.GLFW_KEY_Z);
    public static final KeyMapping NANOFORGE = key("key.ironmanmark85.nanoforge", GLFW.GLFW_KEY_N);
    public static final KeyMapping SELF_DESTRUCT = key("key.ironmanmark85.self_destruct", GLFW.GLFW_KEY_K);
    public static final KeyMapping MARK7_ESCAPE = key("key.ironmanmark85.mark7_escape", GLFW.GLFW_KEY_O);
    public static final KeyMapping NAVIGATE = key("key.ironmanmark85.navigate", GLFW.GLFW_KEY_J);
    public static final KeyMapping FORCED_LOCK = key("key.ironmanmark85.forced_lock", GLFW.GLFW_KEY_H);
    public static final KeyMapping JARVIS_MODE = key("key.ironmanmark85.jarvis_mode", GLFW.GLFW_KEY_Y);
    public static final KeyMapping LOCK_ON = key("key.ironmanmark85.lock_on", GLFW.GLFW_KEY_I);
    public static final KeyMapping OPTICAL_STEALTH = key("key.ironmanmark85.optical_stealth", GLFW.GLFW_KEY_F8);
    public static final KeyMapping RADAR = key("key.ironmanmark85.radar", GLFW.GLFW_KEY_P);
    public static final KeyMapping DRONES = key("key.ironmanmark85.drones", GLFW.GLFW_KEY_F9);

    /**
     * Index into Mark85Part.values() of the part that repair packets act on; scrolling while
     * REPAIR is held moves it with wrap-around.
     */
    private static int selectedPart;
    /**
     * Deploy-wheel slot: 0 is the whole-suit deploy and slot k maps to Mark85Part.values()[k - 1],
     * so it spans the part count plus one.
     */
    private static int deployWheelIndex;
    /**
     * Client ticks DEPLOY has been held with no screen open; reaching 10 opens the wheel.
     */
    private static int deployHoldTicks;
    private static boolean deployWasDown;
    /**
     * Set when a long DEPLOY hold opened the deployment screen; it stays set until the key is
     * released, so that release sends no deploy action.
     */
    private static boolean deployScreenConsumed;
    /**
     * Modifier intent captured at the moment DEPLOY was pressed, not at release.
     */
    private static DeployKeyIntent deployIntent = DeployKeyIntent.DEPLOY;
    private static boolean deployWheelOpen;
    private static boolean previousJumpDown;
    /**
     * Tick of the last jump press that may start a double tap; -100 keeps the first press after a
     * reset from pairing, since tickCount starts at zero.
     */
    private static int lastJumpTap = -100;
    /**
     * Entity id whose analysis progress is building, or -1 for none.
     */
    private static int analysisTargetId = -1;
    /**
     * Lock is held as id plus UUID so a reused id on another entity does not keep it; -1 and null
     * mean no lock.
     */
    private static int lockedTargetId = -1;
    private static UUID lockedTargetUuid;
    /**
     * Analysis progress from 0 to 100.
     */
    private static float analysisProgress;
    private static int stableLookTicks;
    /**
     * Ticks left before each hand may send another beam; set in sendBeam and counted down once per
     * client tick.
     */
    private static int leftBeamCooldown;
    private static int rightBeamCooldown;
    /**
     * Ticks to skip before the next flight or repair packet.
     */
    private static int flightPacketCooldown;
    private static int repairPacketCooldown;
    /**
     * Ticks SELF_DESTRUCT has been held, and whether this hold already sent its packet.
     */
    private static int selfDestructHoldTicks;
    private static boolean selfDestructSent;
    /**
     * Last web button state sent to the server, used to merge single-button events and to detect
     * changes.
     */
    private static boolean lastWebLeftDown, lastWebRightDown;
    /**
     * tickCount at the press of each button in attack mode, or -1 while that hand is not charging.
     */
    private static int leftBeamHoldStart = -1;
    private static int rightBeamHoldStart = -1;
    /**
     * Weapon selected at the press; a release with another weapon selected is discarded.
     */
    private static Mark85Weapon heldBeamWeapon;
    /**
     * Player UUID plus dimension id seen on the last tick; a change triggers a full reset.
     */
    private static String clientSessionIdentity = "";
    /**
     * The nearest-targets cache is valid for one tickCount value and one player entity id.
     */
    private static int sensorCacheTick = -1;
    private static int sensorCachePlayerId = -1;
    private static List<LivingEntity> sensorCache = List.of();
    /**
     * Player and level objects the analysis cache was computed for, compared by identity only.
     */
    private static Object analysisView;
    private static Object analysisWorld;

    private Mark85ClientEvents() {
    }

    /**
     * Adds each of the 19 mappings to the controls menu; a mapping built with key() but not listed
     * here would not show up there.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(DEPLOY);
        event.register(HELMET);
        event.register(ATTACK_MODE);
        event.register(CYCLE_WEAPON);
        event.register(UNIBEAM);
        event.register(MISSILE);
        event.register(SHIELD);
        event.register(ANALYZE);
        event.register(REPAIR);
        event.register(NANOFORGE);
        event.register(SELF_DESTRUCT);
        event.register(MARK7_ESCAPE);
        event.register(NAVIGATE);
        event.register(FORCED_LOCK);
        event.register(JARVIS_MODE);
        event.register(LOCK_ON);
        event.register(OPTICAL_STEALTH);
        event.register(RADAR);
        event.register(DRONES);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so every handler sees the state left by vanilla's own tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // With no player, as on the title screen or between worlds, all transient state and the
        // session key are dropped, so the next world starts clean.
        if (player == null) {
            resetClientTransientState();
            clientSessionIdentity = "";
            return;
        }

        // While the suit camera is active, drain every key click so none fires
        // once the camera is released.
        if (SuitCameraView.active()) {
            for (KeyMapping key : new KeyMapping[]{DEPLOY, HELMET, ATTACK_MODE, CYCLE_WEAPON, UNIBEAM, MISSILE, SHIELD, ANALYZE, REPAIR, NANOFORGE, SELF_DESTRUCT, MARK7_ESCAPE, NAVIGATE, FORCED_LOCK, JARVIS_MODE, LOCK_ON, OPTICAL_STEALTH, RADAR, DRONES}) {
                while (key.m_90859_()) {
                }
            }
            // Dropping these holds makes a self-destruct countdown restart from zero once the
            // camera ends.
            selfDestructHoldTicks = 0;
            selfDestructSent = false;
            // Cancel any beam charge in progress.
            rightBeamHoldStart = -1;
            leftBeamHoldStart = -1;
            // The camera ticks here, and the return skips every other handler, the tick helpers
            // below included.
            SuitCameraView.tick();
            return;
        }

        // Each queued click is consumed even when a screen is open, so presses made over a screen
        // do not fire later.
        while (DRONES.m_90859_()) {
            if (minecraft.f_91080_ == null) {
                minecraft.m_91152_(new DroneRequestScreen());
            }
        }
        // Keyboard shortcut for the radar dialog.
        while (RADAR.m_90859_()) {
            if (minecraft.f_91080_ == null) {
                Mark85Network.CHANNEL.sendToServer(new RadarPacket(
                        0, RadarPacket.NONE, RadarPacket.NONE, java.util.List.of()));
            }
        }

        // The key joins the player UUID and the dimension's resource location: respawning in the
        // same dimension keeps state, while a new dimension or account resets it.
        String sessionIdentity = player.m_20148_() + "@" + player.m_9236_().m_46472_().m_135782_();
        if (!sessionIdentity.equals(clientSessionIdentity)) {
            resetClientTransientState();
            clientSessionIdentity = sessionIdentity;
        }

        // Deploy works from the held state rather than clicks and drains its own click queue while
        // the key is down.
        tickDeployKey(minecraft, player);
        while (OPTICAL_STEALTH.m_90859_()) {
            if (minecraft.f_91080_ == null) {
                Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(16));
            }
        }

        // Each key below sends one action packet per queued click; the number is the action code
        // the server reads.
        while (HELMET.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(1));
        }
        while (ATTACK_MODE.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(2));
        }
        while (CYCLE_WEAPON.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(4));
        }
        while (UNIBEAM.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(6));
        }
        while (MISSILE.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(7));
        }
        while (SHIELD.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(5));
        }
        while (FORCED_LOCK.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(11));
        }
        // Sent only while the equipped stack is a Mark 7; clicks with any other suit are consumed
        // and dropped.
        while (JARVIS_MODE.m_90859_()) {
            ItemStack stack = Mark85Data.equipped(player);
            if (Mark85Data.isMark7(stack)) {
                Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(12));
            }
        }
        while (LOCK_ON.m_90859_()) {
            toggleTargetLock(minecraft, player);
        }
        // ANALYZE clicks try a forced-lock toggle, while holding ANALYZE separately drives
        // tickAnalysis.
        while (ANALYZE.m_90859_()) {
            trySendForcedLockToggle(minecraft, player);
        }
        while (MARK7_ESCAPE.m_90859_()) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(9));
        }
        while (NAVIGATE.m_90859_()) {
            ItemStack stack = Mark85Data.equipped(player);
            // Both branches need no open screen, a transformed suit and the arc online; flight
            // mode sends action 10, otherwise the navigation screen opens.
            if (minecraft.f_91080_ == null && !stack.m_41619_() && Mark85Data.transformed(stack) && !Mark85Data.arcOffline(stack)) {
                if (Mark85Data.flightMode(stack)) {
                    Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(10));
                } else {
                    minecraft.m_91152_(new Mark85NavigationScreen());
                }
            }
        }
        while (NANOFORGE.m_90859_()) {
            if (minecraft.f_91080_ != null || player == null) {
                continue;
            }
            ItemStack suit = Mark85Data.equipped(player);
            // Suits with nanoforge support open its screen only once transformed; a Mark 7 with no
            // part deployed sends action 15 instead.
            if (Mark85Data.supportsNanoforge(suit) && Mark85Data.transformed(suit)) {
                minecraft.m_91152_(new Mark85NanoforgeScreen());
            } else if (Mark85Data.isMark7(suit) && !Mark85Data.anyPartDeployed(suit)) {
                Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(15));
            }
        }
        // Cooldowns drop before the beam helper below runs on this tick. Example: a laser shot at
        // tick t sets 2, t+1 leaves 1 and blocks, and t+2 reaches 0 and fires, so the laser sends
        // every second tick.
        if (leftBeamCooldown > 0) {
            leftBeamCooldown--;
        }
        if (rightBeamCooldown > 0) {
            rightBeamCooldown--;
        }

        // Each helper reads the equipped stack itself, so one that returns early does not stop the
        // others.
        tickDoubleJumpFlight(minecraft, player);
        tickFlightControls(minecraft, player);
        tickAnalysis(minecraft, player);
        validateLockedTarget(minecraft, player);
        tickRepairHold(minecraft, player);
        tickSelfDestruct(player);
        tickIronSpiderWebInput(minecraft, player);
        tickBeamChargeEffect(minecraft, player);
    }

    @SubscribeEvent
    public static void onRenderGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Cancelling the Pre event for the chat panel hides vanilla chat while Mark85Hud asks for
        // it; other overlays pass through.
        if (event.getOverlay().id().equals(VanillaGuiOverlay.CHAT_PANEL.id()) && Mark85Hud.shouldSuppressVanillaChat()) {
            event.setCanceled(true);
        }
    }

    /**
     * Vanilla attack, use and pick clicks pass through three checks in order: repair mode takes
     * them first, a held projectile weapon keeps them vanilla, and attack mode suppresses them.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // With a screen open or no player, vanilla handling is left untouched.
        if (player == null || minecraft.f_91080_ != null) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }
        // Repair mode applies while REPAIR is held and the suit has a deployed part or a nonzero
        // mode: attack sends repair mode 0 and use sends mode 1, both for selectedPart, while pick
        // clicks are cancelled and send nothing.
        if (isRepairHeld() && (Mark85Data.anyPartDeployed(stack) || Mark85Data.mode(stack) != 0)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (event.isAttack()) {
                Mark85Network.CHANNEL.sendToServer(new Mark85RepairPacket(0, selectedPart));
            } else if (event.isUseItem()) {
                Mark85Network.CHANNEL.sendToServer(new Mark85RepairPacket(1, selectedPart));
            }
            return;
        }
        // A bow or crossbow in either hand keeps vanilla attack and use.
        if (holdingProjectileWeapon(player)) {
            return;
        }
        // In attack mode the suit weapons take over vanilla attack and use.
        if (Mark85Data.weaponHardwareOnline(stack) && Mark85Data.attackMode(stack) && (event.isAttack() || event.isUseItem())) {
            // Only the vanilla action is cancelled here; the beam itself comes from the raw mouse
            // handler.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    // Raw mouse buttons drive the suit weapons in attack mode: web input for the
    // Iron Spider, charged beams for the other suits.
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null || minecraft.f_91080_ != null) {
            return;
        }
        // Middle and extra mouse buttons are ignored.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT && event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        if (holdingProjectileWeapon(player)) {
            return;
        }
        if (stack.m_41619_()) {
            return;
        }
        if (isRepairHeld() || !Mark85Data.weaponHardwareOnline(stack) || !Mark85Data.attackMode(stack)) {
            return;
        }
        // Only the changed button comes from the event; the other is taken from the last state
        // sent, so pressing right while left is held sends (true, true), and any action other than
        // release counts as down.
        if (Mark85Data.isIronSpider(stack)) {
            event.setCanceled(true);
            boolean left = lastWebLeftDown;
            boolean right = lastWebRightDown;
            boolean down = event.getAction() != GLFW.GLFW_RELEASE;
            if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) left = down; else right = down;
            sendIronSpiderWebInput(left, right);
            return;
        }
        // Swallow press and release alike so the vanilla bindings never see them.
        event.setCanceled(true);
        boolean right = event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        // A press records the tick and weapon, and the release turns the held ticks into the
        // charge. Example: press at tickCount 100 and release at 130 gives charge 30, which
        // sendBeam answers with a 7-tick cooldown.
        if (event.getAction() == GLFW.GLFW_PRESS) {
            heldBeamWeapon = Mark85Data.weapon(stack);
            if (right) rightBeamHoldStart = player.f_19797_; else leftBeamHoldStart = player.f_19797_;
        } else if (event.getAction() == GLFW.GLFW_RELEASE) {
            int start = right ? rightBeamHoldStart : leftBeamHoldStart;
            int charge = start < 0 ? 0 : Math.max(0, player.f_19797_ - start);
            if (right) rightBeamHoldStart = -1; else leftBeamHoldStart = -1;
            // Laser releases send nothing here because tickBeamChargeEffect fires the laser on
            // each tick it is held.
            if (Mark85Data.weapon(stack) == Mark85Weapon.LASER) return;
            // A release after a weapon switch, or with no recorded press (start -1), is dropped;
            // the hold start was already cleared above in both cases.
            if (Mark85Data.weapon(stack) != heldBeamWeapon || start < 0) return;
            sendBeam(right, charge);
        }
    }

    /**
     * Scrolling moves the deploy wheel when it is open, else the repair part while REPAIR is held;
     * otherwise vanilla scrolling continues.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        if (Mark85Data.equipped(minecraft.f_91074_).m_41619_()) {
            return;
        }
        if (deployWheelOpen) {
            // Scrolling down (negative delta) moves to the next slot. floorMod wraps both ways, so
            // scrolling up from slot 0 gives -1 mod (parts + 1), the last part slot.
            int direction = event.getScrollDelta() < 0.0 ? 1 : -1;
            deployWheelIndex = Math.floorMod(deployWheelIndex + direction, Mark85Part.values().length + 1);
            event.setCanceled(true);
            return;
        }
        if (!isRepairHeld()) {
            return;
        }
        int direction = event.getScrollDelta() < 0.0 ? 1 : -1;
        // Repair selection wraps over the parts only, with no whole-suit slot.
        selectedPart = Math.floorMod(selectedPart + direction, Mark85Part.values().length);
        event.setCanceled(true);
    }

    /**
     * Reads the held state, not clicks, so it is true on every tick that REPAIR stays down.
     */
    public static boolean isRepairHeld() {
        return REPAIR.m_90857_();
    }

    public static int selectedPartIndex() {
        return selectedPart;
    }

    public static boolean isDeployWheelOpen() {
        return deployWheelOpen;
    }

    public static int deployWheelIndex() {
        return deployWheelIndex;
    }

    public static float analysisProgress() {
        return analysisProgress;
    }

    /**
     * Charge fraction for the HUD, where 80 ticks is full and the partial tick smooths it between
     * ticks. Example: held 40 ticks at partial 0.5 gives 40.5 / 80, about 0.51. The laser reads
     * full while held, and a weapon that differs from the one recorded at the press reads 0.
     */
    public static float weaponCharge(boolean right) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || Minecraft.m_91087_().f_91080_ != null) {
            return 0;
        }
        ItemStack stack = Mark85Data.equipped(player);
        int start = right ? rightBeamHoldStart : leftBeamHoldStart;
        if (stack.m_41619_() || !Mark85Data.attackMode(stack) || Mark85Data.weapon(stack) != heldBeamWeapon || start < 0) {
            return 0;
        }
        if (Mark85Data.weapon(stack) == Mark85Weapon.LASER) {
            return 1F;
        }
        return Mth.m_14036_((player.f_19797_ - start + Minecraft.m_91087_().m_91296_()) / 80F, 0F, 1F);
    }

    /**
     * The locked id is resolved in the current level and returned only while it is alive, not
     * spectating and, when a UUID was stored, matching it; an unloaded or invalid entity gives
     * null without clearing the lock.
     */
    public static LivingEntity currentLockTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (lockedTargetId < 0 || minecraft.f_91073_ == null) {
            return null;
        }
        Entity entity = minecraft.f_91073_.m_6815_(lockedTargetId);
        if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_5833_() && (lockedTargetUuid == null || lockedTargetUuid.equals(living.m_20148_()))) {
            return living;
        }
        return null;
    }

    /** Explicit lock wins; otherwise the recent combat contact recorded on the suit. */
    public static LivingEntity currentCombatTarget() {
        LivingEntity locked = currentLockTarget();
        if (locked != null) return locked;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return null;
        ItemStack stack = Mark85Data.equipped(minecraft.f_91074_);
        if (stack.m_41619_()) return null;
        CompoundTag data = Mark85Data.data(stack);
        // The contact is stale once CombatContactUntil is at or before the current game time, or
        // when no UUID was stored; an absent long reads as 0 and so also counts as stale.
        if (data.m_128454_("CombatContactUntil") <= minecraft.f_91073_.m_46467_() || !data.m_128403_("CombatContactUUID")) return null;
        Entity entity = minecraft.f_91073_.m_6815_(data.m_128451_("CombatContactId"));
        // The UUID check keeps a stored id that now belongs to another entity from being returned.
        return entity instanceof LivingEntity living && living.m_6084_() && living.m_20148_().equals(data.m_128342_("CombatContactUUID")) ? living : null;
    }

    // The analysis target is looked up at most once per tick for the current player and level.
    private static int analysisTick = Integer.MIN_VALUE;
    private static LivingEntity cachedAnalysis;

    public static LivingEntity currentAnalysisTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // Recomputed when the player object, level object or tickCount changes; the identity
        // checks catch a respawn or level swap even when tickCount repeats.
        if (analysisView != mc.f_91074_ || analysisWorld != mc.f_91073_ || analysisTick != mc.f_91074_.f_19797_) {
            analysisView = mc.f_91074_;
            analysisWorld = mc.f_91073_;
            analysisTick = mc.f_91074_.f_19797_;
            cachedAnalysis = findAnalysisTarget();
        }
        // Checked on every read because a cached entity may die or be removed later in the same
        // tick.
        return cachedAnalysis != null && cachedAnalysis.m_6084_() && !cachedAnalysis.m_213877_() ? cachedAnalysis : null;
    }

    /**
     * The vanilla crosshair hit wins outright, even with the optics offline; otherwise a ray of 72
     * blocks, or 96 with hasEdith, returns the closest living non-spectator it hits.
     */
    private static LivingEntity findAnalysisTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91077_ instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity living) {
            return living;
        }
        Player player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || !analysisOpticsOnline(player)) {
            return null;
        }
        double range = hasEdith(player) ? 96.0 : 72.0;
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(range));
        // The search box sweeps the player's box along the look vector and grows 3.5 blocks each
        // way so entities near the ray are candidates; the ray test then decides.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(3.5);
        EntityHitResult result = ProjectileUtil.m_37304_(
                minecraft.f_91073_,
                player,
                start,
                end,
                box,
                entity -> entity instanceof LivingEntity && entity.m_6084_() && !entity.m_5833_());
        return result != null && result.m_82443_() instanceof LivingEntity living ? living : null;
    }

    /**
     * Living players and mobs around the player, nearest first; up to 16 are cached
     * per tick and the first maxCount of them are returned.
     */
    public static List<LivingEntity> sensorTargets(int maxCount) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (maxCount <= 0 || player == null || minecraft.f_91073_ == null || !analysisOpticsOnline(player)) return List.of();
        if (sensorCacheTick != player.f_19797_ || sensorCachePlayerId != player.m_19879_()) {
            double range = hasEdith(player) ? 96.0 : 72.0;
            // Vertical reach is 0.55 of the range, so a 72-block range searches 39.6 blocks up and
            // down.
            AABB box = player.m_20191_().m_82377_(range, range * 0.55, range);
            // Sorting on squared distance gives the same order as true distance without a square
            // root.
            sensorCache = minecraft.f_91073_.m_6443_(LivingEntity.class, box,
                            entity -> entity.m_6084_() && entity != player && !entity.m_5833_()
                                    && (entity instanceof Player || entity instanceof Mob))
                    .stream()
                    .sorted(Comparator.comparingDouble(entity -> entity.m_20280_(player)))
                    .limit(16)
                    .toList();
            sensorCacheTick = player.f_19797_;
            sensorCachePlayerId = player.m_19879_();
        }
        // The result is a view over at most 16 cached entries, so a maxCount above 16 still
        // returns no more than 16.
        return sensorCache.subList(0, Math.min(maxCount, sensorCache.size()));
    }

    public static boolean analysisCompleteFor(LivingEntity entity) {
        // Progress decays by 2.5 once ANALYZE is released, so this turns false on the first tick
        // after release.
        return entity != null && entity.m_19879_() == analysisTargetId && analysisProgress >= 100f;
    }

    private static KeyMapping key(String name, int key) {
        // Each mapping is active in game only, so it does not clash with keys used in menus; it
        // reads a keyboard key and sits in the shared category.
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, key, CATEGORY);
    }

    private static void toggleTargetLock(Minecraft minecraft, Player player) {
        // With a screen open or the optics offline it only shows the no-target message and leaves
        // any lock for validateLockedTarget to clear.
        if (minecraft.f_91080_ != null || !analysisOpticsOnline(player)) {
            player.m_5661_(Component.m_237115_("message.ironmanmark85.lock_no_target"), true);
            return;
        }
        // An existing lock is released; otherwise the target nearest the crosshair is locked.
        if (lockedTargetId >= 0 || lockedTargetUuid != null) {
            clearTargetLock(true);
            return;
        }
        LivingEntity target = centerLockCandidate(minecraft, player);
        if (target == null || target == player) {
            // Finding no target still sends -1, so the server's lock state matches the client's.
            clearTargetLock(true);
            player.m_5661_(Component.m_237115_("message.ironmanmark85.lock_no_target"), true);
            return;
        }
        // The client stores the id and UUID, but the server is told only the id.
        lockedTargetId = target.m_19879_();
        lockedTargetUuid = target.m_20148_();
        Mark85Network.CHANNEL.sendToServer(new Mark85LockTargetPacket(target.m_19879_()));
    }

    /**
     * An entity not present in the level keeps the lock; only a present entity that is not living,
     * is the player, is dead, is spectating or has another UUID drops it.
     */
    private static void validateLockedTarget(Minecraft minecraft, Player player) {
        if (lockedTargetId < 0) {
            return;
        }
        if (minecraft.f_91073_ == null || !analysisOpticsOnline(player)) {
            clearTargetLock(true);
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(lockedTargetId);
        if (entity != null && (!(entity instanceof LivingEntity living) || living == player || !living.m_6084_() || living.m_5833_() || (lockedTargetUuid != null && !lockedTargetUuid.equals(living.m_20148_())))) {
            clearTargetLock(true);
        }
    }

    private static void clearTargetLock(boolean notifyServer) {
        lockedTargetId = -1;
        lockedTargetUuid = null;
        // No packet is sent when there is no connection to the server.
        if (notifyServer && Minecraft.m_91087_().m_91403_() != null) {
            Mark85Network.CHANNEL.sendToServer(new Mark85LockTargetPacket(-1));
        }
    }

    /**
     * Prefers the analysis target; otherwise it scores entities in a box swept along the view out
     * to lockRange (144, or 192 with hasEdith) and grown by 9, 6 and 9 blocks.
     */
    private static LivingEntity centerLockCandidate(Minecraft minecraft, Player player) {
        LivingEntity direct = currentAnalysisTarget();
        if (direct != null && direct != player && direct.m_6084_() && !direct.m_5833_()) {
            return direct;
        }
        if (minecraft.f_91073_ == null) {
            return null;
        }
        double range = lockRange(player);
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB area = player.m_20191_().m_82369_(look.m_82490_(range)).m_82377_(9.0, 6.0, 9.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity living : minecraft.f_91073_.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && entity != player && !entity.m_5833_())) {
            Vec3 toTarget = living.m_146892_().m_82546_(start);
            double distance = toTarget.m_82553_();
            // Entities closer than 0.35 blocks to the eyes or beyond the range are skipped.
            if (distance < 0.35 || distance > range) {
                continue;
            }
            double dot = toTarget.m_82541_().m_82526_(look);
            // A dot of at least 0.965 keeps targets within about 15 degrees of the view line, and
            // line of sight is required too.
            if (dot < 0.965 || !player.m_142582_(living)) {
                continue;
            }
            // Angle dominates the score: dot 0.99 at 40 blocks scores 12 + 0.6 = 12.6, which beats
            // dot 0.98 at 10 blocks, scoring 24 + 0.15 = 24.15.
            double score = (1.0 - dot) * 1200.0 + distance * 0.015;
            if (score < bestScore) {
                bestScore = score;
                best = living;
            }
        }
        return best;
    }

    private static double lockRange(Player player) {
        return hasEdith(player) ? 192.0 : 144.0;
    }

    /**
     * A held-key state machine: the press captures the intent, a 10-tick hold with plain DEPLOY
     * intent opens the wheel (or the Mark 7 deployment screen), and the release sends either the
     * wheel choice or the action for the intent.
     */
    private static void tickDeployKey(Minecraft minecraft, Player player) {
        // Once that screen has opened, the hold is ignored until DEPLOY is let go, so the press
        // that opened it never also deploys.
        if (deployScreenConsumed) {
            if (!DEPLOY.m_90857_()) {
                deployScreenConsumed = false;
            }
            deployWasDown = false;
            deployHoldTicks = 0;
            deployWheelOpen = false;
            return;
        }
        // An open screen counts as released, so opening one mid-hold runs the release branch,
        // whose screen check then sends nothing.
        boolean down = DEPLOY.m_90857_() && minecraft.f_91080_ == null;
        if (down && !deployWasDown) {
            // Shift and control are read once, on the press edge.
            deployIntent = DeployKeyIntent.capture(Screen.m_96638_(), Screen.m_96637_());
        }
        if (down) {
            deployHoldTicks++;
            // Clicks are drained while the key is held so the queue stays empty.
            while (DEPLOY.m_90859_()) {
            }
            if (deployHoldTicks >= 10 && deployIntent == DeployKeyIntent.DEPLOY && !Mark85Data.equipped(player).m_41619_()) {
                deployWheelOpen = true;
                // A Mark 7 opens the deployment screen instead of the wheel.
                if (Mark85Data.isMark7(Mark85Data.equipped(player))) {
                    minecraft.m_91152_(new Mark42DeploymentScreen());
                    deployScreenConsumed = true;
                    deployWheelOpen = false;
                }
            }
        }
        if (!down && deployWasDown) {
            ItemStack stack = Mark85Data.equipped(player);
            if (!stack.m_41619_() && minecraft.f_91080_ == null) {
                if (deployWheelOpen) {
                    sendDeployWheelSelection();
                } else if (deployHoldTicks > 0) {
                    // A short tap sends 0, 13 or 14 depending on the captured intent.
                    int action = switch (deployIntent) {
                        case DEPLOY -> 0;
                        case REMOTE -> 13;
                        case SHIFT_DEPLOY -> 14;
                    };
                    Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(action));
                }
            }
            deployHoldTicks = 0;
            deployWheelOpen = false;
        }
        if (!down && !deployWasDown) {
            deployHoldTicks = 0;
        }
        // Stored last so the next tick can detect press and release edges.
        deployWasDown = down;
    }

    /**
     * A deploymentTarget other than the player gets the wheel index unchanged, slot 0 included.
     * Otherwise slot 0 sends action 0 and slot k sends 20 + (k - 1), clamped to the last part; for
     * example, slot 3 sends action 22.
     */
    private static void sendDeployWheelSelection() {
        LivingEntity target = deploymentTarget();
        if (target != null && Minecraft.m_91087_().f_91074_ != null && target != Minecraft.m_91087_().f_91074_) {
            Mark85Network.CHANNEL.sendToServer(new Mark85TargetDeployPacket(target.m_19879_(), deployWheelIndex));
            return;
        }
        if (deployWheelIndex == 0) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(0));
            return;
        }
        int partIndex = Mth.m_14045_(deployWheelIndex - 1, 0, Mark85Part.values().length - 1);
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(20 + partIndex));
    }

    /**
     * Prefers a visible, non-allied player within 96 blocks closest to the view direction;
     * otherwise the analysis target, unless that is a suit entity.
     */
    public static LivingEntity deploymentTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // The facing test takes the dot of the unit vector to each player's eyes with the look
        // vector: above 0.65 keeps players within about 49 degrees, squared distance is compared
        // with 96 * 96, and the smallest 1 - dot picks the most centred.
        LivingEntity preferred = mc.f_91073_.m_6907_().stream()
                .filter(p -> p != mc.f_91074_ && p.m_6084_() && !p.m_5833_() && !p.m_20177_(mc.f_91074_)
                        && mc.f_91074_.m_20280_(p) < 96.0 * 96.0 && mc.f_91074_.m_142582_(p)
                        && p.m_146892_().m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82526_(mc.f_91074_.m_20154_()) > 0.65)
                .min(Comparator.comparingDouble(p -> 1.0 - p.m_146892_().m_82546_(mc.f_91074_.m_146892_()).m_82541_().m_82526_(mc.f_91074_.m_20154_())))
                .orElse(null);
        if (preferred != null) return preferred;
        LivingEntity target = currentAnalysisTarget();
        // Suit entities are excluded from the fallback.
        return target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity ? null : target;
    }

    /**
     * Sends a forced-lock request, wheel index -1, only when both the player and the analysis
     * target wear a Mark 7 and the target's suit is marked remote; it returns whether the packet
     * was sent.
     */
    private static boolean trySendForcedLockToggle(Minecraft minecraft, Player player) {
        if (minecraft.f_91080_ != null) {
            return false;
        }

        ItemStack ownStack = Mark85Data.equipped(player);
        if (ownStack.m_41619_() || !Mark85Data.isMark7(ownStack)) {
            return false;
        }

        LivingEntity target = currentAnalysisTarget();
        if (target == null || target == player) {
            return false;
        }

        ItemStack targetStack = Mark85Data.equipped(target);
        if (targetStack.m_41619_() || !Mark85Data.isMark7(targetStack) || !Mark85Data.remoteSuit(targetStack)) {
            return false;
        }

        // Forced Lock command
        Mark85Network.CHANNEL.sendToServer(new Mark85TargetDeployPacket(target.m_19879_(), -1));
        return true;
    }

    /**
     * Holding SELF_DESTRUCT for 60 ticks with a suit equipped sends action 8 once, and the flag
     * blocks repeats until release resets both counter and flag. Clicks are drained on every path
     * because only the held state matters.
     */
    private static void tickSelfDestruct(Player player) {
        if (!SELF_DESTRUCT.m_90857_()) {
            selfDestructHoldTicks = 0;
            selfDestructSent = false;
            while (SELF_DESTRUCT.m_90859_()) {}
            return;
        }
        while (SELF_DESTRUCT.m_90859_()) {}
        // Taking the suit off mid-hold restarts the count but keeps selfDestructSent.
        if (Mark85Data.equipped(player).m_41619_()) {
            selfDestructHoldTicks = 0;
            return;
        }
        selfDestructHoldTicks++;
        if (!selfDestructSent && selfDestructHoldTicks >= 60) {
            Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(8));
            selfDestructSent = true;
        }
    }

    /**
     * A ProjectileWeaponItem such as a bow or crossbow in either hand hands mouse input back to
     * vanilla.
     */
    private static boolean holdingProjectileWeapon(Player player) {
        return player.m_21205_().m_41720_() instanceof ProjectileWeaponItem || player.m_21206_().m_41720_() instanceof ProjectileWeaponItem;
    }

    private static void tickIronSpiderWebInput(Minecraft minecraft, Player player) {
        ItemStack stack = Mark85Data.equipped(player);
        // When the Iron Spider cannot use webs, one all-released packet goes out if a button was
        // last reported down, and the stored state is cleared.
        if (minecraft.f_91080_ != null || holdingProjectileWeapon(player) || isRepairHeld() || !minecraft.m_91302_() || stack.m_41619_() || !Mark85Data.isIronSpider(stack) || !Mark85Data.transformed(stack) || !Mark85Data.attackMode(stack) || Mark85Data.arcOffline(stack)) {
            if (lastWebLeftDown || lastWebRightDown) sendIronSpiderWebInput(false, false);
            lastWebLeftDown = false;
            lastWebRightDown = false;
            return;
        }
        // GLFW is polled directly each tick, so the server hears a release even when no release
        // event was handled here.
        long window = minecraft.m_91268_().m_85439_();
        boolean left = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean right = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        // A packet is sent on every tick a button is held, and once more on the tick both are up.
        if (left || right || left != lastWebLeftDown || right != lastWebRightDown) sendIronSpiderWebInput(left, right);
    }
    private static void sendIronSpiderWebInput(boolean left, boolean right) {
        Mark85Network.CHANNEL.sendToServer(new IronSpiderWebInputPacket(left, right));
        lastWebLeftDown = left;
        lastWebRightDown = right;
    }

    /**
     * A second jump press within 10 ticks of the first, while off the ground, sends action 3, and
     * lastJumpTap then goes to -100 so a third tap starts a new pair. Example: taps at ticks 200
     * and 207 in the air trigger it, while a tap on the ground only records its tick.
     */
    private static void tickDoubleJumpFlight(Minecraft minecraft, Player player) {
        ItemStack stack = Mark85Data.equipped(player);
        boolean jumpDown = minecraft.f_91066_.f_92089_.m_90857_();
        // Edge-triggered on the jump key, and only with flight hardware showing and the arc
        // online.
        if (jumpDown && !previousJumpDown && !stack.m_41619_() && flightHardwareVisible(stack) && !Mark85Data.arcOffline(stack)) {
            int now = player.f_19797_;
            if (!player.m_20096_() && now - lastJumpTap <= 10) {
                Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(3));
                lastJumpTap = -100;
            } else {
                lastJumpTap = now;
            }
        }
        previousJumpDown = jumpDown;
    }

    private static void tickFlightControls(Minecraft minecraft, Player player) {
        ItemStack stack = Mark85Data.equipped(player);
        // A remote-controlled Mark 7 always sends input; other suits need flight mode, a deployed
        // leg and the arc online.
        boolean remote = !stack.m_41619_() && Mark85Data.isMark7(stack) && Mark85Data.remoteControl(stack);
        if (stack.m_41619_() || (!remote && (!Mark85Data.flightMode(stack) || !flightHardwareVisible(stack) || Mark85Data.arcOffline(stack)))) {
            flightPacketCooldown = 0;
            return;
        }
        if (flightPacketCooldown > 0) {
            flightPacketCooldown--;
            return;
        }
        flightPacketCooldown = 0;
        // One packet goes out per active tick, with each movement axis in -1..1 where opposite
        // keys cancel to 0, plus the jump, shift and sprint key states.
        float forward = 0F;
        float strafe = 0F;
        if (minecraft.f_91066_.f_92085_.m_90857_()) forward += 1F;
        if (minecraft.f_91066_.f_92087_.m_90857_()) forward -= 1F;
        if (minecraft.f_91066_.f_92086_.m_90857_()) strafe += 1F;
        if (minecraft.f_91066_.f_92088_.m_90857_()) strafe -= 1F;
        Mark85Network.CHANNEL.sendToServer(new Mark85FlightPacket(forward, strafe, minecraft.f_91066_.f_92089_.m_90857_(), minecraft.f_91066_.f_92090_.m_90857_(), false, minecraft.f_91066_.f_92091_.m_90857_()));
    }

    private static void tickAnalysis(Minecraft minecraft, Player player) {
        LivingEntity target = currentAnalysisTarget();
        // Holding ANALYZE on a target with online optics adds 34 per tick, or 42 with hasEdith,
        // capped at 100, so both finish on the third tick (34, 68, 100 or 42, 84, 100).
        boolean active = target != null && Mark85ClientEvents.ANALYZE.m_90857_() && analysisOpticsOnline(player);
        if (!active) {
            stableLookTicks = 0;
            // Otherwise progress falls 2.5 per tick and the target id is forgotten at 0, so a full
            // bar takes 40 ticks to clear.
            analysisProgress = Math.max(0F, analysisProgress - 2.5F);
            if (analysisProgress <= 0F) {
                analysisTargetId = -1;
            }
            return;
        }
        // A new target restarts progress from 0.
        if (target.m_19879_() != analysisTargetId) {
            analysisTargetId = target.m_19879_();
            analysisProgress = 0F;
            stableLookTicks = 0;
        }
        stableLookTicks++;
        float speed = hasEdith(player) ? 42F : 34F;
        analysisProgress = Math.min(100F, analysisProgress + speed);
    }

    private static void tickRepairHold(Minecraft minecraft, Player player) {
        if (minecraft.f_91080_ != null || !isRepairHeld()) {
            repairPacketCooldown = 0;
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        // The same condition as in onInteraction decides whether repair mode applies.
        if (stack.m_41619_() || (!Mark85Data.anyPartDeployed(stack) && Mark85Data.mode(stack) == 0)) {
            repairPacketCooldown = 0;
            return;
        }
        if (repairPacketCooldown > 0) {
            repairPacketCooldown--;
            return;
        }
        long window = minecraft.m_91268_().m_85439_();
        boolean left = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean right = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        if (!left && !right) {
            repairPacketCooldown = 0;
            return;
        }
        // Left wins when both buttons are down; a cooldown of 1 skips one tick, so packets go out
        // every second tick while a button is held.
        int mode = left ? 0 : 1;
        Mark85Network.CHANNEL.sendToServer(new Mark85RepairPacket(mode, selectedPart));
        repairPacketCooldown = 1;
    }

    private static void sendBeam(boolean rightHand) {
        sendBeam(rightHand, 0);
    }

    private static void sendBeam(boolean rightHand, int chargeTicks) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // The cooldown blocks a second shot from the same hand: 2 ticks for the laser, 7 for a
        // charge over 25 ticks, else 4. The charge is clamped to 0..80, the same limit
        // weaponCharge treats as full.
        int cooldown = Mark85Data.weapon(Mark85Data.equipped(player)) == Mark85Weapon.LASER ? 2 : chargeTicks > 25 ? 7 : 4;
        if (rightHand) {
            if (rightBeamCooldown > 0) return;
            rightBeamCooldown = cooldown;
        } else {
            if (leftBeamCooldown > 0) return;
            leftBeamCooldown = cooldown;
        }
        Mark85Network.CHANNEL.sendToServer(new Mark85BeamPacket(rightHand, Mth.m_14045_(chargeTicks, 0, 80)));
    }

    // Fires the laser continuously while a button is held, or shows charge particles for the other weapons.
    private static void tickBeamChargeEffect(Minecraft minecraft, Player player) {
        ItemStack stack = Mark85Data.equipped(player);
        // Losing any condition clears both hold starts, so a charge cannot carry across a screen,
        // a suit change or leaving attack mode.
        if (minecraft.f_91080_ != null || holdingProjectileWeapon(player) || isRepairHeld() || !minecraft.m_91302_() || stack.m_41619_() || Mark85Data.isIronSpider(stack) || !Mark85Data.weaponHardwareOnline(stack) || !Mark85Data.attackMode(stack) || Mark85Data.arcOffline(stack)) {
            leftBeamHoldStart = -1;
            rightBeamHoldStart = -1;
            return;
        }
        // Switching weapon mid-hold cancels the charge and adopts the new weapon.
        if (heldBeamWeapon != Mark85Data.weapon(stack)) {
            leftBeamHoldStart = -1; rightBeamHoldStart = -1; heldBeamWeapon = Mark85Data.weapon(stack);
        }
        // The laser is sent on each tick a hold is active, paced by its 2-tick cooldown.
        if (Mark85Data.weapon(stack) == Mark85Weapon.LASER) {
            if (leftBeamHoldStart >= 0) sendBeam(false, 0);
            if (rightBeamHoldStart >= 0) sendBeam(true, 0);
            return;
        }
        if (leftBeamHoldStart >= 0) spawnChargeParticle(player, false, player.f_19797_ - leftBeamHoldStart);
        if (rightBeamHoldStart >= 0) spawnChargeParticle(player, true, player.f_19797_ - rightBeamHoldStart);
    }

    private static void spawnChargeParticle(Player player, boolean rightHand, int ticks) {
        // Particles start at hold tick 4 and then appear on even ticks only.
        if (player.m_9236_() == null || ticks < 3 || ticks % 2 != 0) return;
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking almost straight up or down leaves no horizontal look, so the yaw gives the
        // forward direction instead.
        if (flat.m_82556_() < 0.001D) {
            flat = new Vec3(-Math.sin(Math.toRadians(player.m_146908_())), 0.0D, Math.cos(Math.toRadians(player.m_146908_())));
        } else {
            flat = flat.m_82541_();
        }
        // (z, 0, -x) is perpendicular to the flat forward vector, and 0.34 to either side places
        // the hand.
        Vec3 side = new Vec3(flat.f_82481_, 0.0D, -flat.f_82479_).m_82490_(rightHand ? 0.34D : -0.34D);
        // The point sits 0.55 along the look from the eyes, shifted sideways and 0.42 down.
        Vec3 hand = player.m_146892_().m_82549_(look.m_82490_(0.55D)).m_82549_(side).m_82520_(0.0D, -0.42D, 0.0D);
        // Intensity grows with hold time: 4 ticks gives 0.089, raised to the 0.15 floor, and 45
        // ticks or more gives 1. It scales a random drift of up to 0.0125 per axis.
        double intensity = Mth.m_14008_(ticks / 45D, 0.15D, 1.0D);
        player.m_9236_().m_7106_(ParticleTypes.f_175830_, hand.f_82479_, hand.f_82480_, hand.f_82481_, (player.m_217043_().m_188500_() - 0.5D) * 0.025D * intensity,
                (player.m_217043_().m_188500_() - 0.5D) * 0.025D * intensity, (player.m_217043_().m_188500_() - 0.5D) * 0.025D * intensity);
        // Past 22 hold ticks, a second particle type is added at the hand with no motion.
        if (ticks > 22) player.m_9236_().m_7106_(ParticleTypes.f_123810_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 0.0D, 0.0D, 0.0D);
    }

    /** All client state is per-session; a new player/dimension must not inherit it. */
    private static void resetClientTransientState() {
        deployHoldTicks = 0;
        deployWasDown = false;
        deployScreenConsumed = false;
        deployIntent = DeployKeyIntent.DEPLOY;
        deployWheelOpen = false;
        previousJumpDown = false;
        lastJumpTap = -100;
        analysisTargetId = -1;
        analysisProgress = 0F;
        stableLookTicks = 0;
        lockedTargetId = -1;
        lockedTargetUuid = null;
        leftBeamCooldown = 0;
        rightBeamCooldown = 0;
        flightPacketCooldown = 0;
        repairPacketCooldown = 0;
        selfDestructHoldTicks = 0;
        selfDestructSent = false;
        lastWebLeftDown = false;
        lastWebRightDown = false;
        leftBeamHoldStart = -1;
        rightBeamHoldStart = -1;
        // The sensor cache is cleared too; the analysis cache is keyed by object identity and
        // renews itself.
        sensorCacheTick = -1;
        sensorCachePlayerId = -1;
        sensorCache = List.of();
    }

    private static boolean flightHardwareVisible(ItemStack stack) {
        // The Iron Spider never counts; other suits need at least one leg deployed.
        if (Mark85Data.isIronSpider(stack)) {
            return false;
        }
        return Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG) || Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG);
    }

    private static boolean analysisOpticsOnline(Player player) {
        // hasEdith skips every suit check; otherwise the visor must be online, the arc on, the
        // helmet closed and unbroken, and the helmet deployed or the suit transformed.
        if (hasEdith(player)) {
            return true;
        }
        ItemStack stack = Mark85Data.equipped(player);
        return !stack.m_41619_()
                && VisorSystems.online(stack)
                && !Mark85Data.arcOffline(stack)
                && !Mark85Data.helmetOpen(stack)
                && !Mark85Data.isPartBroken(stack, Mark85Part.HELMET)
                && (Mark85Data.partDeployed(stack, Mark85Part.HELMET) || Mark85Data.transformed(stack));
    }

    private static boolean hasEdith(Player player) {
        // Reads the head slot, so the glasses count only while worn there.
        return OpticalConcealment.glasses(player.m_6844_(EquipmentSlot.HEAD));
    }

}
