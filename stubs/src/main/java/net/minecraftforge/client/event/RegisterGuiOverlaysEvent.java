package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.RegisterGuiOverlaysEvent. */
public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    /** The HUD's overlays in drawing order; registered ones go in under the mod's namespace. */
    public final List<NamedGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> overlays) { this.namespace = namespace; this.overlays = overlays; }

    /**
     * Duplicate ids are kept here; Forge rejects them.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.add(new NamedGuiOverlay(ResourceLocation.fromNamespaceAndPath(namespace, id), overlay)); }
}
