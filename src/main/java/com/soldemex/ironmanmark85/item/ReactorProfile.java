/*
 * Derives reactor stats from whether a stack matches ARC_REACTOR_1 or ARC_REACTOR_2 through
 * m_150930_, doubling each value for ARC_REACTOR_2.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.world.item.ItemStack;

public final class ReactorProfile {
    public static boolean isReactor(ItemStack stack) {
        return stack.m_150930_(ModItems.ARC_REACTOR_1.get()) || stack.m_150930_(ModItems.ARC_REACTOR_2.get());
    }

    public static boolean upgraded(ItemStack stack) {
        return stack.m_150930_(ModItems.ARC_REACTOR_2.get());
    }

    public static double output(ItemStack stack) {
        return upgraded(stack) ? 2.0 : 1.0;
    }

    public static int passiveCharge(ItemStack stack) {
        return upgraded(stack) ? 2000 : 1000;
    }

    /**
     * Unlike output and passiveCharge, which give 1.0 and 1000 to any stack not matching
     * ARC_REACTOR_2, this gives 0 to non-reactors.
     */
    public static int generatorOutput(ItemStack stack) {
        return isReactor(stack) ? (upgraded(stack) ? 5000 : 2500) : 0;
    }

    public static int capacity(ItemStack stack, int baseCapacity) {
        // Doubling in long avoids int overflow: a base of 1500000000 yields Integer.MAX_VALUE.
        return upgraded(stack) ? (int) Math.min(Integer.MAX_VALUE, baseCapacity * 2L) : baseCapacity;
    }

    private ReactorProfile() {}
}
