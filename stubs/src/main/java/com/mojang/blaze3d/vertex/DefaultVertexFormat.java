package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.DefaultVertexFormat. */
public class DefaultVertexFormat {
    public static final VertexFormat f_166851_ = new VertexFormat(), f_85812_ = new VertexFormat(), f_85819_ = new VertexFormat();
}
