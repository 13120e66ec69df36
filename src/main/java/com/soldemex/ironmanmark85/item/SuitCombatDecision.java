/*
 * Maps five combat flags to a suit mode by fixed precedence.
 */
package com.soldemex.ironmanmark85.item;

public final class SuitCombatDecision {
    public enum Mode {
        PATROL,
        ENGAGE,
        REPOSITION,
        GUARD,
        EVADE,
        RETREAT
    }

    private SuitCombatDecision() {}

    public static Mode choose(boolean target, boolean visible, boolean failing, boolean ownerCritical, boolean underFire) {
        // Checks run in priority order: failing forces RETREAT even without a target, and a
        // visible target while underFire gives EVADE, not ENGAGE.
        if (failing) {
            return Mode.RETREAT;
        }
        if (!target) {
            return Mode.PATROL;
        }
        if (ownerCritical) {
            return Mode.GUARD;
        }
        if (underFire) {
            return Mode.EVADE;
        }
        return visible ? Mode.ENGAGE : Mode.REPOSITION;
    }
}
