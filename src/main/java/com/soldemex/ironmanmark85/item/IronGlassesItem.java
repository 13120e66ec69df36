package com.soldemex.ironmanmark85.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Glasses worn in the helmet slot. As armour of their material they give a leather helmet's defence;
 * their attack and health bonuses come from IronGlassesEvents while they are worn.
 */
public class IronGlassesItem extends ArmorItem {
    public IronGlassesItem(Item.Properties properties) {
        super(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, properties);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Never damageable: the glasses take no wear from hits and cannot break, whatever their
        // material would allow.
        return false;
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        // Head slot whatever the stack holds, matching the helmet type given to the constructor.
        return EquipmentSlot.HEAD;
    }
}
