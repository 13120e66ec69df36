/*
 * One item class serves two roles, chosen by the cure flag fixed at construction. One variant
 * writes true under EXTREMIS_TAG in the player's persistent data and applies two timed effects;
 * the other removes that key and the same two effects. Both act only when level.f_46443_ is false.
 * They play a sound whose pitch follows the flag and shrink the held stack by one unless
 * player.m_150110_().f_35937_ is set. The tooltip key and colour also follow the flag.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class ExtremisInjectionItem extends Item {
    /**
     * Public, so other code can read the same persistent-data key; injection writes true under it,
     * while the cure removes the key entirely rather than writing false.
     */
    public static final String EXTREMIS_TAG = "ironmanmark85Extremis";
    private final boolean cure;

    public ExtremisInjectionItem(boolean cure, Properties properties) {
        super(properties);
        this.cure = cure;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            if (cure) {
                player.getPersistentData().m_128473_(EXTREMIS_TAG);
                player.m_21195_(MobEffects.f_19607_);
                player.m_21195_(MobEffects.f_19605_);
                player.m_5661_(Component.m_237115_("message.ironmanmark85.extremis_cured"), true);
            } else {
                player.getPersistentData().m_128379_(EXTREMIS_TAG, true);
                // 20 * 60 * 20 gives a duration of 24000 with amplifier 0; the next effect gets 20
                // * 60 = 1200 with amplifier 2, so it lasts one twentieth as long at a higher
                // level.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 60 * 20, 0, true, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20 * 60, 2, true, false, true));
                player.m_5661_(Component.m_237115_("message.ironmanmark85.extremis_injected"), true);
            }
            level.m_5594_(null, player.m_20183_(), cure ? SoundEvents.f_11772_
                    : SoundEvents.f_11705_, SoundSource.PLAYERS, 0.7F, cure ? 1.55F : 0.82F);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(cure ? "tooltip.ironmanmark85.extremis_cure"
                : "tooltip.ironmanmark85.extremis_syringe")
                .m_130940_(cure ? ChatFormatting.AQUA : ChatFormatting.RED));
    }
}
