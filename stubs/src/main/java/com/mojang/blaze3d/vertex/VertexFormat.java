package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat. */
public class VertexFormat {
    public enum Mode { LINES, QUADS }
}
