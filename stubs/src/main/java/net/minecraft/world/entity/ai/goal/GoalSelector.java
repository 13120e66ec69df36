package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in for the host class net.minecraft.world.entity.ai.goal.GoalSelector. */
public class GoalSelector {
    public record WrappedGoal(int priority, Goal goal) {}

    /**
     * A goal added twice stays in this list twice, while the game's set keeps it only once.
     */
    public final List<WrappedGoal> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public void m_262460_(Predicate<Goal> filter) { goals.removeIf(g -> filter.test(g.goal())); }
}
