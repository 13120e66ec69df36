/*
 * Checks NanoforgeMaterials.plan for a reactor core. With the booted player's inventory as it
 * starts, plan must return null. After one arc reactor 2 is put in slot 0 and five energy cells in
 * slot 1, it must return a per-slot array taking 1 from slot 0 and 2 from slot 1, with zero in
 * every other slot.
 */
package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class NanoforgeMaterialsTest {
    @Test
    void planTakesTheShippedRecipesIngredients() throws Exception {
        Launcher.boot(false);
        ItemStack core = new ItemStack(ModItems.REACTOR_CORE.get());
        assertNull(NanoforgeMaterials.plan(Launcher.player, core, 1));
        Launcher.player.m_150109_().m_6836_(0, new ItemStack(ModItems.ARC_REACTOR_2.get()));
        Launcher.player.m_150109_().m_6836_(1, new ItemStack(ModItems.ENERGY_CELL.get(), 5));
        // The expected array has one entry per slot of the inventory list used here, so plan's
        // result is compared slot by slot.
        int[] expected = new int[Launcher.player.m_150109_().f_35974_.size()];
        expected[0] = 1;
        expected[1] = 2;
        assertArrayEquals(expected, NanoforgeMaterials.plan(Launcher.player, core, 1));
    }
}
