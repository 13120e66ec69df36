/*
 * Registers the mod's own creative tab "main", titled by the "itemGroup.ironmanmark85" translation
 * key and showing the Mark 85 item as its icon. Its contents callback lists items from ModItems in
 * a fixed sequence: the home-device items, the terminal, the egg items, then the rest down to the
 * driver items. Every entry is resolved with get() inside the callbacks, so the items need to
 * exist only when those callbacks run, not when this class loads.
 */
package com.soldemex.ironmanmark85.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    /**
     * TABS is declared before MAIN because static fields initialize in text order, and MAIN calls
     * register on it.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "ironmanmark85");

    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.ironmanmark85"))
                    .m_257737_(() -> new ItemStack(ModItems.MARK_85.get()))
                    .m_257501_((parameters, output) -> {
                        // Every home-device item goes in first, in list order, so entries added to
                        // ModItems.HOME_DEVICES appear without editing this callback.
                        for (RegistryObject<Item> block : ModItems.HOME_DEVICES) {
                            output.m_246326_(block.get());
                        }
                        output.m_246326_(ModItems.SUIT_TERMINAL.get());
                        output.m_246326_(ModItems.ULTRON_EGG.get());
                        output.m_246326_(ModItems.ULTRON_VIBRANIUM_EGG.get());
                        // All Thanos eggs are added as a group in list order, placed after the two
                        // Ultron eggs.
                        for (RegistryObject<Item> egg : ModItems.THANOS_EGGS) {
                            output.m_246326_(egg.get());
                        }
                        output.m_246326_(ModItems.EXTREMIS_SPAWN_EGG.get());
                        output.m_246326_(ModItems.TONY_STARK_SPAWN_EGG.get());
                        output.m_246326_(ModItems.TONY_STARK_MARK_7_SPAWN_EGG.get());
                        output.m_246326_(ModItems.EXTREMIS_SYRINGE.get());
                        output.m_246326_(ModItems.EXTREMIS_CURE.get());
                        output.m_246326_(ModItems.MARK_85.get());
                        output.m_246326_(ModItems.MARK_86.get());
                        output.m_246326_(ModItems.IRON_SPIDER_SUIT.get());
                        output.m_246326_(ModItems.ARC_REACTOR_1.get());
                        output.m_246326_(ModItems.ARC_REACTOR_2.get());
                        output.m_246326_(ModItems.REACTOR_CORE.get());
                        output.m_246326_(ModItems.MARK_2_SUIT_BLOCK.get());
                        output.m_246326_(ModItems.MARK_2_SUIT_STATION.get());
                        output.m_246326_(ModItems.MARK_7_SUIT.get());
                        output.m_246326_(ModItems.MARK_43.get());
                        output.m_246326_(ModItems.MARK_43_SUIT.get());
                        output.m_246326_(ModItems.MARK_7_CHIP_SYRINGE.get());
                        output.m_246326_(ModItems.CHARGING_STATION.get());
                        output.m_246326_(ModItems.STARK_WORKBENCH.get());
                        output.m_246326_(ModItems.NANO_PARTICLE_BOX.get());
                        output.m_246326_(ModItems.ENERGY_CELL.get());
                        output.m_246326_(ModItems.WEB_CARTRIDGE.get());
                        output.m_246326_(ModItems.EMPTY_WEB_CARTRIDGE.get());
                        output.m_246326_(ModItems.EDITH_SUNGLASSES.get());
                        output.m_246326_(ModItems.IRON_GLASSES.get());
                        output.m_246326_(ModItems.ELECTRIC_ARROW.get());
                        output.m_246326_(ModItems.NUCLEAR_MISSILE.get());
                        output.m_246326_(ModItems.MJOLNIR.get());
                        output.m_246326_(ModItems.TIME_STONE.get());
                        output.m_246326_(ModItems.DRIVER_LEVEL_1.get());
                        output.m_246326_(ModItems.DRIVER_LEVEL_2.get());
                        output.m_246326_(ModItems.DRIVER_LEVEL_3.get());
                        // The driver items close the list; anything appended after this line lands
                        // at the end of the tab.
                        output.m_246326_(ModItems.DRIVER_LEVEL_99.get());
                    })
                    .m_257652_()
    );

    private ModCreativeTabs() {
    }
}
