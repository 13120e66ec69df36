package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Stand-in for the host class net.minecraftforge.eventbus.EventBus. */
public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
    }

    private volatile List<Listener> listeners = List.of();

    private synchronized void add(Listener l) {
        List<Listener> all = new ArrayList<>(listeners);
        all.add(l);
        all.sort(Comparator.comparing(Listener::priority));
        listeners = List.copyOf(all);
    }

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    public void register(Object target) {
        boolean statics = target instanceof Class;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(s.priority(), s.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e)));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException x) {
            if (x.getCause() instanceof RuntimeException r) throw r;
            if (x.getCause() instanceof Error r) throw r;
            throw new RuntimeException(x.getCause());
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /** A lambda's event type is erased, so it is offered every event and skipped where its own cast fails. */
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(new Listener(EventPriority.NORMAL, false, null, (Consumer<Event>) consumer));
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, type, (Consumer<Event>) consumer));
    }

    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type != null && !l.type.isInstance(event) || event.isCanceled() && !l.receiveCanceled) continue;
            try {
                l.call.accept(event);
            } catch (ClassCastException x) {
                String at = x.getStackTrace().length == 0 ? "" : x.getStackTrace()[0].getClassName();
                // Forge works out a lambda's event type when it is added, so it never calls one
                // with the wrong event; here the failed cast is what filters it.
                if (l.type != null || !at.equals(EventBus.class.getName()) && !at.contains("$$Lambda")) throw x;
            }
        }
        return event.isCanceled();
    }
}
