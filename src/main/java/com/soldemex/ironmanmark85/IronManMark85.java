package com.soldemex.ironmanmark85;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.registry.ModBlockEntities;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModCreativeTabs;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's start. Forge constructs it once; the registers fill when Forge fires registration on the
 * mod bus, and the channel's packets are registered before any player connects.
 */
@Mod("ironmanmark85")
public final class IronManMark85 {
    public IronManMark85() {
        // Each register only attaches to the mod bus here; the entries are created later, when
        // Forge fires registration on that bus, not inside this constructor.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.TYPES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        // Registered in the constructor so the channel knows every packet before any connection
        // exists.
        Mark85Network.register();
    }
}
