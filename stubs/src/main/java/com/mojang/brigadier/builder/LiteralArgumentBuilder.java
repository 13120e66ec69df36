package com.mojang.brigadier.builder;

/** Stand-in for the host class com.mojang.brigadier.builder.LiteralArgumentBuilder. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) { super(literal); }

    @Override
    public Object parse(String word) { return word.equals(name) ? word : null; }
}
