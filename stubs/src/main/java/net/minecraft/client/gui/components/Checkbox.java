package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.components.Checkbox. */
public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    public boolean m_93840_() { return selected; }
    /**
     * Keys never toggle it here, unlike the game.
     */
    @Override public void onClick(double mx, double my) { selected = !selected; }
}
