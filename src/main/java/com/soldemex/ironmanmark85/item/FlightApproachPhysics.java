/*
 * Computes a corner speed from distance and alignment that always stays between 0.2 and 2.5, and
 * any non-finite input returns 0.2.
 */
package com.soldemex.ironmanmark85.item;

public final class FlightApproachPhysics {
    private FlightApproachPhysics() {}

    public static double cornerSpeed(double distance, double alignment) {
        if (!Double.isFinite(distance) || !Double.isFinite(alignment)) {
            return 0.2D;
        }
        double brakingEnvelope = Math.sqrt(Math.max(0.0D, distance) * 0.40D);
        double curvature = 0.25D + 0.75D * Math.max(0.0D, Math.min(1.0D, alignment));
        // Example: distance 10 with alignment 0 gives sqrt(4) = 2 times 0.25, so 0.5.
        return Math.max(0.2D, Math.min(2.5D, brakingEnvelope) * curvature);
    }
}
