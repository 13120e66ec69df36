package net.minecraft.world.entity.player;

/** Stand-in for the host class net.minecraft.world.entity.player.Abilities. */
public class Abilities {
    public boolean f_35935_, f_35936_, f_35937_;
}
