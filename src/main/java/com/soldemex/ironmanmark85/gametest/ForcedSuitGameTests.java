/*
 * Tests the forced-suit path, where suit data lives in the wearer's internal state instead of an
 * equipment slot. Two helpers make a flagged zombie and a reactor stack with fixed owner, version,
 * part, energy and assembly values, bound to that zombie through RemoteSuitBinding. The tests
 * check three things. First, a save-and-reload round trip through ForcedSuitState, including lease
 * checks and recall. Second, that a reactor put in the chest slot is moved into internal state
 * within three ticks. Third, that the death handler releases the state and leaves exactly one
 * owned suit piece carrying the deployed arm.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class ForcedSuitGameTests {
    /**
     * Spawns a zombie at relative (1,1,1) with three flags set. Each call adds another zombie at
     * the same spot.
     */
    private static Zombie wearer(GameTestHelper helper) {
        Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        zombie.m_21557_(true);
        zombie.m_20331_(true);
        return zombie;
    }

    /**
     * Builds a reactor stack with easy-to-spot values: version 42, owner UUID(1,2), part value
     * 777, energy 12345 and assembly id UUID(3,4). Each can be recognised after a reload. The two
     * persistent-data flags are set on the zombie before RemoteSuitBinding.issue binds the stack
     * to it.
     */
    private static ItemStack state(Zombie wearer) {
        ItemStack stack = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(stack, 42);
        Mark85Data.setOwner(stack, new UUID(1L, 2L));
        Mark85Data.setRemoteSuit(stack, true);
        // Clears every part first, so LEFT_ARM is the only deployed part. The death test looks for
        // exactly that arm.
        Mark85Data.setAllPartsDeployed(stack, false);
        Mark85Data.setPartDeployed(stack, Mark85Part.LEFT_ARM, true);
        Mark85Data.setPart(stack, Mark85Part.LEFT_ARM, 777);
        Mark85Data.setEnergy(stack, 12345);
        Mark85Data.data(stack).m_128362_("AssemblyId", new UUID(3L, 4L));
        wearer.getPersistentData().m_128379_("ironmanmark85Mark7ForcedTarget", true);
        wearer.getPersistentData().m_128379_("ironmanmark85Mark7ForcedLocked", true);
        RemoteSuitBinding.issue(wearer, stack);
        return stack;
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177042_ = 40)
    public static void internalStateRoundTrip(GameTestHelper helper) {
        Zombie zombie = wearer(helper);
        ItemStack suit = state(zombie);

        // Stores the stack internally. The chest slot must stay empty.
        ForcedSuitState.set(zombie, suit);
        helper.m_246336_(zombie.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                "Forced suit must not equip a reactor");
        // Forgetting drops the live copy, so equipped has to rebuild the stack from saved data.
        // The next three checks compare energy, part value and owner against the values from
        // state.
        ForcedSuitState.forget(zombie);
        ItemStack loaded = Mark85Data.equipped(zombie);
        helper.m_246336_(Mark85Data.energy(loaded) == 12345, "Battery survives reload");
        helper.m_246336_(Mark85Data.part(loaded, Mark85Part.LEFT_ARM) == 777,
                "Durability survives reload");
        helper.m_246336_(Mark85Data.owner(loaded).equals(new UUID(1L, 2L)),
                "Owner survives reload");

        // A second zombie acts as another wearer. The lease issued for the first zombie must not
        // validate for it.
        Zombie other = wearer(helper);
        helper.m_246336_(!RemoteSuitBinding.valid(other, loaded),
                "Lease cannot be reused on another wearer");
        // Clearing must also revoke the lease. Forgetting again afterwards shows that nothing was
        // left in saved data to reload.
        ForcedSuitState.clear(zombie);
        helper.m_246336_(Mark85Data.equipped(zombie).m_41619_(), "Recall clears internal state");
        helper.m_246336_(!RemoteSuitBinding.valid(zombie, suit), "Old lease revoked on recall");
        ForcedSuitState.forget(zombie);
        helper.m_246336_(ForcedSuitState.get(zombie).m_41619_(),
                "Cleared state cannot resurrect from save");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177042_ = 40)
    public static void legacyEquipmentMigration(GameTestHelper helper) {
        Zombie zombie = wearer(helper);
        // Puts the reactor in the chest slot. After 3 ticks the stack must have moved into
        // internal state with the arm value still 777.
        zombie.m_8061_(EquipmentSlot.CHEST, state(zombie));
        helper.m_177306_(3L, () -> {
            helper.m_246336_(zombie.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                    "Legacy reactor removed from slot");
            helper.m_246336_(!ForcedSuitState.get(zombie).m_41619_(),
                    "Legacy lease migrated internally");
            helper.m_246336_(Mark85Data.part(Mark85Data.equipped(zombie),
                    Mark85Part.LEFT_ARM) == 777, "Migration preserves durability");
            // Clears the state so the zombie leaves no lease behind.
            ForcedSuitState.clear(zombie);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177042_ = 40)
    public static void forcedWearerDeath(GameTestHelper helper) {
        Zombie zombie = wearer(helper);
        ForcedSuitState.set(zombie, state(zombie));
        // Calls the death handler directly with a newly built LivingDeathEvent instead of killing
        // the zombie.
        Mark85ServerEvents.onForcedSuitDeath(
                new LivingDeathEvent(zombie, zombie.m_269291_().m_269264_()));

        helper.m_246336_(ForcedSuitState.get(zombie).m_41619_(), "Death releases internal lease");
        // Searches a box 4 blocks beyond the zombie's bounds for suit entities owned by UUID(1,2).
        // Exactly one must exist, and it must carry LEFT_ARM, the only deployed part.
        List<Mark7SuitEntity> pieces = helper.m_177100_().m_6443_(Mark7SuitEntity.class,
                zombie.m_20191_().m_82400_(4.0D),
                suit -> suit.isOwnedBy(new UUID(1L, 2L)));
        helper.m_246336_(pieces.size() == 1 && pieces.get(0).hasPart(Mark85Part.LEFT_ARM),
                "Death creates one owned arm, not a reactor item");
        helper.m_177412_();
    }
}
