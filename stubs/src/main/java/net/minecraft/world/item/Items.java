package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/** Stand-in for the host class net.minecraft.world.item.Items. */
public class Items {
    // Plain instances registered under "minecraft"; where the mod does not show what an item is, its id is its field name.
    public static final Item AIR = reg("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));
    public static final Item f_42153_ = reg("f_42153_", new Item(new Item.Properties()));
    public static final Item f_42329_ = reg("f_42329_", new Item(new Item.Properties()));
    public static final Item f_42415_ = reg("f_42415_", new Item(new Item.Properties()));
    public static final Item f_42468_ = reg("f_42468_", new Item(new Item.Properties()));
    public static final Item f_42688_ = reg("f_42688_", new Item(new Item.Properties()));

    private static Item reg(String id, Item item) {
        return Registry.of(Registries.ITEM).register(ResourceLocation.fromNamespaceAndPath("minecraft", id), item);
    }
}
