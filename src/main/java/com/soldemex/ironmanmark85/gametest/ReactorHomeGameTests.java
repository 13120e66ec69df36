/*
 * Game tests for forced remote suit assembly, the energy shield, reactor tiers, beams clashing
 * with stone attacks, the reactor core generator, an open security door under fluid, and
 * standalone suit entry. The tests reach the private members assemblyId, launchDelay, flyTo,
 * canAttachTo and attachTo of the suit entity by reflection, so renaming any of them makes those
 * tests throw instead of failing to compile. Some tests check at once. Others schedule their
 * checks in callbacks that run a fixed number of ticks later. The generator test adds a home to
 * the level's saved data and removes it in a finally block, so it does not outlive the test.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.block.ReactorCoreBlockEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.item.EnergyShield;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.ReactorProfile;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class ReactorHomeGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "swept_suit_attachment", m_177042_ = 80)
    public static void highSpeedPartsTransferExactlyOnce(GameTestHelper helper)
            throws ReflectiveOperationException {
        // The zombie is spawned at relative position (1, 2, 1) and becomes the wearer that every
        // part entity flies to.
        Zombie target = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 2, 1));
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_20331_(true);
        UUID owner = UUID.randomUUID();
        ItemStack reactor = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.setOwner(reactor, owner);
        // The reactor starts with no parts deployed and is flagged as a remote suit, so every
        // deployed part must come from a transfer made in the loop.
        Mark85Data.setAllPartsDeployed(reactor, false);
        Mark85Data.setRemoteSuit(reactor, true);
        // The target is marked under this persistent-data key before the binding and forced state
        // are issued from the reactor.
        target.getPersistentData().m_128379_("ironmanmark85Mark7ForcedTarget", true);
        RemoteSuitBinding.issue(target, reactor);
        ForcedSuitState.set(target, reactor);
        // Stays null until the first part entity is built. That entity keeps its own generated id,
        // and every later one is overwritten with it.
        UUID assemblyId = null;
        for (Mark85Part part : Mark85Part.values()) {
            // The reactor part gets no flying entity here. The final chest check confirms that the
            // forced transfer produces no reactor item either.
            if (part == Mark85Part.ARC_REACTOR) {
                continue;
            }
            Mark7SuitEntity entity = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
            entity.setOwner(owner);
            entity.captureDurability(reactor);
            entity.setPartMask(Mark7SuitEntity.physicalMask(part));
            // Every part entity shares the first one's assembly id so they form one suit.
            java.lang.reflect.Field assemblyField = entity.getClass()
                    .getDeclaredField("assemblyId");
            assemblyField.setAccessible(true);
            if (assemblyId == null) {
                assemblyId = entity.assemblyId();
            } else {
                assemblyField.set(entity, assemblyId);
            }
            Vec3 attach = Mark7SuitEntity.getAttachmentTarget(target, part);
            // The entity starts 2 blocks on the negative x side of its attachment point. It is
            // moved below to 2 blocks on the positive side, so the target lies between the two
            // positions.
            entity.m_20219_(attach.m_82520_(-2.0D, 0.0D, 0.0D));
            helper.m_177100_().m_7967_(entity);
            // The call is made before the reflective changes, so launchDelay is zeroed on an
            // entity that is already called and the next flight step is not held back.
            entity.callTo(target, entity.getPartMask(), owner);
            // Skip the launch delay and move the part past its target so the flight must sweep back through it.
            java.lang.reflect.Field launchDelay = entity.getClass()
                    .getDeclaredField("launchDelay");
            launchDelay.setAccessible(true);
            launchDelay.setInt(entity, 0);
            entity.m_146884_(attach.m_82520_(2.0D, 0.0D, 0.0D));
            java.lang.reflect.Method flyTo = entity.getClass().getDeclaredMethod(
                    "flyTo", LivingEntity.class);
            flyTo.setAccessible(true);
            // A single direct call to the private flight step. The deployed-part and removal
            // checks follow at once, so the transfer has to complete inside this one call.
            flyTo.invoke(entity, target);
            helper.m_246336_(Mark85Data.partDeployed(Mark85Data.equipped(target), part),
                    "Swept contact transfers the correct armor part");
            helper.m_246336_(entity.m_213877_(), "Transferred physical entity is consumed exactly once");
        }
        // After the loop, the target's equipped stack must report transformed, so every
        // non-reactor part has to have been applied to that one stack.
        helper.m_246336_(Mark85Data.transformed(Mark85Data.equipped(target)),
                "All six arrivals form one complete suit");
        helper.m_246336_(target.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                "Forced transfer never creates a reactor item");
        // The forced state is cleared before success is reported, so it is not left on the target.
        ForcedSuitState.clear(target);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "energy_shield", m_177042_ = 40)
    public static void shieldAbsorbsBeforeArmorAndSpendsRemainingCharge(GameTestHelper helper) {
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setEnergy(suit, 100_000);
        Mark85Data.setShieldMode(suit, true);
        // The hit is 100 damage at 100,000 energy. The check wants about 6 left over and more than
        // 93 absorbed, that is, about 94 taken by the shield before armor.
        EnergyShield.Interception full = EnergyShield.intercept(suit, 100.0F,
                helper.m_177100_().m_46467_());
        helper.m_246336_(Math.abs(full.remaining() - 6.0F) < 0.01D && full.absorbed() > 93.0F,
                "Powered shield absorbs ninety-four percent before armor");
        // The energy spent must equal exactly the cost that the interception reports.
        helper.m_246336_(Mark85Data.energy(suit) == 100_000 - full.energy(),
                "Shield pays exact interception cost");
        // With only 1,200 energy left, the same 100-damage hit may absorb only about 5 points, and
        // the battery must end at exactly 0.
        Mark85Data.setEnergy(suit, 1_200);
        // Shield mode is switched on again before the second hit, so that hit does not depend on
        // what the first interception left in the flag.
        Mark85Data.setShieldMode(suit, true);
        EnergyShield.Interception partial = EnergyShield.intercept(suit, 100.0F,
                helper.m_177100_().m_46467_());
        helper.m_246336_(partial.absorbed() > 4.9D && partial.absorbed() < 5.1D
                        && Mark85Data.energy(suit) == 0,
                "Last charge still provides proportional protection");
        // Draining the battery to zero must also turn shield mode off.
        helper.m_246336_(!Mark85Data.shieldMode(suit), "Empty battery disables shield");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "reactor_profiles", m_177042_ = 40)
    public static void upgradedReactorSupportsAllMechanicalProfiles(GameTestHelper helper) {
        // Recipe lookups by id for arc_reactor_2 and reactor_core. An absent result means the
        // recipe data did not load.
        helper.m_246336_(helper.m_177100_().m_7465_()
                        .m_44043_(ResourceLocation.fromNamespaceAndPath("ironmanmark85", "arc_reactor_2")).isPresent(),
                "Reactor2 crafting recipe is loaded");
        helper.m_246336_(helper.m_177100_().m_7465_()
                        .m_44043_(ResourceLocation.fromNamespaceAndPath("ironmanmark85", "reactor_core")).isPresent(),
                "Generator crafting recipe is loaded");
        // Each version is applied to a tier-one and a tier-two reactor, and the pair is compared.
        // Version, Mark2 and Mark7 compatibility must match, while capacity, flight rating and
        // generator output must be exactly double.
        for (int version : new int[]{2, 42, 43}) {
            ItemStack old = new ItemStack(ModItems.ARC_REACTOR_1.get());
            ItemStack upgraded = new ItemStack(ModItems.ARC_REACTOR_2.get());
            Mark85Data.configureSuitVersion(old, version);
            Mark85Data.configureSuitVersion(upgraded, version);
            helper.m_246336_(Mark85Data.getSuitVersion(upgraded) == version,
                    "Reactor2 preserves mechanical profile");
            helper.m_246336_(Mark85Data.isMark2(old) == Mark85Data.isMark2(upgraded)
                    && Mark85Data.isMark7(old) == Mark85Data.isMark7(upgraded), "Same compatible suits");
            helper.m_246336_(Mark85Data.getMaxEnergy(upgraded) == Mark85Data.getMaxEnergy(old) * 2,
                    "Capacity doubles");
            // The flight rating is compared as a ratio within 0.0001 of 2, because the multipliers
            // are floating point.
            helper.m_246336_(Math.abs(Mark85Data.flightMultiplier(upgraded)
                            / Mark85Data.flightMultiplier(old) - 2.0D) < 0.0001D,
                    "Flight rating doubles");
            helper.m_246336_(ReactorProfile.generatorOutput(upgraded) == ReactorProfile.generatorOutput(old) * 2,
                    "Generation doubles");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "stone_clash", m_177042_ = 80)
    public static void strongerBeamDestroysActiveStoneBolts(GameTestHelper helper) {
        // The pig is placed at relative (25, 15, 1) and the titan at (1, 15, 1), centred in its
        // block, so the beam line runs 24 blocks along x.
        Pig target = helper.m_177176_(EntityType.f_20510_, new BlockPos(25, 15, 1));
        target.m_21557_(true);
        target.m_20242_(true);
        target.m_20331_(true);
        ThanosEntity thanos = ModEntities.THANOS.get(1).get().m_20615_(helper.m_177100_());
        net.minecraft.core.BlockPos origin = helper.m_177449_(
                new net.minecraft.core.BlockPos(1, 15, 1));
        thanos.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        thanos.m_21557_(true);
        thanos.m_20242_(true);
        thanos.m_6710_(target);
        helper.m_177100_().m_7967_(thanos);
        helper.m_177306_(35L, () -> {
            // The beam runs from 0.7 above the pig's position to the titan's point given by that
            // call, and the pig is passed as the entity the contact test ignores.
            Vec3 start = target.m_20182_().m_82520_(0.0D, 0.7D, 0.0D);
            Vec3 end = thanos.m_146892_();
            LivingEntity safe = target;
            Vec3 contact = thanos.beamContact(start, end, safe);
            helper.m_246336_(contact != null, "Stone attack has a real interceptable volume");
            // At most 8 rounds of 1,000 opposing power are applied, and the loop stops early once
            // no contact is left. If the stone attacks never cancel, the loop still ends and the
            // check below fails.
            for (int attempts = 0; attempts < 8 && (contact = thanos.beamContact(start, end, safe)) != null;
                    attempts++) {
                thanos.opposeBeam(contact, 1_000.0F, safe);
            }
            helper.m_246336_(thanos.beamContact(start, end, safe) == null,
                    "Sufficient opposing power cancels stone attacks");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "reactor_storage", m_177042_ = 60)
    public static void generatorStoresExactlyOneReactorAndPowersHome(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
        level.m_7731_(pos, ModBlocks.REACTOR_CORE.get().m_49966_(), 3);
        ReactorCoreBlockEntity reactor = (ReactorCoreBlockEntity) level.m_7702_(pos);
        UUID owner = UUID.randomUUID();
        // The home is owned by the same UUID used for insertion and starts at 0 power, so any
        // power seen later must come from the generator.
        HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), owner, pos);
        home.power = 0;
        HomeSavedData.get(level).homes.put(home.id, home);
        // The source stack holds two reactors with 12,345 energy, so moving one shows up as the
        // count going from 2 to 1.
        ItemStack source = new ItemStack(ModItems.ARC_REACTOR_2.get(), 2);
        Mark85Data.setEnergy(source, 12_345);
        helper.m_246336_(reactor.insert(source, owner) && source.m_41613_() == 1,
                "Insertion moves exactly one physical reactor");
        // A second insert into the occupied core must return false and leave the source count at
        // 1.
        helper.m_246336_(!reactor.insert(source, owner) && source.m_41613_() == 1,
                "Occupied generator cannot consume another reactor");
        // The state is saved to a tag and loaded into a new block entity with the same block
        // state, so the output of 5,000 and the owner must survive that round trip.
        CompoundTag persisted = reactor.m_187480_();
        ReactorCoreBlockEntity reloaded = new ReactorCoreBlockEntity(pos, reactor.m_58900_());
        reloaded.m_142466_(persisted);
        helper.m_246336_(reloaded.output() == 5_000 && reloaded.owner().equals(owner),
                "Reactor tier and owner survive reload");
        // After 10 ticks the loaded generator must have raised the home's power above 0.
        helper.m_177306_(10L, () -> {
            try {
                helper.m_246336_(home.power > 0, "Generator supplies the owned home while loaded");
                ItemStack extracted = reactor.take();
                // The extracted stack must be a single reactor that still carries the 12,345
                // energy set before insertion.
                helper.m_246336_(extracted.m_41613_() == 1 && Mark85Data.energy(extracted) == 12_345,
                        "Extracted reactor preserves original NBT without cloning");
                helper.m_246336_(reactor.take().m_41619_(),
                        "Repeated extraction cannot duplicate the reactor");
                helper.m_177412_();
            } finally {
                // The home is removed even when a check fails, so it does not stay in the level's
                // saved data.
                HomeSavedData.get(level).homes.remove(home.id);
            }
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "door_flood", m_177042_ = 80)
    public static void openSecurityDoorSurvivesFlowingWater(GameTestHelper helper) {
        BlockPos doorPos = new BlockPos(1, 1, 1);
        BlockPos sourcePos = new BlockPos(1, 2, 1);
        // The door is placed with OPEN set to true, and a fluid block is placed directly above it
        // at (1, 2, 1).
        helper.m_177252_(doorPos, ModBlocks.HOME_DEVICES.get(HomeDevice.DOOR.ordinal()).get()
                .m_49966_().m_61124_(HomeSystemBlock.OPEN, true));
        helper.m_177245_(sourcePos, Blocks.f_49990_);
        helper.m_177306_(35L, () -> {
            // After 35 ticks the block at the door position must still be a home system block with
            // OPEN still true.
            BlockState door = helper.m_177100_().m_8055_(helper.m_177449_(doorPos));
            helper.m_246336_(door.m_60734_() instanceof HomeSystemBlock
                            && door.m_61143_(HomeSystemBlock.OPEN),
                    "Open door survives fluid replacement");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "standalone_equipment", m_177042_ = 100)
    public static void standaloneEntryRejectsArmorAndKeepsChestIdentity(GameTestHelper helper)
            throws ReflectiveOperationException {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "entry-regression"));
        BlockPos feet = helper.m_177449_(new BlockPos(1, 1, 1));
        player.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_20242_(true);
        // The wearer is flagged under this persistent-data key, has the owned reactor in the chest
        // slot and an item on the head.
        player.getPersistentData().m_128379_("ironmanmark85Mark7Chip", true);
        ItemStack reactor = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.setOwner(reactor, player.m_20148_());
        player.m_8061_(EquipmentSlot.CHEST, reactor);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        Mark7SuitEntity entity = ModEntities.MARK_7_SUIT.get().m_20615_(helper.m_177100_());
        entity.setOwner(player.m_20148_());
        entity.captureDurability(reactor);
        // The suit entity is spawned on the wearer's position, so the entry checks below depend
        // only on equipment and not on distance.
        entity.m_20219_(player.m_20182_());
        entity.m_20242_(true);
        helper.m_177100_().m_7967_(entity);
        java.lang.reflect.Method canAttach = entity.getClass().getDeclaredMethod(
                "canAttachTo", LivingEntity.class);
        canAttach.setAccessible(true);
        java.lang.reflect.Method attach = entity.getClass().getDeclaredMethod(
                "attachTo", LivingEntity.class, int.class);
        attach.setAccessible(true);
        // With the head slot filled, the reflective check must refuse entry before attachTo is
        // ever called.
        helper.m_246336_(!(Boolean) canAttach.invoke(entity, player),
                "Armor blocks standalone entry before any state transfer");
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        helper.m_246336_((Boolean) canAttach.invoke(entity, player),
                "Bare compatible wearer can enter");
        // Entry is made with the entity's own part mask, the same path an arriving suit uses.
        attach.invoke(entity, player, entity.getPartMask());
        helper.m_246336_(Mark85Data.anyPartDeployed(reactor),
                "Successful entry deploys the physical suit");
        // The comparison uses reference equality, so a copied stack in the chest slot would fail
        // it even with the same contents.
        helper.m_246336_(player.m_6844_(EquipmentSlot.CHEST) == reactor,
                "Entry mutates the same chest stack, never a copy");
        int reactorCount = 0;
        // Counts are summed over every reactor stack in this inventory list. Any total above 0
        // means entry created a reactor copy.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (ReactorProfile.isReactor(stack)) {
                reactorCount += stack.m_41613_();
            }
        }
        helper.m_246336_(reactorCount == 0, "Entry does not create reactor inventory copies");
        helper.m_177412_();
    }
}
