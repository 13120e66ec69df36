package com.mojang.blaze3d.platform;

/** Stand-in for the host class com.mojang.blaze3d.platform.Lighting. */
public class Lighting {
    public static void m_166384_() {}
    public static void m_84931_() {}
}
