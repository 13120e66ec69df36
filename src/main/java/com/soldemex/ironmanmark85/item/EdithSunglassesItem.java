/*
 * Defines a helmet item of leather armor material that takes no durability damage, always reports
 * the head slot and adds one aqua translated tooltip line. On the client, initializeClient
 * registers an extension whose getHumanoidArmorModel edits the model it receives and returns that
 * same model, so the wearer's head parts are not drawn.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

public class EdithSunglassesItem extends ArmorItem {
    public EdithSunglassesItem(Item.Properties properties) {
        super(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, properties);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Returning false for every stack keeps the glasses from wearing out.
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from this translation key in the language files.
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.edith_sunglasses")
                .m_130940_(ChatFormatting.AQUA));
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return EquipmentSlot.HEAD;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @NotNull
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                // Hide the head and hat layers while worn.
                original.f_102808_.f_104207_ = false;
                original.f_102809_.f_104207_ = false;
                // The same model instance that was passed in is returned, with only its two
                // visibility flags changed.
                return original;
            }
        });
    }
}
