package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent. */
public class FMLCommonSetupEvent extends Event {
}
