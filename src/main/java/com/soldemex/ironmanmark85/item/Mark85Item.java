/*
 * Defines the suit as a netherite chestplate that never takes durability damage and keeps its
 * energy, nano and mode through Mark85Data. On the server it charges passively while held anywhere
 * but the chest slot. Its tooltip lists energy, nano, mode, reactor and web fluid. It derives a 0
 * to 13 value and a hue from the energy fraction, and on the client it sets f_104207_ to false on
 * seven parts of the armor model it is given.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

public final class Mark85Item extends ArmorItem {
    /**
     * Fixed to the NETHERITE material and the CHESTPLATE type, whatever properties are passed.
     */
    public Mark85Item(Item.Properties properties) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean active) {
        // Runs the superclass logic first and exits on the client, so charge only changes on the
        // server, and Mark85Data.data is called before any value is read.
        super.m_6883_(stack, level, entity, slot, active);
        if (level.f_46443_) {
            return;
        }
        Mark85Data.data(stack);
        // No passive charge while the suit is worn in the chest slot.
        if (entity instanceof Player wearer
                && ItemStack.m_150942_(wearer.m_6844_(EquipmentSlot.CHEST), stack)) {
            return;
        }
        // Charging needs the suit untransformed and in mode 0, and it only happens on even values
        // of the entity's f_19797_ counter, so half as often as this method runs.
        if (!Mark85Data.transformed(stack) && Mark85Data.mode(stack) == 0 && entity.f_19797_ % 2 == 0) {
            Mark85Data.addEnergy(stack, ReactorProfile.passiveCharge(stack));
        }
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // Lines are added in a fixed order: energy, then nano or energy-only, mode, reactor
        // support and upgraded output, web fluid for an Iron Spider, then parts, and infinity
        // suits show INF instead of numbers.
        Mark85Data.data(stack);
        tooltip.add(Component.m_237110_(
                        "tooltip.ironmanmark85.mark85.energy",
                        Mark85Data.isInfinity(stack) ? "INF" : Mark85Data.energy(stack),
                        Mark85Data.isInfinity(stack) ? "INF" : Mark85Data.getMaxEnergy(stack)
                )
                .m_130940_(ChatFormatting.AQUA));
        // A max nano of 0 marks an energy-only suit, which gets the yellow line instead of nano
        // counts.
        if (Mark85Data.getMaxNano(stack) > 0) {
            tooltip.add(Component.m_237110_(
                            "tooltip.ironmanmark85.mark85.nano",
                            Mark85Data.isInfinity(stack) ? "INF" : Mark85Data.nano(stack),
                            Mark85Data.isInfinity(stack) ? "INF" : Mark85Data.getMaxNano(stack)
                    )
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237115_("tooltip.ironmanmark85.mark85.energy_only")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        tooltip.add(Component.m_237110_(
                        "tooltip.ironmanmark85.mark85.mode",
                        Component.m_237115_(Mark85Data.modeTranslationKey(stack))
                )
                .m_130940_(ChatFormatting.GRAY));
        if (ReactorProfile.isReactor(stack)) {
            tooltip.add(Component.m_237115_("tooltip.ironmanmark85.arc_reactor_1.supported")
                    .m_130940_(ChatFormatting.RED));
            if (ReactorProfile.upgraded(stack)) {
                tooltip.add(Component.m_237115_("tooltip.ironmanmark85.arc_reactor_2.output")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        if (Mark85Data.isIronSpider(stack)) {
            tooltip.add(Component.m_237110_(
                            "tooltip.ironmanmark85.iron_spider.web",
                            Mark85Data.webFluid(stack, false),
                            Mark85Data.webFluid(stack, true),
                            Mark85Data.IRON_SPIDER_WEB_CAPACITY
                    )
                    .m_130940_(ChatFormatting.WHITE));
        }
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.mark85.parts")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only for non-infinity suits whose energy is below its max, or that have nano
        // capacity with nano below its max.
        return !Mark85Data.isInfinity(stack)
                && (Mark85Data.energy(stack) < Mark85Data.getMaxEnergy(stack)
                || (Mark85Data.getMaxNano(stack) > 0 && Mark85Data.nano(stack) < Mark85Data.getMaxNano(stack)));
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // The float factor keeps the division fractional: energy 500 of 1000 gives 6.5, which
        // rounds to 7.
        return Math.round(13.0F * Mark85Data.energy(stack)
                / Mark85Data.getMaxEnergy(stack));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The cast avoids integer division, which would give 0 for any partial charge, and the hue
        // then runs from 0.52 when empty to 0.60 when full.
        float fraction = (float)Mark85Data.energy(stack)
                / Mark85Data.getMaxEnergy(stack);
        // Hue shifts with the charge fraction at fixed saturation and brightness.
        return Mth.m_14169_(0.52F + fraction * 0.08F, 0.85F, 1.0F);
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        // Always CHEST, matching the type set in the constructor.
        return EquipmentSlot.CHEST;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public @NotNull HumanoidModel<?> getHumanoidArmorModel(
                    LivingEntity livingEntity,
                    ItemStack itemStack,
                    EquipmentSlot equipmentSlot,
                    HumanoidModel<?> original
            ) {
                // The passed model is changed in place and returned as is, so these seven parts
                // keep f_104207_ false on that instance after this call.
                original.f_102808_.f_104207_ = false;
                original.f_102809_.f_104207_ = false;
                original.f_102810_.f_104207_ = false;
                original.f_102811_.f_104207_ = false;
                original.f_102812_.f_104207_ = false;
                original.f_102813_.f_104207_ = false;
                original.f_102814_.f_104207_ = false;
                return original;
            }
        });
    }
}
