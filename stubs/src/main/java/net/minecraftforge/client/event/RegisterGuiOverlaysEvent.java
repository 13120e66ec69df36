package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.RegisterGuiOverlaysEvent. */
public class RegisterGuiOverlaysEvent extends Event {
    /** Overlays by id, in drawing order. */
    public final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.put(id, overlay); }
}
