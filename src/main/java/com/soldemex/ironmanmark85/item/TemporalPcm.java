/*
 * Reverses raw PCM audio frame by frame, for playing a sound backwards.
 */
package com.soldemex.ironmanmark85.item;

public final class TemporalPcm {
    private TemporalPcm() {
    }

    /**
     * Only the order of frames changes, and bytes inside each frame stay in place. For example,
     * with 4-byte frames, 12 bytes hold frames 0,1,2, which come back as 2,1,0.
     */
    public static byte[] reverseFrames(byte[] forward, int bytesPerFrame) {
        if (bytesPerFrame <= 0 || forward.length % bytesPerFrame != 0)
            throw new IllegalArgumentException("Incomplete PCM frame");
        byte[] reverse = new byte[forward.length];
        int frames = forward.length / bytesPerFrame;
        for (int i = 0; i < frames; i++)
            System.arraycopy(forward, i * bytesPerFrame, reverse,
                    (frames - i - 1) * bytesPerFrame, bytesPerFrame);
        return reverse;
    }
}
