/*
 * Drives suit flight through the server: Mark85FlightPacket input and Mark85NavigatePacket routes
 * are sent on Mark85Network.CHANNEL, and the outcome is read from the player's motion and from the
 * suit's data tag. A route is kept in that tag as RouteX, RouteY and RouteZ with a RouteTick that
 * is refreshed while it is followed and removed at arrival or on CANCEL_NAVIGATION. wearSuit puts
 * the player at rest at height 100 in a built Mark 85, and land takes the suit off, clears
 * SuitFlightDynamics and velocity, and ticks once after each test. autonomousMark42Flight is also
 * called directly as a pure velocity step.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85FlightPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85NavigatePacket;
import com.soldemex.ironmanmark85.physics.SuitFlightDynamics;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Part 3 of Mark85ServerEvents on the stand-in host: flight input and navigation arrive through
 * Mark85Network.CHANNEL as the client sends them, and the route is read back from the suit data.
 */
class Mark85ServerEventsFlightTest {
    /**
     * Shared by every test; land has to undo each test's flight before the next starts.
     */
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(true);
        player = Launcher.player;
    }

    /**
     * Runs after every test: unequips, clears the flight state held for the player and stops all
     * motion.
     */
    @AfterEach
    void land() {
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        SuitFlightDynamics.clear(player);
        player.m_20256_(Vec3.f_82478_);
        // One tick out of the suit gives back the gravity the jets took.
        Launcher.server.tick();
    }

    /** A built Mark 85 on the player, high in the air, at rest and looking along +z. */
    private static ItemStack wearSuit(boolean flying) {
        // Equipped before anything is set on it, and flight mode is chosen by the caller;
        // navigation tests pass false to see the route start flight.
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setFlightMode(suit, flying);
        player.m_7678_(0.0D, 100.0D, 0.0D, 0.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        return suit;
    }

    @Test
    void flightPacketMovesTheWearerAsTheFlightSolverTestStates() throws Exception {
        ItemStack suit = wearSuit(true);
        // Starts at 2 blocks per tick along +z, so the solver has speed to keep.
        player.m_20334_(0.0D, 0.0D, 2.0D);
        // Forward input with the final flag set, which the assertion messages treat as boost.
        Mark85Network.CHANNEL.sendToServer(new Mark85FlightPacket(1, 0, false, false, false, true));
        Vec3 solved = player.m_20184_();
        // Calls the private updateSuitAbilities by reflection right after the packet to check that
        // it leaves the solved velocity alone.
        Method abilities = Mark85ServerEvents.class.getDeclaredMethod("updateSuitAbilities",
                ServerPlayer.class, ItemStack.class);
        abilities.setAccessible(true);
        abilities.invoke(null, player, suit);
        // Squared length above 1, so the 2-block velocity was kept rather than reset.
        assertTrue(solved.m_82556_() > 1.0D, "fast flight, not a reset velocity: " + solved);
        assertTrue(solved.f_82481_ > 2.0D, "forward with boost speeds up along the look: " + solved);
        // After updateSuitAbilities the velocity may differ from the solved one by less than
        // 0.00001.
        assertTrue(player.m_20184_().m_82554_(solved) < 0.00001D, "no competing clamp");
        assertTrue(Mark85Data.data(suit).m_128471_("PhysicsAttitude"), "attitude reaches the suit");
        // Flight comes from the suit's no-gravity jets, not the creative flying ability.
        assertTrue(!player.m_150110_().f_35935_ && player.m_20068_(), "jets, not creative flight");
    }

    @Test
    void navigatePacketSetsARouteThatIsFollowedAndClearedAtArrival() {
        ItemStack suit = wearSuit(false);
        CompoundTag data = Mark85Data.data(suit);
        // Navigates to block (0, 100, 40); RouteZ reads 40.5 because the target is the block's
        // centre.
        Mark85Network.CHANNEL.sendToServer(new Mark85NavigatePacket(0, 100, 40));
        assertTrue(Mark85Data.flightMode(suit), "navigation takes off");
        assertEquals(40.5D, data.m_128459_("RouteZ"), 1.0E-9D);
        double start = distanceToRoute(data);
        boolean arrived = false;
        // Ticks up to 400 times; arrival is the tick on which RouteTick disappears.
        for (int tick = 0; tick < 400 && !arrived; tick++) {
            double before = distanceToRoute(data);
            Launcher.server.tick();
            arrived = !data.m_128441_("RouteTick");
            if (!arrived) {
                // FlightRouteRenderer shows the route only within 12 ticks of RouteTick.
                assertTrue(player.m_9236_().m_46467_() - data.m_128454_("RouteTick") < 12L);
            } else {
                // The route may clear only when the suit was under 4 blocks from it on the tick
                // before.
                assertTrue(before < 4.0D, "cleared only near the destination, " + before + " blocks out");
            }
            // By tick 20 the suit must be at least 5 blocks closer than where it started.
            if (tick == 20) {
                assertTrue(distanceToRoute(data) < start - 5.0D, "the suit flies along the route");
            }
        }
        assertTrue(arrived, "the route clears at arrival");
        // Arrival also removes RouteX and the FlightCalibrating flag.
        assertFalse(data.m_128441_("RouteX") || data.m_128441_("FlightCalibrating"));
        assertTrue(player.m_20182_().m_82554_(new Vec3(0.5D, 100.0D, 40.5D)) < 4.0D, "at the destination");
    }

    @Test
    void cancelNavigationClearsTheRoute() {
        ItemStack suit = wearSuit(false);
        CompoundTag data = Mark85Data.data(suit);
        // A far target at z 200, so the route is still there after one tick.
        Mark85Network.CHANNEL.sendToServer(new Mark85NavigatePacket(0, 100, 200));
        Launcher.server.tick();
        assertTrue(data.m_128441_("RouteTick"));
        // Cancelling removes both RouteTick and RouteX but leaves flight mode on.
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(Mark85ActionPacket.CANCEL_NAVIGATION));
        assertFalse(data.m_128441_("RouteTick") || data.m_128441_("RouteX"), "route dropped");
        assertTrue(Mark85Data.flightMode(suit), "the suit keeps flying under the pilot");
    }

    @Test
    void navigatingToAPlayerMovesTheRouteWithThem() {
        ItemStack suit = wearSuit(false);
        CompoundTag data = Mark85Data.data(suit);
        ServerPlayer other = new ServerPlayer(Launcher.server, Launcher.level,
                new GameProfile(UUID.nameUUIDFromBytes("Target".getBytes()), "Target"));
        // The target has to be placed on the server so the navigate packet can find it by UUID.
        Launcher.server.m_6846_().placeNewPlayer(other);
        try {
            other.m_6034_(0.0D, 100.0D, 80.0D);
            // With a player UUID the given coordinates are 0; RouteZ reads 80, the player's own z
            // with no centre offset, so the route comes from the player's position.
            Mark85Network.CHANNEL.sendToServer(new Mark85NavigatePacket(0, 0, 0, other.m_20148_()));
            assertEquals(80.0D, data.m_128459_("RouteZ"), 1.0E-9D, "the route starts at the player");
            // The target moves 20 blocks along x, and after one tick the route follows to within
            // 0.5.
            other.m_6034_(20.0D, 100.0D, 80.0D);
            Launcher.server.tick();
            assertEquals(20.0D, data.m_128459_("RouteX"), 0.5D, "and follows them");
        } finally {
            // Removed in finally so the extra player does not stay on the server.
            Launcher.server.m_6846_().remove(other);
        }
    }

    @Test
    void autonomousFlightTurnsAVelocityTowardTheDesiredOne() {
        Vec3 current = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 desired = new Vec3(0.0D, 0.0D, 1.0D);
        // Current is along +x and desired along +z, so their normalised dot is 0 before; the fifth
        // argument marks a single thruster and the sixth water.
        Vec3 next = Mark85ServerEvents.autonomousMark42Flight(current, desired, 0.0F, 64.0D, false, false);
        double before = current.m_82541_().m_82526_(desired.m_82541_());
        double after = next.m_82541_().m_82526_(desired.m_82541_());
        assertTrue(after > before, "heading swings toward the desired velocity: " + next);
        Vec3 single = Mark85ServerEvents.autonomousMark42Flight(current, desired, 0.0F, 64.0D, true, false);
        // With one thruster the result stays farther from the desired velocity than with both.
        assertTrue(single.m_82554_(desired) > next.m_82554_(desired), "one thruster responds more slowly");
        // In water the result is shorter than in air for the same inputs.
        Vec3 wet = Mark85ServerEvents.autonomousMark42Flight(current, desired, 0.0F, 64.0D, false, true);
        assertTrue(wet.m_82553_() < next.m_82553_(), "water drags");
    }

    @Test
    void flightIntoAWallSetsTheSuitTumbling() {
        ItemStack suit = wearSuit(true);
        // Away from the routes the other tests fly.
        player.m_6034_(1000.5D, 100.0D, 0.5D);
        // Builds a wall 5 blocks wide and 6 high in the plane z = 4, in front of a player at z
        // 0.5.
        for (int x = 998; x <= 1002; x++)
            for (int y = 98; y <= 103; y++) Launcher.level.m_7731_(new BlockPos(x, y, 4), Blocks.f_50069_.m_49966_(), 3);
        // At 2 blocks per tick with forward boost, three ticks would carry the suit past z 4 if
        // nothing stopped it.
        player.m_20334_(0.0D, 0.0D, 2.0D);
        for (int i = 0; i < 3; i++) {
            Mark85Network.CHANNEL.sendToServer(new Mark85FlightPacket(1, 0, false, false, false, true));
            Launcher.server.tick();
        }
        assertTrue(player.m_20189_() < 4.0D, "the wall stops the suit");
        // A crash into the wall must record TumbleStart in the suit data.
        assertTrue(Mark85Data.data(suit).m_128441_("TumbleStart"), "and the crash sets it tumbling");
    }

    /**
     * Straight-line distance from the player's position to the route point stored in the suit
     * data.
     */
    private static double distanceToRoute(CompoundTag data) {
        return player.m_20182_().m_82554_(new Vec3(data.m_128459_("RouteX"), data.m_128459_("RouteY"),
                data.m_128459_("RouteZ")));
    }
}
