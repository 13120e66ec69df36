package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.animal.Parrot. */
public class Parrot extends PathfinderMob {
    public float f_29350_, f_29351_, f_29352_, f_29353_;

    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }
}
