package com.mojang.blaze3d.audio;

/** Stand-in for the host class com.mojang.blaze3d.audio.Library. */
public class Library {
    public enum Pool { STATIC, STREAMING }
}
