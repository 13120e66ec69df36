package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.RenderGuiOverlayEvent. */
public abstract class RenderGuiOverlayEvent extends Event {
    private final GuiGraphics graphics;
    private final float partialTick;
    private final NamedGuiOverlay overlay;

    protected RenderGuiOverlayEvent(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) {
        this.graphics = graphics; this.partialTick = partialTick; this.overlay = overlay;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }
    public float getPartialTick() { return partialTick; }
    public NamedGuiOverlay getOverlay() { return overlay; }

    @Cancelable
    public static class Pre extends RenderGuiOverlayEvent {
        public Pre(GuiGraphics graphics, float partialTick, NamedGuiOverlay overlay) { super(graphics, partialTick, overlay); }
    }
}
