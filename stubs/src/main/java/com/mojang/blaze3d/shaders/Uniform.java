package com.mojang.blaze3d.shaders;

/** Stand-in for the host class com.mojang.blaze3d.shaders.Uniform: keeps the last floats set. */
public class Uniform {
    public float[] values = new float[0];

    public void m_5985_(float x) { values = new float[]{x}; }
    public void m_7971_(float x, float y) { values = new float[]{x, y}; }
}
