/*
 * Registers the reactor core block entity type under the "ironmanmark85" namespace through a
 * deferred register, binding ReactorCoreBlockEntity's constructor to the block held by
 * ModBlocks.REACTOR_CORE.
 */
package com.soldemex.ironmanmark85.registry;

import com.soldemex.ironmanmark85.block.ReactorCoreBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "ironmanmark85");

    public static final RegistryObject<BlockEntityType<ReactorCoreBlockEntity>> REACTOR_CORE = TYPES.register(
            "reactor_core",
            () -> BlockEntityType.Builder.m_155273_(ReactorCoreBlockEntity::new, ModBlocks.REACTOR_CORE.get()).m_58966_(null)
    );

    private ModBlockEntities() {
    }
}
