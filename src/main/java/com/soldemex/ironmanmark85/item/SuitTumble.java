/*
 * Computes the suit's tumble roll and pitch at a given game time from the start time, duration and
 * rates recorded on the stack.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Samples the suit's tumble rotation from a fixed start time. */
public final class SuitTumble {

    private SuitTumble() {
    }

    /**
     * Outside the window [start, start + duration), or with no positive duration, roll is 0. A
     * stored roll rate hands the work to `FlightImpactPhysics`.
     */
    public static float roll(ItemStack stack, double gameTime) {
        CompoundTag data = Mark85Data.data(stack);
        int duration = data.m_128451_("TumbleDuration");
        double elapsed = gameTime - data.m_128454_("TumbleStart");
        if (duration <= 0 || elapsed < 0 || elapsed >= duration) return 0F;
        if (data.m_128441_("TumbleRollRate")) {
            return FlightImpactPhysics.rotation(data.m_128457_("TumbleRollRate"), elapsed, duration);
        }
        // Fallback curve: three half-swings of sin(3πp) under a sin(πp)·(1 − p) envelope, scaled
        // by 100 × `TumbleStrength`. It is 0 at both ends of the window.
        double progress = elapsed / duration;
        return (float) (100 * Math.sin(progress * Math.PI * 3.0) * Math.sin(Math.PI * progress)
                * (1.0 - progress) * data.m_128457_("TumbleStrength"));
    }

    /**
     * Passes raw elapsed time and duration to `FlightImpactPhysics.rotation` with no window check
     * of its own.
     */
    public static float pitch(ItemStack stack, double gameTime) {
        CompoundTag data = Mark85Data.data(stack);
        return FlightImpactPhysics.rotation(data.m_128457_("TumblePitchRate"),
                gameTime - data.m_128454_("TumbleStart"), data.m_128451_("TumbleDuration"));
    }
}
