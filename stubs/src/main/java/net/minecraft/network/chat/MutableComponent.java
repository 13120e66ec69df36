package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** Stand-in for the host class net.minecraft.network.chat.MutableComponent. */
public class MutableComponent implements Component {
    private final String text;
    public final List<Component> siblings = new ArrayList<>();
    public Style style = Style.f_131099_;

    public MutableComponent(String text) { this.text = text; }

    public String getString() {
        StringBuilder s = new StringBuilder(text);
        for (Component c : siblings) s.append(c.getString());
        return s.toString();
    }

    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) { return m_130938_(s -> s.m_131140_(format)); }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Returns the plain text, whereas the library's toString describes contents, style and
     * siblings.
     */
    public String toString() { return getString(); }
}
