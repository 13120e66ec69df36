package net.minecraft;

/** Stand-in for the host class net.minecraft.ChatFormatting. */
public enum ChatFormatting {
    /**
     * A subset whose ordinals differ from the real enum.
     */
    DARK_RED, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, YELLOW, WHITE
}
