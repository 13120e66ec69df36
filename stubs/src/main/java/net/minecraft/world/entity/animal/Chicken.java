package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.animal.Chicken. */
public class Chicken extends PathfinderMob {
    public float f_28226_, f_28227_, f_28228_, f_28229_;

    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
}
