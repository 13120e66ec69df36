package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host class com.mojang.blaze3d.platform.InputConstants: raw keys held down live in a plain set. */
public class InputConstants {
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean m_84830_(long window, int key) { return HELD.contains(key); }

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
