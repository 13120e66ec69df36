package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.animal.Squid. */
public class Squid extends PathfinderMob {
    public float f_29942_, f_29943_;

    public Squid(EntityType<? extends Squid> type, Level level) { super(type, level); }
}
