package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for the host class net.minecraft.world.item.ArmorItem. */
public class ArmorItem extends Item {
    public final Type type;

    /**
     * Ignores material; the host takes defense and durability from it.
     */
    public ArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return type.slot;
    }

    /** Stand-in for the host class net.minecraft.world.item.ArmorItem.Type. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST);

        public final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }
    }
}
