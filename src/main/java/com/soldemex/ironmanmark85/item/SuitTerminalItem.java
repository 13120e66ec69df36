/*
 * Using the item in either hand asks SuitTerminalService for a snapshot, but only when the user is
 * a server-side player. The item keeps no state of its own and is never used up.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.server.SuitTerminalService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The handheld suit terminal: using it sends the opening snapshot that brings up SuitTerminalScreen.
 */
public final class SuitTerminalItem extends Item {
    public SuitTerminalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) SuitTerminalService.snapshot(serverPlayer, true);
        // The held stack goes back unchanged; the level's f_46443_ flag is passed as the second
        // argument, just as the syringe item passes it.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
