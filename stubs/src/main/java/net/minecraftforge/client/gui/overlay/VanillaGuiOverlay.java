package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraftforge.client.gui.overlay.VanillaGuiOverlay. */
public enum VanillaGuiOverlay {
    /**
     * Forge's enum lists every vanilla overlay.
     */
    CHAT_PANEL("chat_panel");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) { id = ResourceLocation.fromNamespaceAndPath("minecraft", path); }

    public ResourceLocation id() { return id; }
}
