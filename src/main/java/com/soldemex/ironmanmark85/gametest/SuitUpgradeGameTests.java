/*
 * Five game tests cover suit durability, remote calls, emergency power and Mark 43 sealing. Most
 * build an ARC_REACTOR_1 stack with Mark85Data, set its version and part state, then copy it into
 * a Mark7SuitEntity with captureDurability before calling or saving that entity. The capacitor
 * test instead steps SuitEmergencyPower on a bare tag. Several checks also call helpers such as
 * boundContact, smashBonus and mark43Isolation directly, with fixed inputs and expected outputs.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.MechanicalPartLayout;
import com.soldemex.ironmanmark85.item.MjolnirItem;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.item.SuitDamageModel;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.physics.SuitFlightDynamics;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for independent durability, remote suit calls, backup power, and Mark43 sealing. */
@PrefixGameTestTemplate(false)
@GameTestHolder("ironmanmark85")
public final class SuitUpgradeGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_upgrade", m_177042_ = 40)
    public static void brokenChestDoesNotDestroyOtherParts(GameTestHelper helper) {
        // This fixed owner differs from the one in mark43RemainsWholeWhenCalled, so the ownership
        // filter below only picks parts from this test.
        UUID owner = new UUID(71, 72);
        Zombie enemy = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        enemy.m_21557_(true);
        ItemStack item = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(item, 42);
        // Only the chest is set to 0 before capture, and the other parts keep the values the
        // version 42 setup gives them.
        Mark85Data.setPart(item, Mark85Part.CHEST, 0);
        Mark7SuitEntity mark7 = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
        helper.m_246336_(mark7 != null, "Suit exists");
        mark7.setOwner(owner);
        // Placed two blocks from the enemy, so departing parts stay inside the box searched around
        // the enemy below.
        mark7.m_7678_(enemy.m_20185_() + 2, enemy.m_20186_(), enemy.m_20189_(), 0, 0);
        // Capture comes before the call, so the separated parts carry the zero chest value.
        mark7.captureDurability(item);
        helper.m_177100_().m_7967_(mark7);

        // Both the returned count and the entities found must equal six, and the filter excludes
        // mark7 itself so only departed parts are counted.
        int sent = mark7.callSeparatedPartsTo(enemy, mark7.getPartMask(), owner);
        List<Mark7SuitEntity> separated = helper.m_177100_()
                .m_6443_(Mark7SuitEntity.class, enemy.m_20191_().m_82400_(5),
                        part -> part.isOwnedBy(owner) && part != mark7);
        helper.m_246336_(sent == 6 && separated.size() == 6, "Exactly six physical parts depart");
        for (Mark7SuitEntity part : separated) {
            // A part holding the chest must read 0, and every other part must stay above 0.
            helper.m_246336_(part.hasPart(Mark85Part.CHEST) ? part.partDurability() == 0
                    : part.partDurability() > 0, "Chest failure must not zero healthy limbs");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_upgrade", m_177042_ = 40)
    public static void mark43RemainsWholeWhenCalled(GameTestHelper helper) {
        UUID owner = new UUID(81, 82);
        Zombie target = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        target.m_21557_(true);
        ItemStack item = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(item, 43);
        Mark85Data.setOwner(item, owner);
        Mark85Data.setRemoteSuit(item, true);
        Mark85Data.setAllPartsDeployed(item, false);
        // The flag, the binding and the forced state are all set on the target before the suit
        // entity is created and called.
        target.getPersistentData().m_128379_("ironmanmark85Mark7ForcedTarget", true);
        RemoteSuitBinding.issue(target, item);
        ForcedSuitState.set(target, item);
        Mark7SuitEntity suit = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
        suit.setOwner(owner);
        suit.captureDurability(item);
        // Twelve blocks from the target, so the suit has to travel rather than start beside it.
        suit.m_7678_(target.m_20185_() + 12, target.m_20186_(), target.m_20189_(), 0, 0);
        helper.m_177100_().m_7967_(suit);

        suit.callTo(target, suit.getPartMask(), owner);
        // The check is deferred by 8 through m_177306_. It needs the suit to still pass m_6084_
        // and to keep the full part mask, meaning no part split off.
        helper.m_177306_(8, () -> {
            helper.m_246336_(suit.m_6084_() && suit.getPartMask() == Mark7SuitEntity.allPartsMask(),
                    "Called Mark43 must approach the bound target without separating");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_upgrade", m_177042_ = 40)
    public static void capacitorConservesEnergy(GameTestHelper helper) {
        CompoundTag circuits = new CompoundTag();
        // The mask holds only the left arm, so all reserve charge goes under that one key.
        int mask = MechanicalPartLayout.mask(Mark85Part.LEFT_ARM);
        int user = 9000;
        // Each step returns the new user energy, and 200 charging steps move energy from the 9000
        // start into the reserve.
        for (int tick = 0; tick < 200; tick++) {
            user = SuitEmergencyPower.step(circuits, mask, user, 10_000, true);
        }
        // The reserve is stored divided by 1000, so a stored 0.8 equals 800 user units, and user
        // plus reserve must stay within 2 of 9000.
        double stored = circuits.m_128469_("EmergencyPower").m_128459_(
                Mark85Part.LEFT_ARM.key()) * 1000D;
        helper.m_246336_(Math.abs(user + stored - 9000D) < 2D, "Reserve charging conserves power");
        // Stepping with zero user energy and the last flag false must draw on the reserve. For
        // example, if 800 was stored and 300 comes out, 500 must remain, within 2.
        user = SuitEmergencyPower.step(circuits, mask, 0, 10_000, false);
        double afterFailure = circuits.m_128469_("EmergencyPower").m_128459_(
                Mark85Part.LEFT_ARM.key()) * 1000D;
        helper.m_246336_(user > 0 && Math.abs(user + afterFailure - stored) < 2D,
                "Backup drains its stored charge");
        helper.m_246336_(circuits.m_128471_("EmergencyActive"), "Emergency mode is reported");
        // Whatever the first vector's size, the result's m_82553_ must stay within about 0.5 and
        // its x must not drop below -0.121.
        Vec3 depenetrated = SuitFlightDynamics.boundContact(new Vec3(-10, 10, 0),
                new Vec3(0.5, 0, 0), new Vec3(0.5, 0, 0));
        helper.m_246336_(depenetrated.m_82553_() <= 0.501 && depenetrated.f_82479_ >= -0.121,
                "Wall depenetration cannot launch the pilot");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_upgrade", m_177042_ = 40)
    public static void independentDamagePersists(GameTestHelper helper) {
        ItemStack worn = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(worn, 42);
        // The left arm is set to 100 here, and the capture check below expects that arm's ratio on
        // the entity to be under 0.01.
        Mark85Data.setPart(worn, Mark85Part.LEFT_ARM, 100);
        CompoundTag circuits = Mark85Data.data(worn).m_128469_("Circuits");
        CompoundTag weathering = new CompoundTag();
        weathering.m_128350_("Soot", 0.5F);
        circuits.m_128365_("Weathering", weathering);
        CompoundTag storage = new CompoundTag();
        storage.m_128347_(Mark85Part.LEFT_ARM.key(), 0.8);
        circuits.m_128365_("EmergencyPower", storage);
        // Writing Circuits back keeps the edits even if the earlier read produced a tag not
        // attached to the suit data.
        Mark85Data.data(worn).m_128365_("Circuits", circuits);

        Mark7SuitEntity mark7 = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
        helper.m_246336_(mark7 != null, "Suit entity exists");
        mark7.captureDurability(worn);
        CompoundTag residual = Mark85Data.data(worn).m_128469_("Circuits");
        // After capture the left arm reserve key must be gone from the item, showing it moved
        // rather than being duplicated.
        helper.m_246336_(!residual.m_128469_("EmergencyPower")
                .m_128441_(Mark85Part.LEFT_ARM.key()), "Detached reserve is transferred, not copied");
        helper.m_246336_(mark7.durabilityRatio(Mark85Part.LEFT_ARM) < 0.01F,
                "Captured damage is synchronized");
        helper.m_246336_(mark7.weathering().m_128457_("Soot") == 0.5F, "Cosmetic wear is synchronized");

        Mark7SuitEntity reconstitution = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
        // Round-trips mark7 through a fresh CompoundTag into a second entity, whose ratio must
        // still be under 0.01.
        reconstitution.m_20258_(mark7.m_20240_(new CompoundTag()));
        helper.m_246336_(reconstitution.durabilityRatio(Mark85Part.LEFT_ARM) < 0.01F,
                "No durability reset on reconstruction");
        // The two expected points rise by 16 over 8 extra blocks of fall.
        helper.m_246336_(MjolnirItem.smashBonus(2F) == 8F && MjolnirItem.smashBonus(10F) == 24F,
                "Smash scales with falling distance");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "suit_upgrade", m_177042_ = 40)
    public static void mark43SealAndIsolation(GameTestHelper helper) {
        ItemStack mark43 = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(mark43, 43);
        Mark85Data.setAllPartsDeployed(mark43, true);
        Mark85Data.setHelmetOpen(mark43, false);
        // Full energy and a preset water level of 0.8 set up the sealed case, and one tick must
        // bring water to exactly 0.
        Mark85Data.setEnergy(mark43, Mark85Data.getMaxEnergy(mark43));
        Mark85Data.data(mark43).m_128469_("Circuits").m_128350_("Water", 0.8F);
        SuitElectricalSystem.tick(mark43, true);
        helper.m_246336_(Mark85Data.waterResistant(mark43) && SuitElectricalSystem.water(mark43) == 0,
                "Mark43 is sealed and clears legacy ingress");
        // Isolation at full armor must fall below 0.36, while at zero it must give exactly 1.
        helper.m_246336_(SuitDamageModel.mark43Isolation(1F) < 0.36F
                && SuitDamageModel.mark43Isolation(0F) == 1F,
                "Intact armor isolates the wearer, missing armor does not");
        // A version 42 stack is the contrast case and must not report water resistance.
        ItemStack mark42 = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(mark42, 42);
        helper.m_246336_(!Mark85Data.waterResistant(mark42), "Mark42 retains its water vulnerability");
        helper.m_177412_();
    }
}
