package net.minecraft.world.entity.player;

/** Stand-in for the host class net.minecraft.world.entity.player.PlayerModelPart. */
public enum PlayerModelPart { LEFT_SLEEVE, RIGHT_SLEEVE }
