package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Stand-in for the host class com.mojang.blaze3d.audio.OggAudioStream: decodes nothing, so every read is empty. */
public class OggAudioStream implements AutoCloseable {
    private final InputStream in;

    public OggAudioStream(InputStream in) throws IOException { this.in = in; }

    /**
     * Fixed; the host reads the stream's.
     */
    public AudioFormat m_6206_() { return new AudioFormat(44100, 16, 1, true, false); }
    public ByteBuffer m_7118_(int size) { return ByteBuffer.allocate(0); }
    @Override public void close() throws IOException { in.close(); }
}
