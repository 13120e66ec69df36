/*
 * Eases four helmet panels from 0 to 1 as the open phase goes from 0 to 1, each over its own
 * overlapping window with a smoothstep, and a non-finite phase counts as 0.
 */
package com.soldemex.ironmanmark85.item;

/** Pure helmet actuator schedule: eased travel of each panel over the open phase. */
public final class HelmetMechanism {
    private HelmetMechanism() {
    }

    public record Panels(float face, float cheeks, float canopy, float stow) {
    }

    public static Panels at(float phase) {
        float value = Float.isFinite(phase) ? Math.max(0.0F, Math.min(1.0F, phase)) : 0.0F;
        return new Panels(
                travel(value, 0.00F, 0.30F),
                travel(value, 0.20F, 0.65F),
                travel(value, 0.45F, 0.85F),
                travel(value, 0.70F, 1.00F)
        );
    }

    private static float travel(float phase, float start, float end) {
        float value = Math.max(0.0F, Math.min(1.0F, (phase - start) / (end - start)));
        // Example: phase 0.425 puts cheeks halfway through 0.20 to 0.65, and smoothstep of 0.5
        // stays 0.5.
        return value * value * (3.0F - 2.0F * value);
    }
}
