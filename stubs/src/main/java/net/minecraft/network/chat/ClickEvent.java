package net.minecraft.network.chat;

/** Stand-in for the host class net.minecraft.network.chat.ClickEvent. */
public record ClickEvent(Action action, String value) {
    /** Stand-in for the host class net.minecraft.network.chat.ClickEvent.Action. */
    public enum Action {
        /**
         * Minecraft has more actions.
         */
        RUN_COMMAND
    }
}
