package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.components.AbstractWidget. */
public abstract class AbstractWidget {
    public int x, y, width, height;
    public boolean f_93623_ = true, visible = true, focused;
    public Component message;
    public Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public void m_93666_(Component message) { this.message = message; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isMouseOver(double mx, double my) { return visible && mx >= x && my >= y && mx < x + width && my < y + height; }
    /**
     * Draws nothing and sets no hover state, unlike the game's render.
     */
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partial) {}

    /** A left click inside an active widget presses it. */
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound plays, unlike the game.
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}
    public boolean m_7933_(int key, int scan, int modifiers) { return false; }
    public boolean charTyped(char c, int modifiers) { return false; }
}
