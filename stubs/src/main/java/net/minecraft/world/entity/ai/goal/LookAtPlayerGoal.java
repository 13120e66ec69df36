package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Stand-in for the host class net.minecraft.world.entity.ai.goal.LookAtPlayerGoal. */
public class LookAtPlayerGoal extends Goal {
    /**
     * The arguments are ignored here, while the game's goal keeps them to steer where the mob
     * looks.
     */
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance) {}
}
