package net.minecraft.world.entity.ai.navigation;

/** Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation. Pathfinding is not rebuilt. */
public class PathNavigation {
    public void m_26573_() {}

    public void m_7008_(boolean canFloat) {}
}
