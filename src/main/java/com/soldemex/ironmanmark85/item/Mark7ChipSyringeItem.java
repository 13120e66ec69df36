package com.soldemex.ironmanmark85.item;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Syringe that implants the Mark 7 chip, which an owner needs before entering a Mark 42 or 43 suit.
 */
public final class Mark7ChipSyringeItem extends Item {
    /**
     * Key in the player's persistent data; the chip check reads this exact name, so renaming it
     * forgets every chip already implanted.
     */
    public static final String CHIP_TAG = "ironmanmark85Mark7Chip";

    public Mark7ChipSyringeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server changes data and the stack; the client just reports success.
        if (!level.f_46443_) {
            // No check for an existing chip: using a second syringe sets the same flag again and
            // still uses up the syringe.
            player.getPersistentData().m_128379_(CHIP_TAG, true);
            player.m_5661_(Component.m_237115_("message.ironmanmark85.mark7_chip_implanted"), true);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.7F, 1.2F);
            // Creative players keep the syringe.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
