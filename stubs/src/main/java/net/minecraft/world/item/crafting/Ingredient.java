package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraft.world.item.crafting.Ingredient. The items any one of which fits a slot. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    public final List<Item> items;

    public Ingredient(List<Item> items) {
        this.items = items;
    }

    public boolean test(ItemStack stack) {
        // Unlike the host, an empty ingredient rejects an empty stack.
        return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
    }

    public boolean m_43947_() {
        return items.isEmpty();
    }
}
