/*
 * Ejects a plate only when its bit was healthy and not broken in the previous masks.
 */
package com.soldemex.ironmanmark85.item;

public final class PlateBreakTransition {
    private PlateBreakTransition() {
    }

    public static boolean shouldEject(int bit, int previousHealthy, int previousBroken) {
        return (previousHealthy & bit) != 0 && (previousBroken & bit) == 0;
    }
}
