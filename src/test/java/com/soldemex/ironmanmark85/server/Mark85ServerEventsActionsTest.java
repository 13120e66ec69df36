/*
 * Drives the server's handling of suit actions by sending packets on Mark85Network.CHANNEL as a
 * client would, then reading the result back from the worn stack through Mark85Data or from the
 * level. Every assertion after a send runs before any tick, so the handling is expected to have
 * happened by the time sendToServer returns. Launcher is booted once and its single player is
 * shared by every test, so takeOff clears the chest and head slots after each test to keep one
 * test's suit from being found by the next. The helpers wear, action, ticks, zombie and force
 * build the state each test starts from.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.authlib.GameProfile;
import com.soldemex.ironmanmark85.client.Mark42DeploymentScreen;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.ReactorProfile;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark42PlayerDeployPacket;
import com.soldemex.ironmanmark85.network.packet.Mark42WearerStatusPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85TargetDeployPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

/**
 * Part 1 of Mark85ServerEvents on the stand-in host: the actions arrive through Mark85Network.CHANNEL
 * as the client sends them, and the worn suit is read back through Mark85Data.
 */
class Mark85ServerEventsActionsTest {
    /**
     * Set once in boot and reused by every test, so whatever a test leaves on it carries over
     * unless takeOff clears it.
     */
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        // Booted with true; rosterReplyArrives checks Launcher.client and is skipped when the
        // client is not there.
        Launcher.boot(true);
        player = Launcher.player;
    }

    /**
     * Runs after every test and empties both chest and head, because the handlers act on whatever
     * the shared player wears.
     */
    @AfterEach
    void takeOff() {
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
    }

    /**
     * Equips first and then sets deployment on that same stack, and returns it so the test can
     * read back what the server wrote into it; false gives a stored suit for TOGGLE_DEPLOY to
     * build, true a built one.
     */
    private static ItemStack wear(ItemStack suit, boolean deployed) {
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, deployed);
        return suit;
    }

    /**
     * Sends the raw id unchecked, which lets partToggleMovesOnePart send 99 to see an unknown id
     * ignored.
     */
    private static void action(int action) {
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(action));
    }

    /** Server ticks only. */
    private static void ticks(int count) {
        // Advances only Launcher.server, unlike deployKey, which needs Launcher.tick so the
        // client's key input is processed too.
        for (int i = 0; i < count; i++) {
            Launcher.server.tick();
        }
    }

    private static Zombie zombie() {
        // Spawns a zombie 3 blocks along +x from the player at the same height, inside the 4-block
        // box that forcedWearersDeathLeavesOneSuit searches.
        Zombie zombie = EntityType.f_20501_.m_20615_(Launcher.level);
        zombie.m_7678_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        Launcher.level.m_7967_(zombie);
        return zombie;
    }

    /** A forced suit owned by owner, set up as SuitUpgradeGameTests does, with the left arm on. */
    private static ItemStack force(Zombie wearer, UUID owner) {
        ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
        // Version 42 with only the left arm deployed at durability 777; the death test expects
        // exactly that arm and that number on the suit left behind.
        Mark85Data.configureSuitVersion(suit, 42);
        Mark85Data.setOwner(suit, owner);
        Mark85Data.setRemoteSuit(suit, true);
        Mark85Data.setAllPartsDeployed(suit, false);
        Mark85Data.setPartDeployed(suit, Mark85Part.LEFT_ARM, true);
        Mark85Data.setPart(suit, Mark85Part.LEFT_ARM, 777);
        // The forced-target flag is set in the wearer's persistent data before the binding is
        // issued and the forced state recorded.
        wearer.getPersistentData().m_128379_("ironmanmark85Mark7ForcedTarget", true);
        RemoteSuitBinding.issue(wearer, suit);
        // ForcedSuitState is what the death test reads to see the lease end.
        ForcedSuitState.set(wearer, suit);
        return suit;
    }

    @Test
    void deployBuildsThenStoresTheNanoSuit() {
        // Starts stored (deployed false), so the first TOGGLE_DEPLOY builds; the asserted modes
        // are 1 while building, 2 while storing and 0 when idle.
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()), false);
        action(Mark85ActionPacket.TOGGLE_DEPLOY);
        assertEquals(1, Mark85Data.mode(suit), "deploy starts the build");
        // Exactly buildTicks(suit) server ticks must finish the build and return the mode to 0;
        // storeTicks does the same for storing below.
        ticks(Mark85Data.buildTicks(suit));
        assertTrue(Mark85Data.allPartsDeployed(suit), "built after buildTicks");
        assertEquals(0, Mark85Data.mode(suit));
        assertFalse(Mark85Data.helmetOpen(suit), "the built helmet is closed");

        // The same action on a built suit starts storing rather than building again.
        action(Mark85ActionPacket.TOGGLE_DEPLOY);
        assertEquals(2, Mark85Data.mode(suit), "deploy again starts storing");
        ticks(Mark85Data.storeTicks(suit));
        assertFalse(Mark85Data.anyPartDeployed(suit), "stored after storeTicks");
        assertEquals(0, Mark85Data.mode(suit));
    }

    @Test
    void helmetOpensAndCloses() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()), true);
        // Closed, with the animation counter left at its end value HELMET_TICKS, so the reset to 0
        // on toggling is visible.
        Mark85Data.setHelmetOpen(suit, false);
        Mark85Data.setHelmetAnim(suit, Mark85Data.HELMET_TICKS);
        action(Mark85ActionPacket.TOGGLE_HELMET);
        assertTrue(Mark85Data.helmetOpen(suit) && Mark85Data.helmetOpening(suit), "the helmet opens");
        assertEquals(0, Mark85Data.helmetAnim(suit), "the motion starts from closed");
        // After HELMET_TICKS ticks the counter reads HELMET_TICKS, which means it advanced one
        // step per server tick here.
        ticks(Mark85Data.HELMET_TICKS);
        assertEquals(Mark85Data.HELMET_TICKS, Mark85Data.helmetAnim(suit), "the motion runs HELMET_TICKS");
        action(Mark85ActionPacket.TOGGLE_HELMET);
        assertFalse(Mark85Data.helmetOpen(suit), "and closes again");
    }

    @Test
    void partToggleMovesOnePart() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()), true);
        // Part actions are TOGGLE_PART_BASE plus the Mark85Part ordinal; one send removes only
        // that part and a second send restores it.
        action(Mark85ActionPacket.TOGGLE_PART_BASE + Mark85Part.LEFT_ARM.ordinal());
        assertFalse(Mark85Data.partDeployed(suit, Mark85Part.LEFT_ARM), "the left arm dissolves");
        assertTrue(Mark85Data.partDeployed(suit, Mark85Part.RIGHT_ARM), "the rest stays");
        action(Mark85ActionPacket.TOGGLE_PART_BASE + Mark85Part.LEFT_ARM.ordinal());
        assertTrue(Mark85Data.allPartsDeployed(suit), "the left arm forms again");
        // 99 is sent as an id matching no action, and the fully deployed state must be unchanged
        // afterwards.
        action(99);
        assertTrue(Mark85Data.allPartsDeployed(suit), "an unknown id changes nothing");
    }

    @Test
    void opticalStealthTogglesTheMark86Optics() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_86.get()), true);
        // The action only sets the request; the panels turn active through the suit's own tick,
        // which is why the test ticks 5 times before checking.
        action(Mark85ActionPacket.TOGGLE_OPTICAL_STEALTH);
        assertTrue(Mark86Optics.requested(suit), "stealth requested");
        ticks(5);
        assertTrue(Mark86Optics.active(suit), "the suit's tick moves the panels");
    }

    @Test
    void forcedLockCommandLocksTheOwnersForcedWearer() {
        Zombie zombie = zombie();
        // The owner is the sending player, so the lock command comes from the suit's owner.
        force(zombie, player.m_20148_());
        // A target deploy with -1 toggles the lock: the first send sets the flag and the identical
        // second send clears it, while the forced left arm stays deployed.
        Mark85Network.CHANNEL.sendToServer(new Mark85TargetDeployPacket(zombie.m_19879_(), -1));
        assertTrue(zombie.getPersistentData().m_128471_("ironmanmark85Mark7ForcedLocked"), "locked");
        assertTrue(Mark85Data.partDeployed(Mark85Data.equipped(zombie), Mark85Part.LEFT_ARM),
                "the forced suit stays on");
        Mark85Network.CHANNEL.sendToServer(new Mark85TargetDeployPacket(zombie.m_19879_(), -1));
        assertFalse(zombie.getPersistentData().m_128471_("ironmanmark85Mark7ForcedLocked"), "unlocked");
        // Clears the forced state and removes the zombie so neither is left in the shared level.
        ForcedSuitState.clear(zombie);
        zombie.m_146870_();
    }

    @Test
    @SuppressWarnings("unchecked")
    void rosterReplyArrives() throws ReflectiveOperationException {
        // The reply lands in the client-side deployment screen, so without a client there is
        // nothing to read.
        assumeTrue(Launcher.client, "the roster is read by the client's deployment screen");
        wear(new ItemStack(ModItems.MARK_85.get()), true);
        Mark42DeploymentScreen screen = new Mark42DeploymentScreen();
        // Installed as the open screen so the roster reply has a screen to fill.
        Minecraft.m_91087_().f_91080_ = screen;
        try {
            // -2 asks for the roster; the reply fills the screen's private statuses map, which is
            // read by reflection below.
            Mark85Network.CHANNEL.sendToServer(new Mark42PlayerDeployPacket(player.m_20148_(), -2));
            Field statuses = Mark42DeploymentScreen.class.getDeclaredField("statuses");
            statuses.setAccessible(true);
            Map<UUID, Mark42WearerStatusPacket.Entry> entries =
                    (Map<UUID, Mark42WearerStatusPacket.Entry>) statuses.get(screen);
            Mark42WearerStatusPacket.Entry own = entries.get(player.m_20148_());
            assertNotNull(own, "the player is on the roster");
            // wear deployed every part, so the player's own entry must carry the full mask.
            assertEquals(Mark7SuitEntity.allPartsMask(), own.mask(), "with every part deployed");
            assertFalse(own.owned(), "an own suit is no remote suit");
        } finally {
            // Closes the screen even when an assertion fails, so no later test runs with it open.
            Minecraft.m_91087_().f_91080_ = null;
        }
    }

    @Test
    void forcedWearersDeathLeavesOneSuit() {
        // A fixed owner that is not the player, so the isOwnedBy filter below matches only the
        // suit this death leaves.
        UUID owner = new UUID(1L, 2L);
        Zombie zombie = zombie();
        force(zombie, owner);
        // The death itself, so that no hurt handling wears the arm first.
        zombie.m_6667_(zombie.m_269291_().m_269264_());
        // An empty stack from ForcedSuitState after death means the lease is gone.
        assertTrue(ForcedSuitState.get(zombie).m_41619_(), "death ends the lease");
        // Searches the zombie's box grown by 4 blocks for suit entities owned by owner.
        List<Mark7SuitEntity> suits = Launcher.level.m_6443_(Mark7SuitEntity.class,
                zombie.m_20191_().m_82400_(4.0D), suit -> suit.isOwnedBy(owner));
        assertEquals(1, suits.size(), "one suit is left");
        Mark7SuitEntity suit = suits.get(0);
        // The mask must equal the left arm's own mask, so it holds that arm and no other part.
        assertTrue(suit.hasPart(Mark85Part.LEFT_ARM) && suit.getPartMask() == Mark7SuitEntity.maskFor(Mark85Part.LEFT_ARM),
                "holding the deployed arm");
        assertEquals(777, suit.partDurability(), "with its durability");
        // Scans every entity in the level for a dropped item holding a reactor; the suit must come
        // back only as the entity.
        for (Entity entity : Launcher.level.m_8583_()) {
            assertFalse(entity instanceof ItemEntity item && ReactorProfile.isReactor(item.m_32055_()),
                    "no reactor item");
        }
        // Removed so the suit does not stay in the shared level.
        suit.m_146870_();
    }

    /** The placer right-clicks the floor under spot with a mark_7_suit; the block becomes a standalone suit. */
    private static Mark7SuitEntity placeSuit(ServerPlayer placer, BlockPos spot) {
        // Puts a mark_7_suit in the placer's main hand and uses it on the top face of the block
        // below spot.
        placer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MARK_7_SUIT.get()));
        placer.gameMode.useItemOn(InteractionHand.MAIN_HAND, spot.m_7495_(), Direction.UP);
        // Takes the first suit entity inside spot's block box; get(0) throws when nothing was
        // placed there.
        return Launcher.level.m_45976_(Mark7SuitEntity.class, new AABB(spot)).get(0);
    }

    /** Taps B as the player does, with shift held to choose a suit. */
    private static void deployKey(boolean shift) {
        // Shift goes down before B and comes up after both ticks, so it is held through the press
        // tick and the release tick.
        Minecraft mc = Minecraft.m_91087_();
        if (shift) mc.key(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        mc.key(GLFW.GLFW_KEY_B, true);
        Launcher.tick();
        mc.key(GLFW.GLFW_KEY_B, false);
        Launcher.tick();
        if (shift) mc.key(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    @Test
    void deployKeyCallsTheChosenOwnSuitOntoThePlayer() {
        BlockPos at = player.m_20183_();
        // Two own suits 4 blocks either side of the player along x, with a third below placed by
        // another player 3 blocks along z.
        Mark7SuitEntity first = placeSuit(player, at.m_7918_(4, 0, 0)), second = placeSuit(player, at.m_7918_(-4, 0, 0));
        ServerPlayer other = new ServerPlayer(Launcher.server, Launcher.level, new GameProfile(new UUID(7L, 7L), "Other"));
        Mark7SuitEntity foreign = placeSuit(other, at.m_7918_(0, 0, 3));
        ItemStack syringe = new ItemStack(ModItems.MARK_7_CHIP_SYRINGE.get());
        syringe.m_41720_().m_7203_(Launcher.level, player, InteractionHand.MAIN_HAND);
        // A stored reactor on the chest; the test reads the selection from it and expects the
        // called suit to assemble onto it.
        ItemStack reactor = wear(new ItemStack(ModItems.ARC_REACTOR_1.get()), false);
        deployKey(true);
        // The shift press stores the chosen suit's id under SelectedAssembly; the own suit not
        // chosen is kept as left.
        UUID chosen = Mark85Data.data(reactor).m_128342_("SelectedAssembly");
        Mark7SuitEntity left = first.assemblyId().equals(chosen) ? second : first;
        // A plain press calls the chosen suit, and 200 server ticks give it time to reach the
        // player and assemble.
        deployKey(false);
        ticks(200);
        assertTrue(Mark85Data.allPartsDeployed(reactor), "the chosen suit assembles on the player");
        for (Mark7SuitEntity idle : List.of(left, foreign)) {
            // Each idle suit must still be alive and more than 2.5 blocks from the player, having
            // been placed 4 or 3 blocks away.
            assertTrue(idle.m_6084_() && idle.m_20182_().m_82554_(player.m_20182_()) > 2.5D,
                    "the other suit and another player's suit stay where they were placed");
            idle.m_146870_();
        }
    }

    @Test
    void headArmourBlocksButTheChestReactorDoesNot() {
        Zombie zombie = zombie();
        // The reactor alone in the chest slot must not count as blocking armour.
        zombie.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ARC_REACTOR_1.get()));
        assertFalse(Mark85ServerEvents.hasBlockingArmor(zombie), "the reactor in the chest");
        // Any item on the head makes hasBlockingArmor true.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        assertTrue(Mark85ServerEvents.hasBlockingArmor(zombie), "anything on the head");
        zombie.m_146870_();
    }
}
