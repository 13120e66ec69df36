/*
 * Squares closing speed beyond 0.15 and scales it by 8, capped at 24; speed 1.15 gives 8, and
 * non-finite input gives 0.
 */
package com.soldemex.ironmanmark85.item;

public final class MjolnirImpactMath {
    private MjolnirImpactMath() {
    }

    public static float speedBonus(double closingSpeed) {
        if (!Double.isFinite(closingSpeed)) {
            return 0.0F;
        }

        double speed = Math.max(0.0, closingSpeed - 0.15);
        return (float) Math.min(24.0, speed * speed * 8.0);
    }
}
