package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Stand-in for the host class com.mojang.blaze3d.audio.SoundBuffer. */
public class SoundBuffer {
    public SoundBuffer(ByteBuffer data, AudioFormat format) {}

    public void m_83801_() {}
}
