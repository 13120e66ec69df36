package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

/** Stand-in for the host class net.minecraft.network.chat.Style. */
public record Style(List<ChatFormatting> formats, ClickEvent clickEvent) {
    public static final Style f_131099_ = new Style(List.of(), null);

    /**
     * Only appends, whereas the library sets the format's own field, so a later colour replaces an
     * earlier one.
     */
    public Style m_131140_(ChatFormatting format) {
        List<ChatFormatting> f = new ArrayList<>(formats);
        f.add(format);
        return new Style(List.copyOf(f), clickEvent);
    }

    public Style m_131142_(ClickEvent event) { return new Style(formats, event); }
}
