package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen. */
public abstract class AbstractContainerScreen<T> extends Screen {
    public final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }
}
