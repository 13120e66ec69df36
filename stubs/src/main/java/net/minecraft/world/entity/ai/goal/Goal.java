package net.minecraft.world.entity.ai.goal;

/** Stand-in for the host class net.minecraft.world.entity.ai.goal.Goal. Goals are kept, not run. */
public abstract class Goal {
}
