package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.screens.Screen: keeps its widgets and routes input to them. */
public abstract class Screen {
    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_, f_96544_;
    public final Component f_96539_;
    public final List<AbstractWidget> children = new ArrayList<>();
    public AbstractWidget focused;

    protected Screen(Component title) { f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }

    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft; f_96547_ = minecraft.f_91062_; f_96543_ = width; f_96544_ = height;
        m_232761_();
    }

    public void m_232761_() { children.clear(); focused = null; m_7856_(); }
    protected void m_7856_() {}
    public <T extends AbstractWidget> T m_142416_(T widget) { children.add(widget); return widget; }

    public void m_264313_(AbstractWidget widget) {
        if (focused != null) focused.focused = false;
        focused = widget;
        widget.focused = true;
    }

    public boolean m_7043_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public void m_86600_() {}
    public void m_88315_(GuiGraphics graphics, int mx, int my, float partial) {}
    public void m_280273_(GuiGraphics graphics) {}

    public boolean m_6375_(double mx, double my, int button) {
        for (AbstractWidget widget : List.copyOf(children))
            if (widget.m_6375_(mx, my, button)) { m_264313_(widget); return true; }
        return false;
    }

    /**
     * Scrolls and key releases reach no widget here; the game passes them to children.
     */
    public boolean m_6050_(double mx, double my, double delta) { return false; }
    public boolean m_7920_(int key, int scan, int modifiers) { return false; }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Escape closes without asking m_7043_, which the game checks first.
        if (key == 256) { m_7379_(); return true; }
        // Tab and arrow focus moves are absent here, unlike the game.
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public static boolean m_96638_() { return down(340) || down(344); }
    public static boolean m_96637_() { return down(341) || down(345); }
    private static boolean down(int key) { return InputConstants.m_84830_(0L, key); }
}
