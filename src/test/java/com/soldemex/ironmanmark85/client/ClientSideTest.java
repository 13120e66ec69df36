/*
 * Boots with the client and drives it as a user would: keys, mouse buttons and typed characters go
 * through Minecraft, and each Launcher.tick advances both sides. Results are read from the server
 * player's suit data, the level's entities and the chat packets sent to that player. The server
 * player and the local player each hold their own copy of the suit, so a test must set a value on
 * whichever side the checked code reads. After each test, reset closes any open screen, releases
 * every key, drains queued presses and empties both players' equipment and inventories, so nothing
 * carries over into the next test.
 */
package com.soldemex.ironmanmark85.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitState;
import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import com.soldemex.ironmanmark85.server.WorldRewind;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/** The client side as the host joins it: keys and clicks go in through Minecraft, packets through Mark85Network.CHANNEL. */
class ClientSideTest {
    static Minecraft mc;
    static ServerPlayer player;
    static LocalPlayer local;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(true);
        mc = Minecraft.m_91087_();
        player = Launcher.player;
        local = mc.f_91074_;
    }

    @AfterEach
    void reset() {
        // Closes any screen a test left open.
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
        // Forgets every key the input layer still counts as held.
        InputConstants.HELD.clear();
        for (KeyMapping key : KeyMapping.ALL) {
            key.m_7249_(false);
            // The empty loop repeats the call until it returns false, draining presses the key
            // still has queued, so an unhandled press cannot fire in the next test.
            while (key.m_90859_()) { }
        }
        for (var p : new Player[] {player, local}) {
            for (EquipmentSlot slot : EquipmentSlot.values()) p.m_8061_(slot, ItemStack.f_41583_);
            p.m_150109_().m_6211_();
        }
        // Two ticks carry the cleared state through both sides before the next test starts.
        ticks(2);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) Launcher.tick();
    }

    static void tap(int key) {
        // Press and release each get their own tick, so per-tick key handling sees the key down
        // once and then up.
        mc.key(key, true);
        Launcher.tick();
        mc.key(key, false);
        Launcher.tick();
    }

    /** The suit on the server player, and a copy as the client sees it. */
    static ItemStack wear(ItemStack suit, boolean deployed) {
        Mark85Data.setAllPartsDeployed(suit, deployed);
        Mark85Data.setOwner(suit, player.m_20148_());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        // The copy is made after the owner and deploy flags are set, so both sides start equal;
        // later changes to either stack are not passed on by this method.
        local.m_8061_(EquipmentSlot.CHEST, suit.m_41777_());
        return suit;
    }

    static ItemStack mark85() {
        return wear(new ItemStack(ModItems.MARK_85.get()), true);
    }

    /** Clicks the open screen's button whose label or tooltip is this text. */
    static void press(String label) {
        // Labels are compared as the tests pass them, as translation keys; a widget matches on its
        // own message or on its tooltip's message, and a null tooltip counts as no match.
        Predicate<AbstractWidget> named = w -> label.equals(w.message.getString()) || w.tooltip != null && label.equals(w.tooltip.message().getString());
        // The first matching Button is taken; when none matches, an AssertionError names the
        // label.
        AbstractWidget button = mc.f_91080_.children.stream().filter(w -> w instanceof Button && named.test(w)).findFirst().orElseThrow(() -> new AssertionError(label));
        // The click lands one pixel inside the button's top-left corner; false from mouseClick
        // means nothing took the click.
        assertTrue(mc.mouseClick(button.x + 1, button.y + 1, 0), label);
    }

    static String lastMessage() {
        // The newest packet sent to the player must be chat, or this cast fails.
        return ((ClientboundSystemChatPacket) player.f_8906_.sent.peekLast()).content().getString();
    }

    @SuppressWarnings("unchecked")
    static Map<ServerPlayer, UUID> lockedTargets() {
        try {
            // LOCKED_TARGETS is private, so it is reached by reflection; the map itself is
            // returned, so later reads see later locks and unlocks.
            Field field = Mark85ServerEvents.class.getDeclaredField("LOCKED_TARGETS");
            field.setAccessible(true);
            return (Map<ServerPlayer, UUID>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void radarOpensOnPAndRecallsItsSuits() throws ReflectiveOperationException {
        mark85();
        tap(GLFW.GLFW_KEY_P);
        RadarScreen radar = assertInstanceOf(RadarScreen.class, mc.f_91080_, "the server's snapshot opens the radar");
        // The first snapshot object is kept, so a new one can be told apart by identity rather
        // than content.
        Object first = field(radar, "data");
        // The size is read after the screen opens, because the recall button sits at a fixed
        // offset from the bottom-right corner: 14 in and 40 up.
        int w = radar.f_96543_, h = radar.f_96544_;
        assertTrue(mc.mouseClick(w - 14, h - 40, 0), "the recall button");
        assertEquals("radar.ironmanmark85.orders", lastMessage(), "the server gave the orders");
        assertNotSame(first, field(radar, "data"), "and its new snapshot reached the screen");
    }

    @Test
    void droneRequestScreenAsksTheServer() {
        // With every home removed, the server has no drones to send and answers with the
        // unavailable message.
        HomeSavedData.get(Launcher.level).homes.clear();
        mark85();
        tap(GLFW.GLFW_KEY_F9);
        assertInstanceOf(DroneRequestScreen.class, mc.f_91080_, "F9 opens the request");
        press("+");
        press("drone.ironmanmark85.send");
        assertNull(mc.f_91080_, "sending closes it");
        // A positive value shows the server handled the request even though it could send nothing.
        assertTrue(player.getPersistentData().m_128454_("DroneSupportAfter") > 0, "the server took the request");
        assertEquals("defense.ironmanmark85.unavailable", lastMessage(), "and answered: no home, no drones");
    }

    @Test
    void navigationScreenStartsAutoFlight() {
        ItemStack suit = mark85();
        tap(GLFW.GLFW_KEY_J);
        assertInstanceOf(Mark85NavigationScreen.class, mc.f_91080_, "J opens navigation");
        press("screen.ironmanmark85.navigation.auto_flight");
        assertNull(mc.f_91080_);
        assertTrue(Mark85Data.flightMode(suit), "the server flies the suit");
        // The route's X is the player's block X plus 0.5, the block's centre: X 3.7 floors to 3
        // and gives 3.5.
        assertEquals(Math.floor(player.m_20185_()) + 0.5D, Mark85Data.data(suit).m_128459_("RouteX"), "to the entered block");
    }

    @Test
    void nanoforgeBuildsTheChosenItem() {
        ItemStack suit = mark85();
        for (ItemStack s : new ItemStack[] {suit, local.m_6844_(EquipmentSlot.CHEST)}) {
            // Both the server stack and the client copy are maxed, so neither side refuses the
            // build for lack of nano or energy.
            Mark85Data.setNano(s, Integer.MAX_VALUE);
            Mark85Data.setEnergy(s, Integer.MAX_VALUE);
        }
        int nano = Mark85Data.nano(suit);
        // Each player gets the same three materials, so both sides see them.
        for (var p : new Player[] {player, local})
            for (var item : new Item[] {ModItems.ARC_REACTOR_1.get(), ModItems.ENERGY_CELL.get(), ModItems.NANO_PARTICLE_BOX.get()})
                p.m_150109_().m_36054_(new ItemStack(item));
        tap(GLFW.GLFW_KEY_N);
        Mark85NanoforgeScreen forge = assertInstanceOf(Mark85NanoforgeScreen.class, mc.f_91080_, "N opens the nanoforge");
        int w = forge.f_96543_, h = forge.f_96544_;
        // The panel is 396 by 282, but at most 24 smaller than the screen, and centred; the first
        // entry lies 16 right and 61 down from its corner. On a 427 by 240 screen the panel is 396
        // by 216 at 15, 12, so the click lands at 31, 73.
        assertTrue(mc.mouseClick((w - Math.min(396, w - 24)) / 2 + 16, (h - Math.min(282, h - 24)) / 2 + 61, 0), "the first item");
        // One tick lets the selection take effect before build is pressed.
        ticks(1);
        press("screen.ironmanmark85.nanoforge.build");
        assertNull(mc.f_91080_);
        // ARC_REACTOR_2 must now be the first non-empty main inventory slot, which shows the
        // reactor given before it was used up.
        assertEquals(ModItems.ARC_REACTOR_2.get(), player.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).findFirst().orElseThrow().m_41720_(),
                "the server forged it from the materials");
        assertTrue(Mark85Data.nano(suit) < nano, "for nano");
    }

    @Test
    void deploymentScreenReleasesTheMark43() throws ReflectiveOperationException {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_43.get()), true);
        // B is held, not tapped: the wheel opens only after the key stays down through the ticks.
        mc.key(GLFW.GLFW_KEY_B, true);
        ticks(10);
        Mark42DeploymentScreen screen = assertInstanceOf(Mark42DeploymentScreen.class, mc.f_91080_, "holding B opens the wheel");
        // received turns true once the server's roster has reached the screen.
        assertTrue((boolean) field(screen, "received"), "the server's roster reached it");
        mc.key(GLFW.GLFW_KEY_B, false);
        // Releasing B with nothing chosen picks the whole suit and closes the wheel.
        assertNull(mc.f_91080_, "letting go chooses the whole suit");
        assertFalse(Mark85Data.anyPartDeployed(suit), "the server took the suit off");
        var suits = Launcher.level.m_6443_(Mark7SuitEntity.class, player.m_20191_().m_82400_(8), s -> s.isOwnedBy(player.m_20148_()));
        assertFalse(suits.isEmpty(), "it stands beside the player");
        // The released suits are removed so later tests do not find them.
        suits.forEach(Mark7SuitEntity::m_146870_);
    }

    @Test
    void suitTerminalSwitchesThePowerMode() {
        ItemStack suit = mark85();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUIT_TERMINAL.get()));
        // Using the item directly on the server sends the snapshot that opens the terminal screen.
        ModItems.SUIT_TERMINAL.get().m_7203_(Launcher.level, player, InteractionHand.MAIN_HAND);
        assertInstanceOf(SuitTerminalScreen.class, mc.f_91080_, "the terminal's snapshot opens it");
        press("screen.ironmanmark85.terminal_controls");
        // Picks the mode the suit is not in, so the switch can be seen: ECO goes to FLIGHT, any
        // other mode goes to ECO.
        SuitPowerMode mode = SuitPowerMode.ECO == SuitOperatingSystem.powerMode(suit) ? SuitPowerMode.FLIGHT : SuitPowerMode.ECO;
        String label = "power.ironmanmark85." + mode.name().toLowerCase(Locale.ROOT);
        press(label);
        assertEquals(mode, SuitOperatingSystem.powerMode(suit), "the server switched the mode");
        assertEquals("message.ironmanmark85.terminal_ok", lastMessage());
        // The chosen mode's button, found by its tooltip, must now be inactive.
        assertFalse(mc.f_91080_.children.stream().filter(w -> w.tooltip != null && label.equals(w.tooltip.message().getString())).findFirst().orElseThrow().f_93623_,
                "the new snapshot reached the screen: the chosen mode's button is off");
    }

    @Test
    void timeStoneReservesARewind() {
        ItemStack stone = new ItemStack(ModItems.TIME_STONE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stone);
        local.m_21008_(InteractionHand.MAIN_HAND, stone.m_41777_());
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        // The screen opens only after a tick has passed following the attack click.
        ticks(1);
        assertInstanceOf(TimeStoneScreen.class, mc.f_91080_, "attacking with the stone opens the screen");
        // Two backspaces clear the field before 1 is typed; any characters beyond two would stay
        // in front of it.
        tap(GLFW.GLFW_KEY_BACKSPACE);
        tap(GLFW.GLFW_KEY_BACKSPACE);
        mc.charTyped('1');
        press("screen.ironmanmark85.temporal_reserve");
        assertNull(mc.f_91080_);
        assertEquals("message.ironmanmark85.time_reserved", lastMessage(), "the server reserved one second");
        // 21 ticks is just over one second at 20 ticks a second, so the reserved moment has
        // passed.
        ticks(21);
        assertTrue(WorldRewind.active(), "which it rewinds to when it has passed");
        // Waits at most 200 more ticks for the rewind to end, stopping as soon as it does.
        for (int i = 0; i < 200 && WorldRewind.active(); i++) ticks(1);
        assertFalse(WorldRewind.active());
    }

    static void assertKey(int key, BooleanSupplier effect) {
        // tap runs two ticks, after which the effect is checked once, with no further waiting.
        tap(key);
        assertTrue(effect.getAsBoolean(), "key " + key);
    }

    /** Each key's packet, seen by its effect on the server; N, J (on foot), P and F9 open the screens tested above. */
    @Test
    void keysSendTheirActions() {
        ItemStack suit = mark85();
        // Maxed energy and nano keep any key action from being refused for lack of them.
        Mark85Data.setEnergy(suit, Integer.MAX_VALUE);
        Mark85Data.setNano(suit, Integer.MAX_VALUE);
        boolean open = Mark85Data.helmetOpen(suit);
        // Compared with the state read before the tap, so either direction counts as a toggle.
        assertKey(GLFW.GLFW_KEY_M, () -> Mark85Data.helmetOpen(suit) != open);
        assertKey(GLFW.GLFW_KEY_R, () -> Mark85Data.attackMode(suit));
        Mark85Weapon weapon = Mark85Data.weapon(suit);
        assertKey(GLFW.GLFW_KEY_C, () -> Mark85Data.weapon(suit) != weapon);
        assertKey(GLFW.GLFW_KEY_X, () -> Mark85Data.shieldMode(suit));
        // The block four units along the view from the eye gets a block placed in it; U passes
        // once that spot reads as air.
        BlockPos ahead = BlockPos.m_274446_(player.m_146892_().m_82549_(player.m_20154_().m_82490_(4)));
        Launcher.level.m_7731_(ahead, Blocks.f_50069_.m_49966_(), 3);
        assertKey(GLFW.GLFW_KEY_U, () -> Launcher.level.m_8055_(ahead).m_60795_());
        AABB around = player.m_20191_().m_82400_(16);
        assertKey(GLFW.GLFW_KEY_G, () -> !Launcher.level.m_6443_(Mark85HomingMissileEntity.class, around, e -> true).isEmpty());
        // The missiles are removed so they do not hit anything during the keys that follow.
        Launcher.level.m_6443_(Mark85HomingMissileEntity.class, around, e -> true).forEach(Entity::m_146870_);
        // Flight mode is set on the client copy, where the J key is read; on foot J would open
        // navigation instead.
        Mark85Data.setFlightMode(local.m_6844_(EquipmentSlot.CHEST), true);
        // RouteTick is planted on the server stack, so its removal shows J cancelled the route.
        Mark85Data.data(suit).m_128356_("RouteTick", 1L);
        assertKey(GLFW.GLFW_KEY_J, () -> !Mark85Data.data(suit).m_128441_("RouteTick"));
        Zombie zombie = EntityType.f_20501_.m_20615_(Launcher.level);
        zombie.m_146884_(player.m_20182_().m_82549_(player.m_20154_().m_82490_(3)));
        Launcher.level.m_7967_(zombie);
        mc.f_91073_.m_7967_(zombie);
        // The zombie is added to both levels and made the crosshair target, so the client can pick
        // it and the server can resolve its id.
        mc.f_91077_ = new EntityHitResult(zombie, zombie.m_20182_());
        Mark85Data.setHelmetOpen(local.m_6844_(EquipmentSlot.CHEST), false);
        assertKey(GLFW.GLFW_KEY_I, () -> Mark85ClientEvents.currentLockTarget() == zombie && zombie.m_20148_().equals(lockedTargets().get(player)));
        assertKey(GLFW.GLFW_KEY_I, () -> Mark85ClientEvents.currentLockTarget() == null && !lockedTargets().containsKey(player));
        mc.f_91077_ = null;
        ItemStack forced = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(forced, 42);
        Mark85Data.setOwner(forced, player.m_20148_());
        // A separate stack, set up as an owned remote suit of version 42, is bound to the zombie
        // and stored as its forced state, so H has a forced target to lock.
        Mark85Data.setRemoteSuit(forced, true);
        zombie.getPersistentData().m_128379_("ironmanmark85Mark7ForcedTarget", true);
        RemoteSuitBinding.issue(zombie, forced);
        ForcedSuitState.set(zombie, forced);
        assertKey(GLFW.GLFW_KEY_H, () -> zombie.getPersistentData().m_128471_("ironmanmark85Mark7ForcedLocked"));
        // The forced state is cleared and the zombie removed so neither carries into the next key.
        ForcedSuitState.clear(zombie);
        zombie.m_146870_();
        Mark85Part part = Mark85Part.byIndex(Mark85ClientEvents.selectedPartIndex());
        // The part chosen on the client is halved on the server stack, leaving room for a repair
        // to show.
        int damaged = Mark85Data.part(suit, part) / 2;
        Mark85Data.setPart(suit, part, damaged);
        mc.key(GLFW.GLFW_KEY_Z, true);
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        mc.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        // Z was pressed before the click; tap presses it again and then releases it, so Z is up
        // when the part is checked.
        tap(GLFW.GLFW_KEY_Z);
        assertTrue(Mark85Data.part(suit, part) > damaged, "holding Z, an attack repairs the chosen part");

        // The suit is worn stored, not deployed, so B switches its mode to 1 instead of opening
        // the deployment wheel.
        ItemStack stored = wear(new ItemStack(ModItems.MARK_85.get()), false);
        assertKey(GLFW.GLFW_KEY_B, () -> Mark85Data.mode(stored) == 1);
        ItemStack mark86 = wear(new ItemStack(ModItems.MARK_86.get()), true);
        assertKey(GLFW.GLFW_KEY_F8, () -> Mark86Optics.requested(mark86));

        ItemStack mark43 = wear(new ItemStack(ModItems.MARK_43.get()), true);
        // For a worn Mark 43, a tapped B sends the suit off, leaving a standing suit for the keys
        // that follow.
        assertKey(GLFW.GLFW_KEY_B, () -> !Mark85Data.anyPartDeployed(mark43));
        // The first owned suit within 16 blocks of the player is taken.
        Mark7SuitEntity standalone = Launcher.level.m_6443_(Mark7SuitEntity.class, around, s -> s.isOwnedBy(player.m_20148_())).get(0);
        assertKey(GLFW.GLFW_KEY_Y, () -> standalone.suitState() == Mark7SuitState.JARVIS_AUTO);
        mc.key(GLFW.GLFW_KEY_O, true);
        // O is checked after one tick while it is still held.
        Launcher.tick();
        assertTrue(standalone.isCalled(), "O calls the suit in");
        mc.key(GLFW.GLFW_KEY_O, false);
        mc.key(GLFW.GLFW_KEY_K, true);
        // K is held for 61 ticks; afterwards the standing suit must be removed and the worn Mark
        // 43 must still have no part deployed.
        ticks(61);
        mc.key(GLFW.GLFW_KEY_K, false);
        assertTrue(standalone.m_213877_() && !Mark85Data.anyPartDeployed(mark43), "holding K blows the suit up");
    }

    @Test
    void hudDrawsADeployedSuit() {
        ItemStack suit = mark85();
        for (int i = 0; i < 40; i++) {
            // Halfway through the 40 ticks, attack mode is turned on and the helmet closed,
            // leaving 20 ticks for the HUD to follow.
            if (i == 20) {
                Mark85Data.setAttackMode(suit, true);
                Mark85Data.setHelmetOpen(suit, false);
            }
            Launcher.tick();
            // Each tick renders a frame at a partial tick of 0.5, so the HUD draws the suit as it
            // stands after that tick.
            mc.render(0.5F);
        }
        assertEquals("jarvis.ironmanmark85.combat", Mark85Jarvis.getSuggestion(), "the HUD's JARVIS line follows the attack mode");
    }
}
