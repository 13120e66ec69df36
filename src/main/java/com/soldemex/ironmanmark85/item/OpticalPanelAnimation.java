/*
 * Progress moves linearly toward 0 or 1 by 1/32 per tick without overshooting (start 0.5, on, 8
 * ticks gives 0.75); panel then applies a delay and smoothsteps the value.
 */
package com.soldemex.ironmanmark85.item;

public final class OpticalPanelAnimation {
    public static final int TICKS = 32;

    private OpticalPanelAnimation() {
    }

    public static float progress(float start, boolean enabled, float elapsed) {
        float target = enabled ? 1.0F : 0.0F;
        float travel = Math.max(0.0F, elapsed) / TICKS;
        return Math.max(0.0F, Math.min(1.0F,
                start + Math.copySign(Math.min(Math.abs(target - start), travel), target - start)
        ));
    }

    public static float panel(float phase, float delay) {
        float t = Math.max(0.0F, Math.min(1.0F, (phase - delay) / (1.0F - delay)));
        return t * t * (3.0F - 2.0F * t);
    }
}
