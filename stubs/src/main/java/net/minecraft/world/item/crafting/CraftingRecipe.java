package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraft.world.item.crafting.CraftingRecipe. */
public interface CraftingRecipe {
    List<Ingredient> m_7527_();

    ItemStack m_8043_(RegistryAccess access);

    default boolean m_5598_() {
        return false;
    }
}
