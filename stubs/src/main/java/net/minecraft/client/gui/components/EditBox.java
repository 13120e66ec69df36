package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.client.gui.components.EditBox: a text field with the cursor at the end. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    public int textColor = 0xE0E0E0;
    public Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String m_94155_() { return value; }
    public void m_94199_(int max) { maxLength = max; if (value.length() > max) set(value.substring(0, max)); }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94202_(int color) { textColor = color; }
    public void m_257771_(Component hint) { this.hint = hint; }
    public void m_94120_() {}

    public void m_94144_(String text) {
        if (filter.test(text)) set(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void set(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override public void onClick(double mx, double my) { focused = true; }

    /** Typing appends a character the filter and length limit accept. */
    @Override public boolean charTyped(char c, int modifiers) {
        // The section sign passes here, though the game rejects it when typed.
        if (!f_93623_ || c < ' ' || c == 127) return false;
        String next = value + c;
        // Overlong input is dropped whole; the game inserts what fits.
        if (next.length() <= maxLength && filter.test(next)) set(next);
        return true;
    }

    /** Backspace deletes the last character. */
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Arrows, delete and shortcuts do nothing here, unlike the game.
        if (!f_93623_ || key != 259) return false;
        if (!value.isEmpty() && filter.test(value.substring(0, value.length() - 1))) set(value.substring(0, value.length() - 1));
        return true;
    }
}
