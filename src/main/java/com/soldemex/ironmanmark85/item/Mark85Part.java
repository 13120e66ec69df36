/*
 * Defines the seven suit parts, each with a key used in its mark85.part.<key> translation label, a
 * maximum durability and a damage weight; the arc reactor carries the highest weight (1.8) while
 * the chest has the largest durability (26000).
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.network.chat.Component;

public enum Mark85Part {
    HELMET("helmet", 12000, 1.0F),
    CHEST("chest", 26000, 1.3F),
    ARC_REACTOR("arc_reactor", 18000, 1.8F),
    LEFT_ARM("left_arm", 14000, 1.0F),
    RIGHT_ARM("right_arm", 14000, 1.0F),
    LEFT_LEG("left_leg", 16000, 1.1F),
    RIGHT_LEG("right_leg", 16000, 1.1F);

    private final String key;
    private final int maxDurability;
    private final float damageWeight;

    Mark85Part(String key, int maxDurability, float damageWeight) {
        this.key = key;
        this.maxDurability = maxDurability;
        this.damageWeight = damageWeight;
    }

    public String key() {
        return key;
    }

    public int maxDurability() {
        return maxDurability;
    }

    public float damageWeight() {
        return damageWeight;
    }

    public Component label() {
        return Component.m_237115_("mark85.part." + key);
    }

    public static Mark85Part byIndex(int index) {
        Mark85Part[] parts = values();
        // floorMod keeps the result in 0..6 for any input, so -1 gives RIGHT_LEG and 7 gives
        // HELMET.
        int wrapped = Math.floorMod(index, parts.length);
        return parts[wrapped];
    }
}
