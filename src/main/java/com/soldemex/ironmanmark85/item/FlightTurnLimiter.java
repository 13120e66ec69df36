/*
 * Limits how far a direction may turn away from the previous one in a single call. Past the limit
 * it rotates the previous direction toward the desired one by exactly the allowed angle and keeps
 * the desired length.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.world.phys.Vec3;

public final class FlightTurnLimiter {
    private FlightTurnLimiter() {}

    public static Vec3 limit(Vec3 previous, Vec3 desired) {
        if (previous.m_82556_() < 0.09D || desired.m_82556_() < 0.01D) {
            return desired;
        }

        Vec3 from = previous.m_82541_();
        Vec3 to = desired.m_82541_();
        double angle = Math.acos(Math.max(-1.0D, Math.min(1.0D, from.m_82526_(to))));
        // The allowed turn is 11 degrees at length 0, about 5.5 at length 1, and stays at 3 for
        // any length from 8/3 up.
        double maximumAngle = Math.toRadians(Math.max(3.0D, 11.0D / (1.0D + previous.m_82553_())));
        if (angle <= maximumAngle) {
            return desired;
        }

        Vec3 axis = from.m_82537_(to);
        // Exactly opposite directions give a near-zero cross product, so a fallback axis is built
        // from whichever of up or x is not near-parallel to from.
        if (axis.m_82556_() < 1.0e-8D) {
            axis = from.m_82537_(Math.abs(from.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D));
        }
        axis = axis.m_82541_();
        Vec3 perpendicular = axis.m_82537_(from);
        Vec3 rotated = from.m_82490_(Math.cos(maximumAngle))
                .m_82549_(perpendicular.m_82490_(Math.sin(maximumAngle)));
        return rotated.m_82490_(desired.m_82553_());
    }
}
