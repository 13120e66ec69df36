package net.minecraft.world.item.crafting;

/** Stand-in for the host class net.minecraft.world.item.crafting.RecipeType. */
public interface RecipeType<T> {
    RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>() {};
}
