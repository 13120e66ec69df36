/*
 * Declares the mod's blocks on one deferred register under "ironmanmark85": the reactor core, one
 * HomeSystemBlock per HomeDevice constant, the charging station, two suit blocks of the
 * Mark7SuitBlock class, the suit station and the workbench. Each supplier constructs its block
 * only when the register fires, so every field is a handle whose get() works only after block
 * registration. ModBlockEntities reads REACTOR_CORE this way.
 */
package com.soldemex.ironmanmark85.registry;

import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.block.Mark2SuitStationBlock;
import com.soldemex.ironmanmark85.block.Mark7SuitBlock;
import com.soldemex.ironmanmark85.block.Mark85ChargingStationBlock;
import com.soldemex.ironmanmark85.block.ReactorCoreBlock;
import com.soldemex.ironmanmark85.block.StarkWorkbenchBlock;
import com.soldemex.ironmanmark85.home.HomeDevice;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    /**
     * BLOCKS comes first because static fields initialize in text order, and every field below
     * calls register on it.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "ironmanmark85");

    public static final RegistryObject<Block> REACTOR_CORE = BLOCKS.register(
            "reactor_core",
            ReactorCoreBlock::new
    );
    /**
     * Registers one block per HomeDevice constant, in enum order, named by that constant's id. The
     * lambda captures its own constant, so each block is built for its kind. Two constants sharing
     * an id would clash as duplicate registry names. The list from toList() cannot be modified.
     */
    public static final List<RegistryObject<Block>> HOME_DEVICES = Arrays.stream(HomeDevice.values())
            .map(kind -> BLOCKS.<Block>register(kind.id, () -> new HomeSystemBlock(kind)))
            .toList();
    public static final RegistryObject<Block> CHARGING_STATION = BLOCKS.register(
            "mark_85_charging_station",
            Mark85ChargingStationBlock::new
    );

    public static final RegistryObject<Block> MARK_7_SUIT = BLOCKS.register(
            "mark_7_suit",
            Mark7SuitBlock::new
    );
    /**
     * Reuses Mark7SuitBlock with the argument 43 instead of the no-argument constructor used for
     * MARK_7_SUIT, giving a second block of that class under another name.
     */
    public static final RegistryObject<Block> MARK_43_SUIT = BLOCKS.register(
            "mark_43_suit",
            () -> new Mark7SuitBlock(43)
    );
    public static final RegistryObject<Block> MARK_2_SUIT_STATION = BLOCKS.register(
            "mark_2_suit_station",
            Mark2SuitStationBlock::new
    );
    public static final RegistryObject<Block> STARK_WORKBENCH = BLOCKS.register(
            "stark_workbench",
            StarkWorkbenchBlock::new
    );

    private ModBlocks() {
    }
}
