/*
 * Animates a yaw angle and per-region highlight levels from recent hits. Each region has a fixed
 * angle. hit adds damage to that region's weight and restarts a 2.8 second timer. update, fed the
 * elapsed seconds, counts timers down, smooths the highlights and eases yaw toward the
 * timer-weighted mean angle of the active regions, falling back to IDLE_YAW when none remain.
 */
package com.soldemex.ironmanmark85.client.render;

import java.util.Arrays;

public final class DiagnosticImpactMotion {
    private static final float IDLE_YAW = 25.0F;
    /**
     * A region index addresses all four arrays, which share the constructor argument's length; the
     * angles are cloned, so later changes to the caller's array have no effect.
     */
    private final float[] angles;
    private final float[] weights;
    private final float[] remaining;
    private final float[] highlights;
    private float yaw = IDLE_YAW;
    public DiagnosticImpactMotion(float... angles) {
        this.angles = angles.clone();
        weights = new float[angles.length];
        remaining = new float[angles.length];
        highlights = new float[angles.length];
    }

    public void reset() {
        Arrays.fill(weights, 0.0F);
        Arrays.fill(remaining, 0.0F);
        Arrays.fill(highlights, 0.0F);
        yaw = IDLE_YAW;
    }

    /**
     * region must be a valid index, or the array access throws. NaN, infinite or non-positive
     * damage is ignored, and repeated hits add up their weight.
     */
    public void hit(int region, float damage) {
        if (!Float.isFinite(damage) || damage <= 0.0F) {
            return;
        }
        weights[region] += damage;
        remaining[region] = 2.8F;
    }

    public void update(float deltaSeconds) {
        // Clamped to 0..0.1, so one long stall moves everything by at most a tenth of a second;
        // NaN or infinite input becomes 0.
        var dt = Float.isFinite(deltaSeconds)
                ? Math.max(0.0F, Math.min(0.1F, deltaSeconds)) : 0.0F;
        var totalWeight = 0.0F;
        var totalAngle = 0.0F;
        var remainingPeak = 0.0F;
        for (var index = 0; index < angles.length; index++) {
            remaining[index] = Math.max(0.0F, remaining[index] - dt);
            // A region's weight lasts only while its timer runs.
            if (remaining[index] == 0.0F) {
                weights[index] = 0.0F;
            }
            var representedImpactEnergy = weights[index] * remaining[index];
            totalWeight += representedImpactEnergy;
            totalAngle += angles[index] * representedImpactEnergy;
            remainingPeak = Math.max(remainingPeak, remaining[index]);
            // Full highlight until the last 0.8 s, then a linear drop: 0.4 s left gives 0.5.
            // Highlights rise at rate 18 and fall at rate 8.
            var targetHighlight = Math.min(1.0F, remaining[index] / 0.8F);
            var highlightSpeed = targetHighlight > highlights[index] ? 18.0F : 8.0F;
            highlights[index] += (targetHighlight - highlights[index])
                    * (float) (1.0D - Math.exp(-dt * highlightSpeed));
        }
        var phase = Math.min(1.0F, remainingPeak / 0.8F);
        // Smoothstep on the longest timer: 0.4 s left gives phase 0.5, and 0.5*0.5*(3-1) = 0.5, so
        // yaw is pulled halfway from idle toward the mean.
        phase = phase * phase * (3.0F - 2.0F * phase);
        var targetYaw = totalWeight > 0.0F
                ? IDLE_YAW + ((totalAngle / totalWeight) - IDLE_YAW) * phase
                : IDLE_YAW;
        // Exponential easing that does not depend on frame rate; a dt of 0.05 closes 1 - e^-0.3,
        // about 0.26, of the gap.
        yaw += (targetYaw - yaw) * (float) (1.0D - Math.exp(-dt * 6.0F));
    }

    public float yaw() {
        return yaw;
    }

    public float highlight(int region) {
        return highlights[region];
    }
}
