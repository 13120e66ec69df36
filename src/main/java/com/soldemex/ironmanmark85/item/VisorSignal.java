/*
 * Turns sensor voltage, a reroute flag and a tick count into visor effects. fault yields a 0..1
 * severity, frame and clipping map that severity to jitter offsets, periodic dropouts and clipping
 * stages, and cameraReady gates the feed on boot time.
 */
package com.soldemex.ironmanmark85.item;

/** Pure presentation model for the helmet sensor source. */
public final class VisorSignal {
    public record Frame(int offsetX, int offsetY, boolean dropout) {
    }

    private VisorSignal() {
    }

    public static boolean cameraReady(boolean online, boolean bootedOnce, int bootTicks) {
        return online && (!bootedOnce || bootTicks >= 60);
    }

    public static float fault(float sensorVoltage, boolean rerouted) {
        if (!Float.isFinite(sensorVoltage)) return 1.0F;
        // Linear below 0.70, so a voltage of 0.35 gives 0.5, while 0.70 or more gives 0 and zero
        // or less gives 1.
        float undervoltage = Math.max(0.0F, Math.min(1.0F, (0.70F - sensorVoltage) / 0.70F));
        return Math.max(undervoltage, rerouted ? 0.25F : 0.0F);
    }

    public static Frame frame(double tick, float fault) {
        if (!Double.isFinite(tick) || !Float.isFinite(fault)) return new Frame(0, 0, false);
        float amount = Math.max(0.0F, Math.min(1.0F, fault));
        if (amount < 0.02F) return new Frame(0, 0, false);
        int intermittent = Math.floorMod((long)Math.floor(tick), 48);
        // Each 48-tick cycle blanks its first round(amount*7) ticks, so amount 1.0 drops 7 ticks
        // and 0.5 drops 4.
        boolean dropout = intermittent < Math.round(amount * 7.0F);
        int offsetX = (int)Math.round(Math.sin(tick * 0.42D) * 6.0D * amount);
        int offsetY = (int)Math.round(Math.cos(tick * 0.31D) * 2.0D * amount);
        return new Frame(offsetX, offsetY, dropout);
    }

    public static int clipping(double tick, float fault) {
        if (!Double.isFinite(tick) || !Float.isFinite(fault) || fault < 0.65F) return 0;
        // 96-tick cycle in which phases 22–37 return stage 1 and phases 62–75 return stage 2;
        // floorMod keeps negative ticks inside the cycle.
        long phase = Math.floorMod((long)Math.floor(tick), 96);
        if (phase >= 22 && phase < 38) return 1;
        if (phase >= 62 && phase < 76) return 2;
        return 0;
    }
}
