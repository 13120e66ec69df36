package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.server.WorldRewind;
import com.soldemex.ironmanmark85.server.WorldTimeStop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The time stone. Holding use runs a manual rewind, which WorldRewind ends once the controller stops
 * using the stone; using it while looking steeply up stops or resumes time instead.
 */
public final class TimeStoneItem extends Item {
    public TimeStoneItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Started on both sides and before the branch, so every use, the time toggle included,
        // becomes a held use that ends in the release callback below.
        player.m_6672_(hand);
        // The pitch test picks exactly one action per use: a time toggle or a rewind, never both.
        if (!level.f_46443_ && player instanceof ServerPlayer server) {
            // Pitch of -60 or lower means looking steeply up, the same gesture TemporalPlayback reads.
            if (player.m_146909_() <= -60.0F) WorldTimeStop.toggle(server);
            else WorldRewind.begin(server);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
        // Letting go ends the rewind as the client's TemporalControlPacket(2) does.
        if (!level.f_46443_ && living instanceof ServerPlayer server) WorldRewind.release(server);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // 72000 ticks is an hour: the use lasts until the key is released.
        return 72000;
    }
}
