/*
 * Positions are offsets from the rope anchor. The next position is predicted with 0.08 gravity,
 * and if it overshoots the rope the velocity is pulled back along the radial line.
 */
package com.soldemex.ironmanmark85.item;

/** Keeps a swinging body within the web rope's length, correcting at most 2 blocks per tick. */
public final class WebRopeConstraint {
    public record Motion(double x, double y, double z) {}

    public static Motion constrain(double x, double y, double z, double vx, double vy, double vz,
            double ropeLength) {
        double nx = x + vx, ny = y + vy - 0.08D, nz = z + vz;
        double distance = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!Double.isFinite(distance) || !Double.isFinite(ropeLength))
            return new Motion(0, 0, 0);
        ropeLength = Math.max(2D, ropeLength);
        if (distance <= ropeLength) return new Motion(vx, vy, vz);
        // With a predicted distance of 12 and a rope of 10, strength is 2/12, which removes 2
        // blocks radially; ropes shorter than 2 are treated as 2.
        double strength = Math.min(2D, distance - ropeLength) / distance;
        return new Motion(vx - nx * strength, vy - ny * strength, vz - nz * strength);
    }

    private WebRopeConstraint() {
    }
}
