package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.ArmorMaterials. */
public enum ArmorMaterials { LEATHER, NETHERITE }
