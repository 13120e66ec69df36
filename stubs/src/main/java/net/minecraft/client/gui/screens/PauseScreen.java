package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.screens.PauseScreen. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.m_237119_()); }
}
