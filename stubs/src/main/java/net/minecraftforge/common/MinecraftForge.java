package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for the host class net.minecraftforge.common.MinecraftForge. */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();
}
