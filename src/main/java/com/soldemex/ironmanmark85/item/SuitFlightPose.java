/*
 * Turns a world-space velocity and a yaw angle into a clamped body pitch and roll, with a neutral
 * pose when nearly still.
 */
package com.soldemex.ironmanmark85.item;

/** Maps a velocity vector into the armour's local dive and roll axes. */
public record SuitFlightPose(float pitch, float roll) {
    public static SuitFlightPose from(double x, double y, double z, float yaw) {
        // A squared speed under 0.004 (about 0.063 per tick) counts as hovering.
        if (x * x + y * y + z * z < 0.004D) return new SuitFlightPose(0F, 0F);
        double radians = Math.toRadians(yaw);
        double forward = -x * Math.sin(radians) + z * Math.cos(radians);
        double right = x * Math.cos(radians) + z * Math.sin(radians);
        // Pitch is limited to -84..42 and roll to ±38. For example, at yaw 0 with z = 1, forward
        // is 1, so pitch is -48 and roll is 0.
        return new SuitFlightPose(
                (float) Math.max(-84D, Math.min(42D, -forward * 48D - y * 10D)),
                (float) Math.max(-38D, Math.min(38D, -right * 30D)));
    }
}
