/*
 * Runs three game tests for boss combat and home protection, each built inside the structure named
 * in its annotation. The first walls a Thanos entity off from a zombie and passes once the wall
 * between them has a hole. The second queues a WeaponDestruction breach beside a container and
 * bedrock, then checks which blocks are still there. The third registers a temporary Home in
 * HomeSavedData, floods one of its recorded cells, reports hostile damage through HomeService, and
 * checks that only that cell is rebuilt. The home record is removed in a finally block so the
 * saved data keeps no test home.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.home.HomeService;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.server.WeaponDestruction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class CombatHomeGameTests {
    /**
     * Uses the combat_home structure with an 80-tick limit. The closing condition is retried until
     * it holds or time runs out, so the boss has that long to open the wall.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "combat_home", m_177042_ = 80)
    public static void thanosAttacksThroughObstruction(GameTestHelper helper) {
        // Builds the entity from the supplier at index 1 of THANOS. The boss is positioned and
        // added to the level by hand below instead of being spawned at a relative position.
        ThanosEntity titan = ModEntities.THANOS.get(1).get().m_20615_(helper.m_177100_());
        Zombie target = helper.m_177176_(EntityType.f_20501_, new BlockPos(4, 1, 1));
        target.m_21557_(true);
        target.m_20242_(true);
        // Converts relative (0,1,1) to absolute coordinates. The +0.5 offsets centre the boss on
        // that block, in the same z=1 row as the zombie at x=4.
        BlockPos start = helper.m_177449_(new BlockPos(0, 1, 1));
        titan.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0F, 0F);
        titan.m_21557_(true);
        titan.m_20242_(true);
        helper.m_177100_().m_7967_(titan);
        titan.m_6710_(target);
        // Fills x=2, y 0 to 4, z 0 to 2 with stone. This gives a 1x5x3 wall between the boss at
        // x=0 and the target at x=4.
        for (int y = 0; y < 5; y++) for (int z = 0; z < 3; z++) helper.m_177245_(new BlockPos(2, y, z), Blocks.f_50069_);
        // Checked before any tick passes, so any later breach happened while the boss could not
        // see its target.
        helper.m_246336_(!titan.m_142582_(target), "Wall blocks the target at the start");
        helper.m_177361_(() -> {
            // Scans only the z=1 column for y 1 to 4, which is the row joining boss and target. A
            // hole in the y=0 floor layer alone does not count.
            boolean opened = false; for (int y=1; y<5; y++) opened |= helper.m_177100_().m_8055_(helper.m_177449_(new BlockPos(2,y,1))).m_60795_();
            helper.m_246336_(opened, "Power bolts breach the wall without requiring line of sight");
        });
    }

    /**
     * Uses combat_home_protected with a 40-tick limit. All checks run once, after 10 ticks.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "combat_home_protected", m_177042_ = 40)
    public static void breachPreservesContainersAndBedrock(GameTestHelper helper) {
        Zombie attacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(0, 1, 0)); attacker.m_21557_(true);
        helper.m_177245_(new BlockPos(1,1,1), Blocks.f_50087_); helper.m_177245_(new BlockPos(2,1,1), Blocks.f_50752_); helper.m_177245_(new BlockPos(1,1,2), Blocks.f_50069_);
        // Centres a breach of radius 2.5 on the chest at (1,1,1). The bedrock at (2,1,1) and the
        // stone at (1,1,2) are each one block away, well inside that radius.
        WeaponDestruction.enqueueBreach(attacker, Vec3.m_82512_(helper.m_177449_(new BlockPos(1,1,1))), 2.5D, 24);
        helper.m_177306_(10L, () -> {
            helper.m_246336_(helper.m_177100_().m_8055_(helper.m_177449_(new BlockPos(1,1,1))).m_60713_(Blocks.f_50087_), "Containers survive boss breaches");
            helper.m_246336_(helper.m_177100_().m_8055_(helper.m_177449_(new BlockPos(2,1,1))).m_60713_(Blocks.f_50752_), "Bedrock survives");
            // The ordinary-wall check depends on one of the level's game rules. When that rule is
            // off, only the two survival checks apply and the test still passes.
            if (helper.m_177100_().m_46469_().m_46207_(GameRules.f_46132_))
                helper.m_246336_(helper.m_177100_().m_8055_(helper.m_177449_(new BlockPos(1,1,2))).m_60795_(), "Ordinary wall breaks");
            helper.m_177412_();
        });
    }

    /**
     * Uses home_repair with a 60-tick limit. Checks run after 25 ticks, and the home record is
     * removed whether they pass or fail.
     */
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "home_repair", m_177042_ = 60)
    public static void floodedDamageRepairsWithoutOverwritingBuilds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(1,1,1));
        // The home gets random ids, so no existing saved record can collide with it.
        var home = new HomeSavedData.Home(UUID.randomUUID(), UUID.randomUUID(), origin);
        BlockPos repairedPos = origin.m_7494_(), preservedPos = origin.m_122029_();
        CompoundTag air = NbtUtils.m_129202_(Blocks.f_50016_.m_49966_());
        CompoundTag stone = NbtUtils.m_129202_(Blocks.f_50069_.m_49966_());
        // Both cells are keyed by the long form of their position and hold the same air and stone
        // tags. Only the placed blocks and the damage report differ between them.
        home.cells.put(repairedPos.m_121878_(), new HomeSavedData.Cell(repairedPos, air, stone));
        home.cells.put(preservedPos.m_121878_(), new HomeSavedData.Cell(preservedPos, air, stone));
        HomeSavedData.get(level).homes.put(home.id, home);
        // The cell to be repaired gets water and the other gets a different block. This lets the
        // later checks tell a rebuilt cell from an untouched one.
        level.m_7731_(repairedPos, Blocks.f_49990_.m_49966_(), 3);
        level.m_7731_(preservedPos, Blocks.f_50090_.m_49966_(), 3);
        Zombie attacker = helper.m_177176_(EntityType.f_20501_, new BlockPos(0,1,0)); attacker.m_21557_(true);
        // Only repairedPos is reported as damaged. If preservedPos also turned to stone, a repair
        // had overwritten a cell that was never reported.
        HomeService.hostileBlockDamage(level, repairedPos, attacker);
        helper.m_177306_(25L, () -> {
            try {
                helper.m_246336_(level.m_8055_(repairedPos).m_60713_(Blocks.f_50069_), "Flooded breach is sealed");
                helper.m_246336_(level.m_8055_(preservedPos).m_60713_(Blocks.f_50090_), "Player construction is never overwritten");
                // The counter must be exactly 1: the flooded cell counts and the player's block
                // does not.
                helper.m_246336_(home.repairedBlocks == 1, "Exactly one cell rebuilt");
                helper.m_177412_();
            } finally { HomeSavedData.get(level).homes.remove(home.id); }
        });
    }
}
