package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.screens.TitleScreen. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237119_()); }
}
