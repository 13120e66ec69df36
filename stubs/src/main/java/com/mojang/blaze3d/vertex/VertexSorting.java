package com.mojang.blaze3d.vertex;

/** Stand-in for the host class com.mojang.blaze3d.vertex.VertexSorting. */
public interface VertexSorting {
    VertexSorting f_276633_ = new VertexSorting() {};
}
