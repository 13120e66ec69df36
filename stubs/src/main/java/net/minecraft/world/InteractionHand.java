package net.minecraft.world;

/** Stand-in for the host class net.minecraft.world.InteractionHand. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
