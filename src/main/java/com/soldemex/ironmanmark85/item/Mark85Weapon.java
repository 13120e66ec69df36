/*
 * Lists six weapons, each with a key, a damage and an energy cost, and byIndex maps any int onto
 * them.
 */
package com.soldemex.ironmanmark85.item;

public enum Mark85Weapon {
    REPULSOR("repulsor", 12.0F, 420),
    UNIBEAM("unibeam", 30.0F, 2600),
    MICRO_MISSILE("micro_missile", 18.0F, 1700),
    ENERGY_BLADE("energy_blade", 13.0F, 520),
    NUCLEAR_MISSILE("nuclear_missile", 40.0F, 300000),
    LASER("laser", 16.0F, 780);

    private final String key;
    private final float damage;
    private final int energyCost;

    Mark85Weapon(String key, float damage, int energyCost) {
        this.key = key;
        this.damage = damage;
        this.energyCost = energyCost;
    }

    public String key() {
        return key;
    }

    public float damage() {
        return damage;
    }

    public int energyCost() {
        return energyCost;
    }

    public static Mark85Weapon byIndex(int index) {
        Mark85Weapon[] values = values();
        // floorMod wraps in both directions: -1 gives LASER and 6 gives REPULSOR.
        return values[Math.floorMod(index, values.length)];
    }
}
