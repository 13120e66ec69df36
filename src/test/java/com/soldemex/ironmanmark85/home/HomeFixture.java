/*
 * Builds a home the way a player does: stone is set below ORIGIN, the core home device item is put
 * in the player's main hand and used on the top face of that stone, and the home that the level's
 * saved data then holds is returned.
 */
package com.soldemex.ironmanmark85.home;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Builds a home as a player does: the core block placed on a stone floor at the origin. */
public final class HomeFixture {
    /**
     * The core goes here, so the stone floor is the block under it, at y 63.
     */
    public static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    private HomeFixture() {
    }

    /**
     * Returns the first home in the saved data, so it is only meaningful while the level holds no
     * other home; it throws if using the item created none.
     */
    public static HomeSavedData.Home placeCore(ServerPlayer player) {
        player.m_284548_().m_7731_(ORIGIN.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        // The device list is indexed by HomeDevice.CORE.ordinal(), so the list's order has to
        // follow the enum's order.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HOME_DEVICES.get(HomeDevice.CORE.ordinal()).get()));
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, ORIGIN.m_7495_(), Direction.UP);
        return HomeSavedData.get(player.m_284548_()).homes.values().stream().findFirst().orElseThrow();
    }
}
