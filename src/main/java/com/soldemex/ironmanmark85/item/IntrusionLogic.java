/*
 * Advances an intrusion meter by one step. While a quarantine runs, it counts down and drains
 * progress. Otherwise attack pressure raises progress, a countermeasure, an active remote or
 * neither lowers it, and the result picks the stage.
 */
package com.soldemex.ironmanmark85.item;

/** Pure intrusion-meter rules separated from NBT/power side effects. */
public final class IntrusionLogic {
    private IntrusionLogic() {
    }

    public enum Stage {
        SECURE,
        PROBING,
        BREACHED,
        QUARANTINED,
        RECOVERING
    }

    public record State(float progress, int quarantine, Stage stage) {
    }

    public static State step(
            float previous,
            int quarantine,
            boolean remoteActive,
            boolean networkAvailable,
            boolean countermeasurePresent,
            float attackPressure
    ) {
        float current = Float.isFinite(previous) ? Math.max(0.0F, Math.min(1.0F, previous)) : 0.0F;
        // Each step takes 5 off quarantine, so a value of 5 or less ends it in this step and falls
        // through to the normal rules.
        int remaining = Math.max(0, quarantine - 5);
        if (remaining > 0) {
            return new State(Math.max(0.0F, current - 0.025F), remaining, Stage.QUARANTINED);
        }

        float safePressure = remoteActive && networkAvailable && Float.isFinite(attackPressure)
                ? Math.max(0.0F, Math.min(2.0F, attackPressure))
                : 0.0F;
        float pressure = safePressure * 0.014F;
        // Example: full pressure 2 on an active remote with network and no countermeasure nets
        // 0.028 - 0.004 = 0.024 a step, reaching BREACHED from 0 on step 28, while a
        // countermeasure leaves only 0.004.
        if (countermeasurePresent && networkAvailable) {
            pressure -= 0.024F;
        } else if (remoteActive) {
            pressure -= 0.004F;
        } else {
            pressure -= 0.018F;
        }
        current = Math.max(0.0F, Math.min(1.0F, current + pressure));
        Stage stage;
        if (current >= 0.65F) {
            stage = Stage.BREACHED;
        } else if (current > 0.02F) {
            stage = remoteActive ? Stage.PROBING : Stage.RECOVERING;
        } else {
            stage = Stage.SECURE;
        }
        return new State(current, remaining, stage);
    }
}
