package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;

/** Stand-in for the host class net.minecraftforge.client.gui.overlay.ForgeGui: the HUD's overlays in drawing order. */
public class ForgeGui extends Gui {
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) {
        // Vanilla overlays get empty bodies here, so they draw nothing.
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) overlays.add(new NamedGuiOverlay(vanilla.id(), (gui, g, partial, w, h) -> {}));
    }

    /** Draws each overlay unless a RenderGuiOverlayEvent.Pre listener cancels it. */
    public void render(GuiGraphics graphics, float partialTick) {
        for (NamedGuiOverlay overlay : overlays)
            if (!Minecraft.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay)))
                overlay.overlay().render(this, graphics, partialTick, graphics.m_280182_(), graphics.m_280206_());
    }
}
