package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.components.Tooltip. */
public record Tooltip(Component message) {
    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }
}
