/*
 * Builds a home with HomeBuilder at a fixed offset from the test origin, then checks its storey
 * count, floors, two wall layers and the roof launcher at set offsets. It then checks that
 * HomeDefenseService.loadMissile moves exactly one missile from a fake owner's inventory into the
 * home. The finally block writes every recorded cell's earlier state back, so the built blocks are
 * undone even when an assertion throws.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.home.HomeBuilder;
import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.HomeDefenseService;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class TowerHomeGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "tower_home", m_177042_ = 100)
    public static void fiveFloorsDoubleWallsAndBasementLoading(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(0, 45, 0));
        // The owner gets a random UUID, so each run creates a home for a new owner id that no
        // other saved home can share.
        FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "tower-owner"));
        HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), owner.m_20148_(), origin);
        try {
            HomeBuilder.build(level, home);
            helper.m_246336_(home.floors == 5 && home.roofOffset() == 31, "New home has five storeys");
            // Storeys 1 to 4 are checked at heights floor * 6, which are 6, 12, 18 and 24 above
            // the origin; the ground floor is not checked here.
            for (int floor = 1; floor < 5; ++floor) {
                helper.m_246336_(level.m_8055_(origin.m_7918_(4, floor * 6, 0)).m_60713_(Blocks.f_50075_), "Each upper storey has a structural floor");
            }
            // The outer layer is at x=10 and the inner layer at x=9, both at y=10, z=2, and each
            // is a different block, so one thick wall of a single block would fail this check.
            helper.m_246336_(level.m_8055_(origin.m_7918_(10, 10, 2)).m_60713_(Blocks.f_50075_) && level.m_8055_(origin.m_7918_(9, 10, 2)).m_60713_(Blocks.f_220863_), "Two independent wall layers exist");
            helper.m_246336_(level.m_8055_(origin.m_7918_(-5, 31, 3)).m_60734_() == ModBlocks.HOME_DEVICES.get(HomeDevice.MISSILE_BAY.ordinal()).get(), "Launcher is on the fifth-storey roof");
            // The owner is placed 5 blocks below the origin, at the centre of the block (+.5),
            // which puts the call to loadMissile in the basement.
            owner.m_6034_(origin.m_123341_() + .5, origin.m_123342_() - 5, origin.m_123343_() + .5);
            // The inventory is cleared first, so the count in slot 0 reflects only the stack the
            // test puts there.
            owner.m_150109_().m_6211_();
            owner.m_150109_().m_6836_(0, new ItemStack(ModItems.NUCLEAR_MISSILE.get(), 2));
            // The owner starts with 2 missiles, so ending with 1 in the slot and home.missiles ==
            // 1 proves one-for-one transfer, with no copy and no double removal.
            helper.m_246336_(HomeDefenseService.loadMissile(owner, home) && home.missiles == 1 && owner.m_150109_().m_8020_(0).m_41613_() == 1, "One missile can be transferred from the basement without duplication");
            helper.m_177412_();
        } finally {
            owner.m_150109_().m_6211_();
            // The values are copied and reversed, so cells are undone in the reverse of the map's
            // iteration order.
            ArrayList<HomeSavedData.Cell> cells = new ArrayList<>(home.cells.values());
            Collections.reverse(cells);
            for (HomeSavedData.Cell cell : cells) {
                // Each cell's earlier state is read back from NBT through the level's block
                // registry lookup. It is written with flag 2, which sends the change to clients
                // without neighbour updates, so restoring one block does not disturb the blocks
                // around it.
                level.m_7731_(cell.pos(), NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), cell.before()), 2);
            }
        }
    }
}
