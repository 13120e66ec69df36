package net.minecraft.gametest.framework;

/** Stand-in for the host class net.minecraft.gametest.framework.GameTestAssertException. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}
