/*
 * Refills one web shooter of the worn suit from a cartridge. Mark85Data.equipped supplies the suit
 * stack, and use fails without change unless that stack is non-empty and Mark85Data.isIronSpider
 * accepts it. When level.f_46443_ is false, it sets the chosen shooter's fluid to the full
 * capacity and consumes one cartridge unless f_35937_ is set. It then hands back an empty
 * cartridge, plays a sound pitched by side, and sends a side-specific message.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class IronSpiderWebCartridgeItem extends Item {
    public IronSpiderWebCartridgeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack suit = Mark85Data.equipped(player);
        // This check runs before the f_46443_ branch, so a suit that fails it yields a fail result
        // with no state change, sound or message on either side.
        if (suit.m_41619_() || !Mark85Data.isIronSpider(suit)) {
            return InteractionResultHolder.m_19100_(held);
        }

        if (!level.f_46443_) {
            // Sneaking refills the left shooter, otherwise the right one
            boolean left = player.m_6144_();
            // The boolean passed is true for the right shooter; the capacity is also the maximum
            // shown in the suit tooltip.
            Mark85Data.setWebFluid(suit, !left, Mark85Data.IRON_SPIDER_WEB_CAPACITY);
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            // The empty cartridge is added outside the f_35937_ check, so even when the held stack
            // is not shrunk each use still produces a new empty cartridge.
            player.m_150109_().m_36054_(new ItemStack(ModItems.EMPTY_WEB_CARTRIDGE.get()));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11841_, SoundSource.PLAYERS, 0.8F,
                    left ? 0.85F : 1.25F);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component.m_237115_(left
                        ? "message.ironmanmark85.web_cartridge_left"
                        : "message.ironmanmark85.web_cartridge_right"), true);
            }
        }
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.web_cartridge").m_130940_(ChatFormatting.WHITE));
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.web_cartridge_select").m_130940_(ChatFormatting.GRAY));
    }
}
