/*
 * Decides suit binding from plain values alone: matching marks need no flags, while other pairs
 * need all four flags in the right state.
 */
package com.soldemex.ironmanmark85.item;

/** Only marks 42 and 43 bind; differing marks need a universal reactor and an idle, locally worn suit. */
public final class MechanicalSuitCompatibility {
    private MechanicalSuitCompatibility() {
    }

    public static boolean canBind(
            int current,
            int requested,
            boolean universalReactor,
            boolean partDeployed,
            boolean remoteWearer,
            boolean remoteControlled
    ) {
        boolean mechanical = current == 42
                || current == 43;
        boolean targetMechanical = requested == 42
                || requested == 43;
        // For example, current 42 with requested 85 fails here before any flag is read.
        if (!mechanical || !targetMechanical) {
            return false;
        }
        if (current == requested) {
            return true;
        }
        return universalReactor && !partDeployed && !remoteWearer && !remoteControlled;
    }
}
