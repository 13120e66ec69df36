package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.GuiMessage. */
public record GuiMessage(int addedTime, Component content) {
}
