/*
 * Adds the suit terminal item to one vanilla creative tab when tab contents are built, listening
 * on the mod event bus.
 */
package com.soldemex.ironmanmark85.registry;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCreativeContents {
    private ModCreativeContents() {
    }

    @SubscribeEvent
    public static void populate(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key equals CreativeModeTabs.f_256869_ receives the item; every other
        // tab is left unchanged.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.m_246326_(ModItems.SUIT_TERMINAL.get());
        }
    }
}
