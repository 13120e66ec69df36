package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.Containers. */
public class Containers {
    /** Drops the whole stack as one item entity; the stack is left empty. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        // The host splits the stack randomly.
        level.m_7967_(new ItemEntity(level, x, y, z, stack.m_41620_(stack.m_41613_())));
    }
}
