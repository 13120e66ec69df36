package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Stand-in for the host class net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal. */
public class HurtByTargetGoal extends Goal {
    /**
     * The classes to ignore are dropped here, while the game's goal keeps them.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignored) {}
}
