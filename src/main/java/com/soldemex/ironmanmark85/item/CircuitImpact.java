/*
 * Turns a hit's damage above 8 into a circuit loss fraction, capped at 0.12 and scaled by armor
 * exposure and sensors: damage 28 at full integrity gives 20*0.0025*0.15 = 0.0075.
 */
package com.soldemex.ironmanmark85.item;

public final class CircuitImpact {
    private CircuitImpact() {}

    public static float loss(float damage, float armorIntegrity, boolean sensors) {
        if (!Float.isFinite(damage) || !Float.isFinite(armorIntegrity)) return 0f;
        float integrity = Math.max(0f, Math.min(1f, armorIntegrity));
        float exposure = 0.15f + (1f - integrity) * 0.85f;
        return Math.min(0.12f, Math.max(0f, damage - 8f) * 0.0025f * exposure * (sensors ? 0.65f : 1f));
    }
}
