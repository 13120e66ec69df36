package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.monster.Creeper. */
public class Creeper extends Monster {
    public int f_32269_, f_32270_;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
}
