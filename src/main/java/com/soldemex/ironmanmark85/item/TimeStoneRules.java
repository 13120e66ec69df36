/*
 * Holds Time Stone decision rules: a cap on recovered health and a check for small position steps.
 */
package com.soldemex.ironmanmark85.item;

/** Pure Time Stone decisions. */
public final class TimeStoneRules {
    public static final int HISTORY_SAMPLES = 20;

    private TimeStoneRules() {
    }

    /**
     * Returns how much the value dropped, capped at 150. For example, 200 to 20 gives 150. A rise,
     * a negative input or a non-finite input gives 0.
     */
    public static float recovery(float before, float after) {
        if (!Float.isFinite(before) || !Float.isFinite(after)) return 0F;
        if (before < 0F || after < 0F) return 0F;
        return Math.max(0F, Math.min(150F, before - after));
    }

    /**
     * A squared displacement below 16 means a distance under 4 blocks. NaN and negative values are
     * rejected.
     */
    public static boolean shortStep(double displacementSquared) {
        return Double.isFinite(displacementSquared) && displacementSquared >= 0D
                && displacementSquared < 16D;
    }
}
