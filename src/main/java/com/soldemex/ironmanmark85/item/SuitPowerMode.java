/*
 * Defines four suit power profiles, each a fixed set of thrust, weapon, penetration and cost
 * multipliers, with wrap-around lookup by numeric id.
 */
package com.soldemex.ironmanmark85.item;

/** Power profiles selectable by the suit OS. */
public enum SuitPowerMode {
    FLIGHT(1.15F, 0.70F, 1.0F, 1.10F),
    WEAPONS(0.85F, 1.15F, 1.0F, 1.25F),
    DEFENSE(0.90F, 0.85F, 0.80F, 1.10F),
    ECO(0.80F, 0.75F, 1.0F, 0.75F);

    public final float thrust;
    public final float weapon;
    public final float penetration;
    public final float cost;

    SuitPowerMode(float thrust, float weapon, float penetration, float cost) {
        this.thrust = thrust;
        this.weapon = weapon;
        this.penetration = penetration;
        this.cost = cost;
    }

    /**
     * `floorMod` wraps any int, including negatives, onto the four constants. For example, -1
     * gives ECO and 4 gives FLIGHT.
     */
    public static SuitPowerMode byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
