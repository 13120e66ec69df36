/*
 * Allows breaking only finite, non-negative hardness and resistance up to 5 and 12, or 50 and
 * 1,200 when removal is set.
 */
package com.soldemex.ironmanmark85.server;

public final class DestructionPolicy {
    private DestructionPolicy() {
    }

    public static boolean breakable(float hardness, float resistance, boolean removal) {
        return Float.isFinite(hardness) && Float.isFinite(resistance) && hardness >= 0 && resistance >= 0
                && hardness <= (removal ? 50 : 5) && resistance <= (removal ? 1_200 : 12);
    }
}
