package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraftforge.client.gui.overlay.NamedGuiOverlay. */
public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
