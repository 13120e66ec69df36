/*
 * Places a home core once for the whole class and then works the built home through the server
 * player's right-clicks. It reads the results back from the level's blocks, the saved home record
 * and the chat packets the player was sent. All tests share one level, player and home, so each
 * test depends on emptyHanded resetting the hand, pose and packet queue, and must undo any world
 * change it makes, as the door test does. Device offsets are taken from ORIGIN, and devices are
 * looked up by the packed long of their absolute position.
 */
package com.soldemex.ironmanmark85.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeFixture;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The home's blocks as a player places and uses them: the core builds the home, devices act on use. */
class HomeBlocksTest {
    private static final BlockPos ORIGIN = HomeFixture.ORIGIN;
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * The one home the core built; tests change it in place, for instance its power, disabled
     * turrets and self-repair flag.
     */
    private static HomeSavedData.Home home;

    @BeforeAll
    static void placeCore() throws Exception {
        Launcher.boot(false);
        level = Launcher.level;
        player = Launcher.player;
        // The player is placed here before the fixture acts through it to place the core.
        player.m_6034_(0.5D, 64.0D, -3.5D);
        home = HomeFixture.placeCore(player);
    }

    @BeforeEach
    void emptyHanded() {
        // An empty main hand makes a right-click use the block itself rather than an item.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Standing matters because a crouching use takes a different action on the same device, as
        // the repair test shows.
        player.setPose(Pose.STANDING);
        // Clearing the queue means use() returns only chat sent after this point.
        player.f_8906_.sent.clear();
    }

    /** Right-clicks the block at origin + offset and returns the chat it answered with. */
    private static List<String> use(int x, int y, int z) {
        // Every device is clicked on its NORTH face; the chat returned is everything sent since
        // the last clear, not only this click's answer.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, ORIGIN.m_7918_(x, y, z), Direction.NORTH);
        return player.f_8906_.sent.stream().filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString()).toList();
    }

    private static HomeDevice device(int x, int y, int z) {
        // The map is keyed by the absolute position packed into a long, so the offset must be
        // added to ORIGIN before packing.
        return home.devices.get(ORIGIN.m_7918_(x, y, z).m_121878_());
    }

    @Test
    void coreBuildsTheHomeAndRegistersIt() {
        assertEquals(1, HomeSavedData.get(level).homes.size(), "one home is registered");
        assertEquals(player.m_20148_(), home.owner);
        assertEquals(ORIGIN, home.origin, "around the placed core");
        // HOME_DEVICES is indexed by HomeDevice ordinal, so reordering the enum changes which
        // block this expects.
        assertTrue(level.m_8055_(ORIGIN).m_60713_(ModBlocks.HOME_DEVICES.get(HomeDevice.CORE.ordinal()).get()));
        assertEquals(HomeDevice.DOOR, device(0, 1, -8), "the front door is built and registered");
        assertTrue(level.m_8055_(ORIGIN.m_7918_(0, 1, -8)).m_60734_() instanceof HomeSystemBlock);
        // A floor, not an exact count, so changes to the layout that keep it large still pass.
        assertTrue(home.cells.size() > 1000, "the builder recorded the cells it set");
    }

    @Test
    void reactorCoreFeedsItsHome() {
        BlockPos core = ORIGIN.m_7918_(6, -4, -4);
        assertEquals(HomeDevice.POWER, device(6, -4, -4), "the builder placed a reactor core");
        // A known starting value makes any rise after the ticks come from the core.
        home.power = 500_000;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARC_REACTOR_1.get()));
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, core, Direction.UP);
        // An empty hand shows the reactor item was taken into the core.
        assertTrue(player.m_21205_().m_41619_(), "the reactor goes into the core");
        assertTrue(((ReactorCoreBlockEntity) level.m_7702_(core)).occupied());
        // 40 server ticks, after which power must sit above 500000, i.e. the output added exceeds
        // the upkeep taken.
        for (int i = 0; i < 40; i++) Launcher.server.tick();
        assertTrue(home.power > 500_000, "the core's output outweighs the home's upkeep");
    }

    @Test
    void doorOpensAndBellCallsTheOwner() {
        use(0, 1, -8);
        assertTrue(level.m_8055_(ORIGIN.m_7918_(0, 1, -8)).m_61143_(HomeSystemBlock.OPEN), "the door opens");
        List<String> chat = use(2, 2, -8);
        // The bell answers with two lines: first one that starts with the bell key, then the
        // confirmation that the call was sent.
        assertTrue(chat.get(0).startsWith("home.ironmanmark85.bell"), "the owner is called");
        assertEquals("home.ironmanmark85.bell_sent", chat.get(1));
    }

    @Test
    void openSecuredDoorStaysSolidForWhomTheHomeDoesNotAdmit() {
        BlockPos door = ORIGIN.m_7918_(0, 1, -8);
        BlockState shut = level.m_8055_(door), open = shut.m_61124_(HomeSystemBlock.OPEN, true);
        // The door is opened by setting its state directly, so this test does not depend on the
        // door's click handling.
        level.m_7731_(door, open, 3);
        // The zombie is only created, never added to the level; only its collision context is
        // needed.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // Movement asks a block's collision shape through its chunk, not through the level.
        LevelChunk chunk = level.m_46745_(door);
        // A non-empty shape means the entity collides with the open door.
        boolean zombieBlocked = !open.m_60734_().m_5939_(open, chunk, door, new EntityCollisionContext(zombie)).m_83299_().isEmpty();
        boolean ownerBlocked = !open.m_60734_().m_5939_(open, chunk, door, new EntityCollisionContext(player)).m_83299_().isEmpty();
        // The closed state is restored before any assertion, so a failure does not leave the door
        // open for other tests.
        level.m_7731_(door, shut, 3);
        assertTrue(zombieBlocked, "the zombie meets a solid door");
        assertFalse(ownerBlocked, "the owner walks through");
    }

    @Test
    void turretTogglesAndPowerReports() {
        assertEquals(HomeDevice.TURRET, device(-7, 5, -7));
        assertEquals(List.of("home.ironmanmark85.turret_off"), use(-7, 5, -7));
        // While a turret is off, its packed position is held in disabledTurrets.
        assertTrue(home.disabledTurrets.contains(ORIGIN.m_7918_(-7, 5, -7).m_121878_()));
        // Cleared between clicks so each list holds only one answer.
        player.f_8906_.sent.clear();
        assertEquals(List.of("home.ironmanmark85.turret_on"), use(-7, 5, -7));
        player.f_8906_.sent.clear();
        // The device at this offset answers with the power report; only the message key is
        // checked.
        assertEquals(List.of("home.ironmanmark85.power_report"), use(8, -5, -4));
    }

    @Test
    void repairServicesOrTogglesSelfRepair() {
        // A standing use services the home.
        assertEquals(List.of("home.ironmanmark85.service_complete"), use(2, 1, -6));
        player.f_8906_.sent.clear();
        player.setPose(Pose.CROUCHING);
        // The same block toggles self-repair when used crouching; the message and the flag show it
        // was on before this click.
        assertEquals(List.of("home.ironmanmark85.repairs_off"), use(2, 1, -6));
        assertFalse(home.selfRepair, "sneaking use turns self-repair off");
    }
}
