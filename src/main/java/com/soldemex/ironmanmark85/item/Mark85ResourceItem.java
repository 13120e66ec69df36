/*
 * Consumable that adds 50000 to either the energy or the nano store of the suit returned by
 * Mark85Data.equipped, chosen by the energy flag given at construction. Use fails without effect
 * when that suit stack is empty. Otherwise, when level.f_46443_ is false, it adds the resource and
 * shrinks the held stack by one unless f_35937_ is set. It also plays a flag-dependent sound and,
 * for a ServerPlayer, calls m_5661_ with a matching translated message. The tooltip key and colour
 * also follow the flag.
 */
package com.soldemex.ironmanmark85.item;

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

public final class Mark85ResourceItem extends Item {
    private final boolean energy;

    public Mark85ResourceItem(boolean energy, Properties properties) {
        super(properties);
        this.energy = energy;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack suit = Mark85Data.equipped(player);
        if (suit.m_41619_()) {
            return InteractionResultHolder.m_19100_(held);
        }
        if (!level.f_46443_) {
            if (energy) {
                Mark85Data.addEnergy(suit, 50000);
            } else {
                // Clamp to avoid int overflow
                long next = (long) Mark85Data.nano(suit) + 50000L;
                // Nano is read, widened to long, raised and written back, so a store at 2147483000
                // becomes Integer.MAX_VALUE (2147483647) instead of wrapping negative; the energy
                // branch does no such clamping here.
                Mark85Data.setNano(suit, next > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next);
            }
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            level.m_5594_(null, player.m_20183_(), energy ? SoundEvents.f_12376_
                    : SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, energy ? 1.45F : 1.8F);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_5661_(Component.m_237115_(energy
                        ? "message.ironmanmark85.energy_cell_used"
                        : "message.ironmanmark85.nano_box_used"), true);
            }
        }
        // Once the suit check has passed, the result carries level.f_46443_ through unchanged, so
        // it differs only by side.
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(energy ? "tooltip.ironmanmark85.energy_cell" : "tooltip.ironmanmark85.nano_box")
                .m_130940_(energy ? ChatFormatting.AQUA : ChatFormatting.GOLD));
    }
}
