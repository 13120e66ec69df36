/*
 * Subtracts incoming beam strength from a reserve, never going below zero, and ignores non-finite
 * or non-positive incoming values.
 */
package com.soldemex.ironmanmark85.item;

public final class BeamContestPhysics {
    private BeamContestPhysics() {}

    public static float oppose(float reserve, float incoming) {
        if (!Float.isFinite(reserve) || reserve <= 0f) return 0f;
        if (!Float.isFinite(incoming) || incoming <= 0f) return reserve;
        return Math.max(0f, reserve - incoming);
    }
}
