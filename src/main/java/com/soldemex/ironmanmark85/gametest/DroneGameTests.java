/*
 * Tests home defence drones in three game tests. The first deploys a drone from a temporary Home's
 * first stored drone tag, aims it at a phantom 70 blocks up, and checks the drone stays under its
 * start height plus 20. The second runs HomeBuilder.installDefenseEquipment twice on a cleared
 * area and expects 2 bays, then 0. The third aims a drone at a zombie 20 blocks away, checks
 * movement, energy use and the owner's roster row, then orders the drone home and checks its
 * stored tag. Any test that registers a Home also removes it and discards its entities in a
 * finally or catch block, so a failure leaves nothing behind.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.home.HomeBuilder;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.server.HomeDefenseService;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class DroneGameTests {
    /**
     * Uses drone_altitude with a 90-tick limit. The single check runs after 50 ticks.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "drone_altitude", m_177042_ = 90)
    public static void airborneTargetCannotPullDroneUpForever(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), UUID.randomUUID(),
                helper.m_177449_(new BlockPos(1, 1, 1)));
        home.security = false;
        home.defense = false;
        HomeSavedData data = HomeSavedData.get(level);
        data.homes.put(home.id, home);
        // Deploys the drone described by the first entry in the new home's drones list.
        HomeDroneEntity drone = HomeDefenseService.deploy(level, home, home.drones.m_128728_(0));
        helper.m_246336_(drone != null, "Drone deploys");
        Phantom target = EntityType.f_20509_.m_20615_(level);
        target.m_21557_(true);
        target.m_20242_(true);
        // Places the phantom 15 blocks along x and 70 blocks above the drone, far beyond the
        // 20-block margin checked later.
        target.m_146884_(drone.m_20182_().m_82520_(15.0, 70.0, 0.0));
        level.m_7967_(target);
        // The false flag is the same one the flight test uses. There, the roster then shows Mode
        // 0, the monitoring mode.
        drone.command(target, false);
        // Height is read right after the command. For a drone at y=70, the drone must stay below
        // y=90 even though the target is near y=140.
        double initial = drone.m_20186_();
        helper.m_177306_(50L, () -> {
            try {
                helper.m_246336_(drone.m_6084_() && drone.m_20186_() < initial + 20.0,
                        "Altitude is terrain-bounded rather than following the target upward");
                helper.m_177412_();
            } finally {
                // Runs on pass and on fail, so neither entity nor the test home carries over into
                // later tests.
                drone.m_146870_(); target.m_146870_(); data.homes.remove(home.id);
            }
        });
    }

    /**
     * Uses defense_retrofit with a 40-tick limit. Everything runs in the first tick.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "defense_retrofit", m_177042_ = 40)
    public static void legacyHomeGetsDefenseBaysWithoutDuplicates(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(1, 1, 1));
        HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), UUID.randomUUID(), origin);
        // Sets to air the two rows x=-5 and x=5 at height 7, z 1 to 5, relative to the origin.
        // That is ten positions on the two sides of the home.
        for (int x : new int[] {-5, 5}) for (int z = 1; z <= 5; z++)
            level.m_7731_(origin.m_7918_(x, 7, z), Blocks.f_50016_.m_49966_(), 2);
        // A player storage block goes into one cleared row at (-5,7,3). The first install must
        // return 2 and leave that block alone. The second must return 0, so the count covers only
        // bays newly placed.
        BlockPos preserved = origin.m_7918_(-5, 7, 3);
        level.m_7731_(preserved, Blocks.f_50618_.m_49966_(), 2);
        helper.m_246336_(HomeBuilder.installDefenseEquipment(level, home) == 2, "Missing defense bays are installed");
        helper.m_246336_(level.m_8055_(preserved).m_60713_(Blocks.f_50618_), "Player storage is never overwritten");
        helper.m_246336_(HomeBuilder.installDefenseEquipment(level, home) == 0, "Repeated upgrade cannot duplicate bays");
        helper.m_177412_();
    }

    /**
     * Uses drone_flight with a 120-tick limit. Checks run at tick 30 and tick 90.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "drone_flight", m_177042_ = 120)
    public static void deployedDroneActuallyMovesAndReturns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), UUID.randomUUID(), helper.m_177449_(new BlockPos(1, 1, 1)));
        // Turns off all three automatic home services, so the only thing moving the drone is the
        // command given below.
        home.defense = false; home.security = false; home.selfRepair = false;
        HomeSavedData saved = HomeSavedData.get(level); saved.homes.put(home.id, home);
        HomeDroneEntity drone = HomeDefenseService.deploy(level, home, home.drones.m_128728_(0));
        helper.m_246336_(drone != null, "Charged drone deploys above the roof");
        Zombie target = EntityType.f_20501_.m_20615_(level); target.m_21557_(true); target.m_20242_(true);
        // The zombie sits 20 blocks along x at the drone's own height.
        target.m_146884_(drone.m_20182_().m_82520_(20, 0, 0)); level.m_7967_(target);
        Vec3 start = drone.m_20182_(); helper.m_246336_(drone.command(target, false), "Monitoring command is accepted");
        helper.m_177306_(30L, () -> { try {
        helper.m_246336_(drone.m_6084_() && drone.m_20182_().m_82557_(start) > 9,
                "NoAI drone physically flies instead of only storing velocity");
        helper.m_246336_(drone.parts().m_128451_("Energy") < 12000,
                "Flight consumes battery");
        // The roster is built for a fake player carrying the home owner's UUID. Row 0 must then
        // report Active, a Camera entry, and Mode 0.
        ListTag roster = new ListTag();
        FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(home.owner, "drone-owner"));
        HomeDefenseService.roster(owner, home, roster);
        CompoundTag row = roster.m_128728_(0);
        helper.m_246336_(row.m_128471_("Active") && row.m_128403_("Camera") && row.m_128451_("Mode") == 0,
                "Roster exposes active camera and monitoring mode");
        // returnHome must switch the mode to 2. The tick-90 check depends on the drone being on
        // its way back.
        drone.returnHome(); helper.m_246336_(drone.mode() == 2, "Return command switches mode");
        } catch (Throwable failure) { drone.m_146870_(); target.m_146870_(); saved.homes.remove(home.id); throw failure; }});
        helper.m_177306_(90L, () -> { try {
            // By tick 90 the drone entity must be removed. Its stored tag must be back to Status 0
            // with no Entity key.
            helper.m_246336_(drone.m_213877_() && home.drones.m_128728_(0).m_128451_("Status") == 0
                            && !home.drones.m_128728_(0).m_128403_("Entity"),
                    "Returned drone is stored without an active duplicate");
            helper.m_177412_();
        } finally { drone.m_146870_(); target.m_146870_(); saved.homes.remove(home.id); } });
    }
}
