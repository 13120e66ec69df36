/*
 * Drives the home's defences with client and server running. Setup places the home core with the
 * player at (3.5, 65, -4.5) and gives the player a Mark 85 chest with all parts deployed. The
 * tests open the radar through the sensor block and read its contacts, deploy drones with a
 * support packet and with the ironhome_response command, and run a drone camera until it stops for
 * lack of keep-alives. The tests share one home and level, and drones from one test stay in range
 * for the next, so counts are taken relative to a starting value or as a lower bound.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.client.RadarScreen;
import com.soldemex.ironmanmark85.client.SuitCameraView;
import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.home.HomeFixture;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.DroneSupportPacket;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The home's radar, drones and drone camera, reached through the sensor block, packets and the response command. */
class HomeDefenseTest {
    private static final BlockPos ORIGIN = HomeFixture.ORIGIN;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static HomeSavedData.Home home;

    @BeforeAll
    static void placeCoreAndSuitUp() throws Exception {
        Launcher.boot(true);
        level = Launcher.level;
        player = Launcher.player;
        player.m_6034_(3.5D, 65.0D, -4.5D);
        home = HomeFixture.placeCore(player);
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
    }

    /**
     * Spawns a zombie at y 64 at the given x and z.
     */
    private static Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(x, 64.0D, z);
        level.m_7967_(zombie);
        return zombie;
    }

    private static List<HomeDroneEntity> drones() {
        // Every HomeDroneEntity within 128 blocks of the player's box is counted, with no filter,
        // so drones left by earlier tests are included.
        return level.m_6443_(HomeDroneEntity.class, player.m_20191_().m_82400_(128.0D), drone -> true);
    }

    @Test
    void sensorOpensTheRadarThatFindsWhatIsInRange() throws ReflectiveOperationException {
        // The near zombie is about 29 blocks from ORIGIN; the far one is 260 blocks out along x,
        // past the 200-block range.
        Zombie near = zombie(20.5D, 20.5D), far = zombie(260.5D, 0.5D);
        // The sensor block is at ORIGIN offset by (-3, 4, -7), used on its south face.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, ORIGIN.m_7918_(-3, 4, -7), Direction.SOUTH);
        Minecraft minecraft = Minecraft.m_91087_();
        assertTrue(minecraft.f_91080_ instanceof RadarScreen, "the home radar opens on the client");
        // Ten server ticks run before the refresh is requested.
        for (int i = 0; i < 10; i++) Launcher.server.tick();
        Mark85Network.CHANNEL.sendToServer(new RadarPacket(RadarPacket.REFRESH, home.id, RadarPacket.NONE, List.of()));
        Field data = RadarScreen.class.getDeclaredField("data");
        data.setAccessible(true);
        // Contacts are read from the screen's private data tag: a Contacts list of compound tags
        // (type 10), each read at the key Id.
        Set<UUID> contacts = ((CompoundTag) data.get(minecraft.f_91080_)).m_128437_("Contacts", 10).stream()
                .map(contact -> ((CompoundTag) contact).m_128342_("Id")).collect(Collectors.toSet());
        assertTrue(contacts.contains(near.m_20148_()), "a zombie 28 blocks out is a contact");
        assertFalse(contacts.contains(far.m_20148_()), "one 260 blocks out is beyond the 200-block range");
        // The screen is cleared so later tests start without it.
        minecraft.f_91080_ = null;
        near.m_146870_();
        far.m_146870_();
    }

    @Test
    void supportPacketDeploysDronesFromTheRoster() {
        // The count before is kept because earlier tests may already have drones out.
        int before = drones().size();
        Mark85Network.CHANNEL.sendToServer(new DroneSupportPacket(2, true));
        List<HomeDroneEntity> drones = drones();
        assertEquals(before + 2, drones.size(), "two drones take off");
        for (HomeDroneEntity drone : drones) {
            // Every drone in range, including any launched by earlier tests, must belong to this
            // home and be found by homeFor through its UUID.
            assertEquals(home.id, drone.homeId());
            assertEquals(home, HomeDefenseService.homeFor(player, drone.m_20148_()), "their slots record them");
        }
    }

    @Test
    void responseCommandSendsTwoDronesAtAMob() {
        Zombie zombie = zombie(12.5D, -20.5D);
        // The command's only reply is "(result 2)".
        assertEquals(List.of("(result 2)"), Launcher.runCommand("ironhome_response " + home.id + " " + zombie.m_20148_() + " attack"));
        // At least two rather than exactly two, since drones from earlier tests are still counted.
        assertTrue(drones().size() >= 2, "the drones are out");
        zombie.m_146870_();
    }

    @Test
    void droneCameraRunsUntilTheKeepAliveStops() {
        // The roster entry at index 9 is deployed directly on the server, and the returned drone's
        // UUID is what the client then asks to view.
        HomeDroneEntity drone = HomeDefenseService.deploy(level, home, (CompoundTag) home.drones.get(9));
        SuitCameraView.request(drone.m_20148_());
        assertTrue(SuitCameraService.active(player), "the server opens the view");
        assertTrue(SuitCameraView.active(), "the client shows it");
        // Ninety server ticks pass with no keep-alive sent, and by the end both sides must have
        // dropped the view.
        for (int i = 0; i < 90; i++) Launcher.server.tick();
        assertFalse(SuitCameraService.active(player), "without keep-alives the view ends");
        assertFalse(SuitCameraView.active(), "and the client leaves it");
    }
}
