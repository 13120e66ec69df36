/*
 * Turns suit integrity, clamped to [0, 1], into damage factors, with non-finite integrity treated
 * like zero.
 */
package com.soldemex.ironmanmark85.item;

public final class SuitDamageModel {
    private SuitDamageModel() {}

    public static float mark43Isolation(float integrity) {
        if (!Float.isFinite(integrity)) {
            return 1f;
        }
        // Full integrity leaves 0.35, and zero integrity leaves 1.
        return 1f - Math.max(0f, Math.min(1f, integrity)) * 0.65f;
    }

    public static float normalPenetration(float integrity) {
        if (!Float.isFinite(integrity)) {
            return 0.084f;
        }
        // Integrity of 0.70 or higher gives zero.
        return Math.max(0f, 0.70f - Math.max(0f, Math.min(1f, integrity))) * 0.12f;
    }
}
