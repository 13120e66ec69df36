package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.screens.ChatScreen. */
public class ChatScreen extends Screen {
    public ChatScreen() { super(Component.m_237119_()); }
}
