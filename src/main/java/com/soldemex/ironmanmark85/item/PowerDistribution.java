/*
 * Splits a power budget across six branches in a fixed priority order and reports how much each of
 * two sources supplied. A main pool of up to 6 units and a backup pool of up to 3 are scaled by
 * the clamped demand and each source's health. Each live branch draws from main first, then
 * backup, and its voltage is the share of its want that it received.
 */
package com.soldemex.ironmanmark85.item;

public final class PowerDistribution {
    public record Result(float[] voltage, float mainCurrent, float backupCurrent) {}

    public static Result allocate(
            float demand,
            float mainHealth,
            float backupHealth,
            float charge,
            float[] branchDemand,
            boolean[] branchAlive,
            boolean weaponPriority
    ) {
        if (branchDemand.length != 6 || branchAlive.length != 6) {
            throw new IllegalArgumentException("Six branches required");
        }
        float[] result = new float[6];
        // With demand 1, mainHealth 1 and backupHealth 0.5, main holds 6 and backup 1.5, so under
        // weapon priority branches 0, 1 and 2 wanting 3 each get 1, 1 and 0.5.
        float mainRemaining = unit(demand) * unit(mainHealth) * 6.0f;
        float backupRemaining = unit(demand) * unit(backupHealth) * 3.0f;
        float initialMain = mainRemaining;
        float initialBackup = backupRemaining;
        int[] order = weaponPriority
                ? new int[]{0, 1, 2, 3, 4, 5}
                : new int[]{0, 1, 4, 5, 2, 3};
        for (int index : order) {
            if (!branchAlive[index]) {
                continue;
            }
            float wanted = Float.isFinite(branchDemand[index])
                    ? Math.max(0f, Math.min(3f, branchDemand[index]))
                    : 0f;
            if (wanted == 0f) {
                continue;
            }
            float fromMain = Math.min(mainRemaining, wanted);
            mainRemaining -= fromMain;
            float fromBackup = Math.min(backupRemaining, wanted - fromMain);
            backupRemaining -= fromBackup;
            // wanted is above zero here, so the division is defined.
            result[index] = Math.min(unit(demand), (fromMain + fromBackup) / wanted);
            // When demand is not positive both pools are empty, so branches 0 and 1 would read 0.
            // They instead get 0.35 times the clamped charge, but only when alive with nonzero
            // demand.
            if (demand <= 0f && index < 2 && charge > 0f) {
                result[index] = 0.35f * unit(charge);
            }
        }
        return new Result(result, initialMain - mainRemaining, initialBackup - backupRemaining);
    }

    private static float unit(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    private PowerDistribution() {}
}
