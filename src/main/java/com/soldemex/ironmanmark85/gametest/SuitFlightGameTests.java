/*
 * Two game tests drive the suit code in a server level with fake players. The first equips a
 * version 42 suit and then a version 43 suit, hits each with the same 20-point impact through the
 * server hurt handler and then through the electrical system, and compares helmet loss and the
 * sensor Wire value between the two. The second feeds one flight packet to the jet solver,
 * reflectively runs updateSuitAbilities, and checks that the velocity the solver produced survives
 * that ability pass.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.network.packet.Mark85FlightPacket;
import com.soldemex.ironmanmark85.physics.SuitFlightDynamics;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for Mark43 protection and the jet flight solver. */
@PrefixGameTestTemplate(false)
@GameTestHolder("ironmanmark85")
public final class SuitFlightGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_protection", m_177042_ = 40)
    public static void mark43ProtectsArmorAndWiringBetterThan42(GameTestHelper helper) {
        // Index 0 holds the version 42 result and index 1 the version 43 result, matching the
        // order of versions, so both are filled before the comparisons after the loop.
        float[] helmet = new float[2];
        float[] sensorWear = new float[2];
        int[] versions = {42, 43};
        for (int i = 0; i < versions.length; i++) {
            // A random UUID gives each iteration its own profile, so the second version does not
            // reuse the first player.
            FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(),
                    "ArmorCheck" + i));
            Vec3 origin = helper.m_177227_(new Vec3(2, 3, 2));
            player.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
            Mark85Data.configureSuitVersion(suit, versions[i]);
            player.m_8061_(EquipmentSlot.CHEST, suit);
            Mark85Data.setAllPartsDeployed(suit, true);
            Mark85Data.setHelmetOpen(suit, false);
            // The source position is 1.6 above the player's origin, and only helmet loss is read
            // from this hit.
            DamageSource source = new DamageSource(helper.m_177100_().m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(DamageTypes.f_268433_), origin.m_82520_(0, 1.6, 0));
            Mark85ServerEvents.onLivingHurt(new LivingHurtEvent(player, source, 20));
            // Loss is one minus the remaining ratio, so a ratio of 0.75 records 0.25.
            helmet[i] = 1 - Mark85Data.partRatio(suit, Mark85Part.HELMET);
            // This second hit goes straight to the helmet circuits, and the later check treats a
            // larger SENSORS Wire value as better protection.
            SuitElectricalSystem.damage(suit, Mark85Part.HELMET, 20);
            CompoundTag sensors = Mark85Data.data(suit).m_128469_("Circuits")
                    .m_128469_("SENSORS");
            sensorWear[i] = sensors.m_128457_("Wire");
            // Empties the chest slot so the iteration ends with no suit worn.
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
        // Requiring helmet[1] above zero stops a version 43 suit that takes no damage at all from
        // passing on the less-than test alone.
        helper.m_246336_(helmet[0] > 0F && helmet[1] > 0F && helmet[1] < helmet[0],
                "Mark43 loses less helmet durability for the same impact");
        helper.m_246336_(sensorWear[1] > sensorWear[0], "Mark43 shielding protects the sensor harness better");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "flight_solver", m_177042_ = 40)
    public static void abilitiesDoNotReclampSolverVelocity(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "FlightCheck"));
        Vec3 origin = helper.m_177227_(new Vec3(2, 12, 2));
        player.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        player.m_6853_(false);
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setTransformed(suit, true);
        Mark85Data.setFlightMode(suit, true);
        player.m_20334_(0, 0, 2);
        try {
            Mark85ServerEvents.applyFlightInput(player,
                    new Mark85FlightPacket(1, 0, false, false, false, true));
            // Captured right after the solver, so any change made by the ability tick shows up as
            // a distance from this vector.
            Vec3 solved = player.m_20184_();
            // getDeclaredMethod with setAccessible lets a non-public method be reached, and the
            // null receiver passed to invoke requires it to be static.
            Method abilities = Mark85ServerEvents.class.getDeclaredMethod("updateSuitAbilities",
                    ServerPlayer.class, ItemStack.class);
            abilities.setAccessible(true);
            abilities.invoke(null, player, suit);
            helper.m_246336_(solved.m_82556_() > 1.0,
                    "Solver must produce fast flight rather than reset its velocity");
            // Any difference beyond 0.00001 counts as the ability tick re-clamping speed.
            helper.m_246336_(player.m_20184_().m_82554_(solved) < 0.00001,
                    "Ability tick must not apply a competing speed clamp");
            helper.m_246336_(Mark85Data.data(suit).m_128471_("PhysicsAttitude"),
                    "Bullet attitude reaches suit state");
            helper.m_246336_(!player.m_150110_().f_35935_ && player.m_20068_(),
                    "Jet mode disables vanilla creative flight");
            helper.m_177412_();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Runs on every exit path, so solver state for this player and the equipped suit do
            // not carry into later tests.
            SuitFlightDynamics.clear(player);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
    }
}
