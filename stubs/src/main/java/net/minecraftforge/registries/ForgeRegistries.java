package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Stand-in for the host class net.minecraftforge.registries.ForgeRegistries. */
public class ForgeRegistries {
    /**
     * Forge's class lists many more registries, and only these four exist here.
     */
    public static final IForgeRegistry<Block> BLOCKS = Registry.of(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = Registry.of(Registries.ITEM);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = Registry.of(Registries.ENTITY_TYPE);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = Registry.of(Registries.BLOCK_ENTITY_TYPE);
}
