package com.soldemex.ironmanmark85.client;

import java.util.Arrays;

/**
 * Client-only state for the holographic energy instrument: a smoothed energy drain
 * estimate over twenty-tick windows, a ring buffer of load samples and the view-drag offsets.
 */
public final class VisorInstrumentMotion {
    private final float[] history = new float[48];
    private int cursor, samples;
    private float energy, drain, offsetX, offsetY, energyWindow, tickWindow;

    /** Clears every buffer and starts again from the given energy. */
    public void reset(float energy) {
        this.energy = energy;
        drain = offsetX = offsetY = energyWindow = tickWindow = 0;
        cursor = samples = 0;
        Arrays.fill(history, 0);
    }

    /** Accumulates energy loss until twenty ticks have passed, then updates the drain estimate. */
    public void sample(float actualEnergy, float load, float elapsedTicks) {
        if (!Float.isFinite(actualEnergy) || elapsedTicks <= 0
                || !Float.isFinite(elapsedTicks))
            return;
        // energy holds the last reading, so a fall adds positive loss and a rise subtracts.
        energyWindow += energy - actualEnergy;
        tickWindow += elapsedTicks;
        energy = actualEnergy;
        if (tickWindow >= 20) {
            // Scales the window to loss per twenty ticks, for example 6 lost over 24 ticks gives
            // 5.
            float sampled = energyWindow * 20 / tickWindow;
            // Moves the estimate 35 percent of the way to the new window each time.
            drain += (sampled - drain) * .35F;
            tickWindow = energyWindow = 0;
        }
        // Load is clamped to 0..1, and a non-finite load is stored as 0.
        history[cursor] = Math.max(0, Math.min(1,
                Float.isFinite(load) ? load : 0));
        cursor = (cursor + 1) % history.length;
        samples = Math.min(history.length, samples + 1);
    }

    /** Applies a restrained optical drag from the player's view rotation step. */
    public void update(float dt, float yawStep, float pitchStep) {
        // Blend factor from frame time, capped at 0.1 seconds; dt 0.1 gives about 0.59.
        float blend = 1 - (float) Math.exp(-Math.max(0, Math.min(.1F,
                Float.isFinite(dt) ? dt : 0)) * 9);
        float x = Float.isFinite(yawStep)
                ? Math.max(-2, Math.min(2, -yawStep * .16F)) : 0;
        float y = Float.isFinite(pitchStep)
                ? Math.max(-1.3F, Math.min(1.3F, -pitchStep * .12F)) : 0;
        offsetX += (x - offsetX) * blend;
        offsetY += (y - offsetY) * blend;
    }

    public float offsetX() { return offsetX; }
    public float offsetY() { return offsetY; }
    /** Negative when energy is rising or no usable trend has been observed. */
    public float enduranceSeconds() {
        // Seconds of energy left at the current drain, capped at 9999.
        return drain > 1e-5F
                ? Math.min(9999, Math.max(0, energy / drain)) : -1;
    }
    public float history(int index) {
        // Index 0 is the oldest stored sample; indices outside the filled range read as 0.
        return index < 0 || index >= samples ? 0 : history[Math.floorMod(
                cursor - samples + index, history.length)];
    }
    public int samples() { return samples; }
}
