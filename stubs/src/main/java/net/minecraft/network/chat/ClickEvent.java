package net.minecraft.network.chat;

/** Stand-in for the host class net.minecraft.network.chat.ClickEvent. */
public record ClickEvent(Action action, String value) {
    /** Stand-in for the host class net.minecraft.network.chat.ClickEvent.Action. */
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD
    }
}
