/*
 * Turns a hit on a suit part into a pitch and roll impulse, then plays that impulse back as a
 * rotation over time. impulse weights the hit direction by per-part lateral and vertical factors
 * and by a damage scale. rotation rises toward a plateau and fades out near the end of the
 * duration.
 */
package com.soldemex.ironmanmark85.item;

public final class FlightImpactPhysics {
    private FlightImpactPhysics() {}

    public record Spin(float pitch, float roll) {
    }

    public static Spin impulse(Mark85Part part, double forward, double right, double up, float damage) {
        // Summing the three components lets one check catch a NaN or infinite value in any of
        // them.
        if (!Double.isFinite(forward + right + up) || !Float.isFinite(damage)) {
            return new Spin(0.0F, 0.0F);
        }
        double lateral = switch (part) {
            case LEFT_ARM, LEFT_LEG -> 0.35D;
            case RIGHT_ARM, RIGHT_LEG -> -0.35D;
            default -> 0.0D;
        };
        double vertical = switch (part) {
            case LEFT_LEG, RIGHT_LEG -> -0.65D;
            case HELMET -> 0.85D;
            default -> 0.20D;
        };
        // Negative damage counts as zero, and the cap of 12 is reached at about 26.7 damage, while
        // damage 10 gives 4.5.
        double scale = Math.min(12.0D, Math.max(0.0F, damage) * 0.45D);
        float pitch = (float) (vertical * up * scale);
        // Example: a HELMET hit with forward 1 and damage 10 gives roll -0.85 * 4.5 = -3.825.
        float roll = (float) (((lateral * right) - (vertical * forward)) * scale);
        return new Spin(pitch, roll);
    }

    /**
     * Exponential spin-up toward impulse / 0.035, faded out with a smoothstep
     * over the last 16 ticks of the duration.
     */
    public static float rotation(float impulse, double ageTicks, int durationTicks) {
        if (!Float.isFinite(impulse) || ageTicks < 0.0D || ageTicks >= durationTicks
                || durationTicks <= 0) {
            return 0.0F;
        }
        double frequency = 0.035D;
        double envelope = 1.0D - Math.exp(-ageTicks * frequency);
        double wave = impulse * envelope / frequency;
        double taperTicks = 16.0D;
        // Example: duration 100 at age 92 leaves 8 ticks, so remaining is 0.5, smoothstep is 0.5,
        // and the rotation is halved.
        double remaining = Math.min(1.0D, (durationTicks - ageTicks) / taperTicks);
        double taper = remaining * remaining * (3.0D - 2.0D * remaining);
        return (float) (wave * taper);
    }
}
