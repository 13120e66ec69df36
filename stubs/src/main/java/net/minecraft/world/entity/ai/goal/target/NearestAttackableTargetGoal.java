package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Stand-in for the host class net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    /**
     * All arguments are dropped here, while the game's goal keeps them to pick its targets.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {}
}
