/*
 * Game tests for the iron glasses head item and the homing missile, each using a fake player built
 * from a random profile. The glasses test calls the server tick handler directly with one reused
 * end-phase event, so bonus stacking and removal can be checked without waiting on the level. The
 * missile tests spawn a target and a configured missile, then either step the missile once by hand
 * or check after a short delay. Both missile tests discard the missile and target in a finally
 * block, so a failed check does not leave them in the level.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.IronGlassesEvents;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class GlassesMissileGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "glasses", m_177042_ = 40)
    public static void glassesStatsNeverStackAndDoNotGrantFlight(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(
                UUID.randomUUID(), "glasses-test"));
        // Base values are read before the glasses go on, so the expected sums of base plus 6
        // attack and base plus 10 health hold whatever the fake player starts with.
        double baseAttack = player.m_21133_(Attributes.f_22281_);
        double baseHealth = player.m_21233_();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.IRON_GLASSES.get()));
        TickEvent.PlayerTickEvent event = new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player);
        // The same event is handled twice. If the handler added bonuses on every tick, attack
        // would reach base plus 12 and the check below would fail.
        IronGlassesEvents.tick(event);
        IronGlassesEvents.tick(event);
        helper.m_246336_(player.m_21133_(Attributes.f_22281_) == baseAttack + 6.0D
                        && player.m_21233_() == baseHealth + 10.0D,
                "Glasses bonuses apply once");
        helper.m_246336_(!player.m_150110_().f_35936_ && Mark85Data.equipped(player).m_41619_(),
                "Glasses are not a flying suit");
        // The toggle gets the head stack and a time value of 100, and the check expects it to
        // return true for glasses.
        helper.m_246336_(OpticalConcealment.toggleGlasses(player.m_6844_(EquipmentSlot.HEAD), 100L),
                "Glasses support optical cloak");
        // The head slot is emptied and ticked once more, so the handler alone must take both
        // bonuses back off.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        IronGlassesEvents.tick(event);
        helper.m_246336_(player.m_21133_(Attributes.f_22281_) == baseAttack
                        && player.m_21233_() == baseHealth,
                "Removing glasses removes bonuses");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "missile_sweep", m_177042_ = 40)
    public static void fastMissileHitsSmallMobBetweenTicks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "missile-test"));
        Vec3 start = helper.m_177227_(new Vec3(1.0D, 4.0D, 1.0D));
        Chicken target = EntityType.f_20555_.m_20615_(level);
        target.m_21557_(true);
        target.m_20242_(true);
        // The chicken sits 1.1 blocks along x from the start. The missile starts 0.3 above the
        // start and moves 2.2 along x in one tick, so it ends past the chicken and only a check
        // along its path can register the hit.
        target.m_146884_(start.m_82520_(1.1D, 0.0D, 0.0D));
        level.m_7967_(target);
        Mark85HomingMissileEntity missile = ModEntities.HOMING_MISSILE.get().m_20615_(level);
        missile.configure(owner, target, 10.0F);
        missile.m_146884_(start.m_82520_(0.0D, 0.3D, 0.0D));
        missile.m_20334_(2.2D, 0.0D, 0.0D);
        level.m_7967_(missile);
        // A single manual tick, not a wait on the level, so removal can only come from that one
        // step of movement.
        missile.m_8119_();
        try {
            helper.m_246336_(missile.m_213877_(),
                    "Swept collision detonates on a direct hit rather than tunneling through");
            helper.m_177412_();
        } finally {
            missile.m_146870_();
            target.m_146870_();
        }
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "missile_launch", m_177042_ = 60)
    public static void homeMissileClimbsBeforeTurning(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "launch-test"));
        // The launch point is 8 blocks above the structure origin, and the shaft cleared below
        // runs 32 blocks up from it.
        Vec3 start = helper.m_177227_(new Vec3(1.0D, 8.0D, 1.0D));
        // Clear a shaft above the launch point so the climb is unobstructed.
        for (int y = 0; y <= 32; y++) {
            // The shaft is three by three, centred on the launch column, and the same blocks are
            // replaced on every layer.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    level.m_7731_(BlockPos.m_274446_(start).m_7918_(x, y, z),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        Zombie target = EntityType.f_20501_.m_20615_(level);
        target.m_21557_(true);
        target.m_20242_(true);
        // The zombie is 30 blocks away along x and 5 blocks lower, so a missile that homed at once
        // would drift in x instead of climbing.
        target.m_146884_(start.m_82520_(30.0D, -5.0D, 0.0D));
        level.m_7967_(target);
        Mark85HomingMissileEntity missile = ModEntities.HOMING_MISSILE.get().m_20615_(level);
        missile.configureNuclear(owner, target, 60.0F);
        missile.m_146884_(start);
        // The climb height is set to 12 above the start. After 5 ticks the check wants more than 3
        // blocks of rise with x still within 0.1 of the start.
        missile.homeLaunch(start.f_82480_ + 12.0D);
        level.m_7967_(missile);
        helper.m_177306_(5L, () -> {
            try {
                helper.m_246336_(missile.m_6084_() && missile.m_20186_() > start.f_82480_ + 3.0D
                                && Math.abs(missile.m_20185_() - start.f_82479_) < 0.1D,
                        "Home launch rises clear of the roof before homing: "
                                + missile.m_20182_() + " alive=" + missile.m_6084_());
                helper.m_177412_();
            } finally {
                missile.m_146870_();
                target.m_146870_();
            }
        });
    }
}
