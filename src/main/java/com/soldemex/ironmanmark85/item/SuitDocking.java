/*
 * Decides whether the suit came within radius of its owner during one step. It clamps a parameter
 * along the relative travel to [0, 1] and compares the squared length at that point with radius
 * squared.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.world.phys.Vec3;

public final class SuitDocking {
    private SuitDocking() {}

    public static boolean crosses(
            Vec3 previousSuit,
            Vec3 suit,
            Vec3 previousOwner,
            Vec3 owner,
            double radius
    ) {
        // No crossing is reported without both previous samples or with a nonpositive radius.
        if (previousSuit == null || previousOwner == null || radius <= 0.0) {
            return false;
        }
        // A jump of more than 32 blocks in a single step never counts as a crossing.
        if (previousSuit.m_82557_(suit) > 32.0 * 32.0
                || previousOwner.m_82557_(owner) > 32.0 * 32.0) {
            return false;
        }
        Vec3 relativeStart = previousSuit.m_82546_(previousOwner);
        Vec3 relativeEnd = suit.m_82546_(owner);
        Vec3 travel = relativeEnd.m_82546_(relativeStart);
        double lengthSquared = travel.m_82556_();
        // A near-zero travel length uses the start point, avoiding division by almost zero.
        double parameter = lengthSquared < 1e-10
                ? 0.0
                : Math.max(0.0, Math.min(1.0, -relativeStart.m_82526_(travel) / lengthSquared));
        Vec3 closest = relativeStart.m_82549_(travel.m_82490_(parameter));
        return closest.m_82556_() <= radius * radius;
    }
}
