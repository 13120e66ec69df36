package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessage;

/** Stand-in for the host class net.minecraft.client.gui.components.ChatComponent. */
public class ChatComponent {
    private final List<GuiMessage> allMessages = new ArrayList<>();

    public void m_93769_() {}
}
