package com.mojang.brigadier.exceptions;

/** Stand-in for the host class com.mojang.brigadier.exceptions.CommandSyntaxException. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
