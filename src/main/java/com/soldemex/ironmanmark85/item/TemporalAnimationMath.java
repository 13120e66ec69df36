/*
 * Pure helpers that blend a previous and current animation value by a partial tick, along the
 * shortest path for wrapped phases or angles.
 */
package com.soldemex.ironmanmark85.item;

/** Pure animation-time helpers. */
public final class TemporalAnimationMath {

    private TemporalAnimationMath() {
    }

    /**
     * Interpolates two repeating animation phases through the shortest cyclic path.
     * Returned values are normalized to the half-open range [0, 1).
     */
    public static double phase(double previous, double current, double partialTick) {
        // A non-finite input returns `previous` unchanged, so a stalled value beats a NaN. A wrap
        // example: previous 0.9 and current 0.1 give delta -0.8, which becomes +0.2. At partial
        // tick 0.5 the value is 1.0, which normalises to 0.0.
        if (!Double.isFinite(previous) || !Double.isFinite(current)) return previous;
        double delta = current - previous;
        if (delta > 0.5D) delta -= 1.0D;
        else if (delta < -0.5D) delta += 1.0D;
        double value = previous + delta * Math.max(0D, Math.min(1D, partialTick));
        return ((value % 1.0D) + 1.0D) % 1.0D;
    }

    /**
     * With `angular`, delta is folded into [-180, 180). For example, 350 to 10 gives -340, which
     * folds to +20. Partial tick is clamped to 0..1, and the result is not normalised.
     */
    public static double interpolate(double previous, double current, double partialTick, boolean angular) {
        if (!Double.isFinite(previous) || !Double.isFinite(current)) return previous;
        double delta = current - previous;
        if (angular) delta = ((delta % 360.0D) + 540.0D) % 360.0D - 180.0D;
        return previous + delta * Math.max(0D, Math.min(1D, partialTick));
    }
}
