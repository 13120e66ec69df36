/*
 * Plans which inventory slots supply a crafting run for a wanted result and count. It walks
 * crafting recipes, skipping those flagged by m_5598_ and those whose output does not match result
 * at the output's count. It returns per-slot usage counts, indexed like the inventory's f_35974_
 * list, for the first recipe that can be fully covered, or null.
 */
package com.soldemex.ironmanmark85.item;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public final class NanoforgeMaterials {
    private NanoforgeMaterials() {
    }

    public static int[] plan(Player player, ItemStack result, int count) {
        // Counts below 1 or above the result's m_41741_ are rejected at once.
        if (count < 1 || count > result.m_41741_()) {
            return null;
        }
        for (CraftingRecipe recipe : player.m_9236_().m_7465_()
                .m_44013_(RecipeType.f_44107_)) {
            if (recipe.m_5598_()) {
                continue;
            }
            ItemStack output = recipe.m_8043_(player.m_9236_().m_9598_());
            if (output.m_41619_() || !ItemStack.m_150942_(output, result.m_255036_(output.m_41613_()))) {
                continue;
            }
            ArrayList<Ingredient> ingredients = new ArrayList<>();
            for (Ingredient ingredient : recipe.m_7527_()) {
                if (!ingredient.m_43947_()) ingredients.add(ingredient);
            }
            if (ingredients.isEmpty()) {
                continue;
            }
            // Scarcest ingredients pick first, so greedy choice is less likely to take an item
            // that a narrower ingredient needs.
            ingredients.sort(Comparator.comparingInt(i -> matchingSlots(player, i)));
            // Ceiling division: 5 wanted from a recipe making 4 needs 2 batches.
            int batches = (count + output.m_41613_() - 1) / output.m_41613_();
            int[] used = new int[player.m_150109_().f_35974_.size()];
            boolean valid = true;
            for (int batch = 0; batch < batches && valid; batch++) {
                for (Ingredient ingredient : ingredients) {
                    int slot = -1;
                    for (int j = 0; j < used.length; j++) {
                        ItemStack source = player.m_150109_().f_35974_.get(j);
                        // A slot is usable while its count exceeds what this plan already took
                        // from it; each ingredient takes one item from the first such slot.
                        if (source.m_41613_() > used[j] && ingredient.test(source)) {
                            slot = j;
                            break;
                        }
                    }
                    if (slot < 0) {
                        valid = false;
                        break;
                    }
                    used[slot]++;
                }
            }
            if (valid) {
                return used;
            }
        }
        return null;
    }

    private static int matchingSlots(Player player, Ingredient ingredient) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (ingredient.test(stack)) total++;
        }
        return total;
    }
}
