/*
 * Gives Thanos health, melee, power and exposed values as linear functions of his Infinity Stone
 * count.
 */
package com.soldemex.ironmanmark85.item;

/** Thanos stats scaled by the number of Infinity Stones, clamped to 0..6. */
public final class ThanosBalance {
    private ThanosBalance() {}

    /**
     * Counts outside 0..6 clamp. With 6 stones the values are health 1120, melee 148, power 260
     * and exposed 24. A negative count gives the base values.
     */
    private static int stones(int infinityStones) {
        return Math.max(0, Math.min(6, infinityStones));
    }

    public static float health(int infinityStones) {
        return 400F + stones(infinityStones) * 120F;
    }

    public static float melee(int infinityStones) {
        return 76F + stones(infinityStones) * 12F;
    }

    public static float power(int infinityStones) {
        return 140F + stones(infinityStones) * 20F;
    }

    public static float exposed(int infinityStones) {
        return 12F + stones(infinityStones) * 2F;
    }
}
