package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.EquipmentSlot. */
public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
