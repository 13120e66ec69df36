package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for the host class net.minecraftforge.eventbus.api.IEventBus. */
public interface IEventBus {
    /**
     * Forge's interface also has unregister and generic-listener methods, which are absent here.
     */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer);

    boolean post(Event event);
}
