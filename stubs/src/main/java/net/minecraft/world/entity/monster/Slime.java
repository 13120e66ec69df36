package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.monster.Slime. */
public class Slime extends Mob implements Enemy {
    public float f_33584_, f_33585_;

    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }
}
