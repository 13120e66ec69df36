package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** Stand-in for the host class net.minecraft.client.gui.Gui. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent m_93076_() { return chat; }
}
