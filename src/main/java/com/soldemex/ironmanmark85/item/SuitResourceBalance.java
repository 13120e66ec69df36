/*
 * Scales weapon, medical and food energy costs with the suit's energy capacity, each with a
 * minimum.
 */
package com.soldemex.ironmanmark85.item;

public final class SuitResourceBalance {

    private SuitResourceBalance() {
    }

    /**
     * The cost is the capacity share for that weapon, rounded up, but never below
     * `weapon.energyCost()`. For example, a REPULSOR at capacity 1,000,000 costs at least 4000.
     * Negative capacity counts as 0.
     */
    public static int weaponCost(Mark85Weapon weapon, int capacity) {
        double ratio = switch (weapon) {
            case REPULSOR -> 0.004d;
            case LASER -> 0.0024d;
            case UNIBEAM -> 0.020d;
            case MICRO_MISSILE -> 0.012d;
            case NUCLEAR_MISSILE -> 0.200d;
            case ENERGY_BLADE -> 0.002d;
        };
        return Math.max(weapon.energyCost(), (int) Math.ceil(Math.max(0, capacity) * ratio));
    }

    /**
     * 0.3% of capacity with a floor of 3000, so the floor decides every cost up to a capacity of
     * 1,000,000.
     */
    public static int medicalCost(int capacity) {
        return Math.max(3_000, (int) Math.ceil(Math.max(0, capacity) * 0.003d));
    }

    public static int foodCost(int capacity) {
        return Math.max(2_000, (int) Math.ceil(Math.max(0, capacity) * 0.002d));
    }
}
