/*
 * Lets a player load a nuclear missile into the Mark85 suit held in the chest slot. m_7203_ first
 * checks that suit through Mark85Data. If a check fails, or a missile is already loaded, it shows
 * a message and returns the item unchanged. Otherwise it sets the loaded flag on the suit stack
 * and takes one item. Messages, flag changes and the sound run only when level.f_46443_ is false.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class NuclearMissileItem extends Item {
    public NuclearMissileItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.m_21120_(hand);
        ItemStack suit = player.m_6844_(EquipmentSlot.CHEST);
        // An empty chest stack or any failed suit check ends here with the same blocked message;
        // m_19100_ returns the held stack untouched.
        if (suit.m_41619_() || !Mark85Data.isMark85(suit) || Mark85Data.isIronSpider(suit) || !Mark85Data.transformed(suit) || Mark85Data.arcOffline(suit)) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.ironmanmark85.nuclear_load_blocked"), true);
            }
            return InteractionResultHolder.m_19100_(item);
        }

        if (Mark85Data.nuclearMissileLoaded(suit)) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("message.ironmanmark85.nuclear_already_loaded"), true);
            }
            return InteractionResultHolder.m_19100_(item);
        }

        if (!level.f_46443_) {
            Mark85Data.setNuclearMissileLoaded(suit, true);
            // One item is taken from the held stack unless the player's f_35937_ ability flag is
            // set.
            if (!player.m_150110_().f_35937_) {
                item.m_41774_(1);
            }
            player.m_5661_(Component.m_237115_("message.ironmanmark85.nuclear_loaded"), true);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.78F, 0.62F);
        }
        // level.f_46443_ is passed straight through as the second argument to m_19092_.
        return InteractionResultHolder.m_19092_(item, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.nuclear_missile").m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.nuclear_missile_once").m_130940_(ChatFormatting.DARK_RED));
    }
}
