package net.minecraft.world.entity.monster;

/** Stand-in for the host class net.minecraft.world.entity.monster.Enemy. */
public interface Enemy {
}
