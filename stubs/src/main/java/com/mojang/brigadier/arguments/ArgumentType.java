package com.mojang.brigadier.arguments;

/** Stand-in for the host class com.mojang.brigadier.arguments.ArgumentType. */
public interface ArgumentType<T> {
    /** The value one word of input stands for, or null if this type does not accept it. */
    T parse(String word);
}
