/*
 * Pure vector tests of the flight rules, with no game boot. FlightTurnLimiter.limit must hold a
 * sharp turn to a small angle while keeping the desired speed, and pass a gentle turn through
 * unchanged. SuitFlightDynamics.boundContact must cap a large contact response and scale down one
 * that pushes backwards.
 */
package com.soldemex.ironmanmark85.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.item.FlightTurnLimiter;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FlightRulesTest {
    @Test
    void sharpTurnIsLimitedAndKeepsTheDesiredSpeed() {
        Vec3 previous = new Vec3(1, 0, 0);
        // The desired vector (0, 0, 2) is 90 degrees from (1, 0, 0) and twice as long.
        Vec3 turned = FlightTurnLimiter.limit(previous, new Vec3(0, 0, 2));
        // At speed 1 the turn is held to 5.5 degrees.
        assertEquals(5.5, Math.toDegrees(Math.acos(turned.m_82541_().m_82526_(previous))), 1e-6);
        // The desired vector's magnitude is 2, and the limited result must keep that 2 while only
        // its direction is held back.
        assertEquals(2, turned.m_82553_(), 1e-9);
        // (1, 0, 0.05) is about 2.9 degrees off the previous direction, under 5.5, so it must come
        // back equal by value.
        Vec3 gentle = new Vec3(1, 0, 0.05);
        assertEquals(gentle, FlightTurnLimiter.limit(previous, gentle));
    }

    @Test
    void contactResponseIsCappedAndCannotPushFarBackwards() {
        Vec3 current = new Vec3(1, 0, 0);
        // A response of 5 along x must be cut to a length of 1, the size of the other two vectors
        // in the call.
        Vec3 fast = SuitFlightDynamics.boundContact(new Vec3(5, 0, 0), new Vec3(1, 0, 0), current);
        assertEquals(1, fast.m_82553_(), 1e-9);
        // A backward response of -0.3 must come out as -0.12 on x, 0.4 of what was asked.
        Vec3 bounced = SuitFlightDynamics.boundContact(new Vec3(-0.3, 0, 0), new Vec3(1, 0, 0), current);
        assertEquals(-0.12, bounced.f_82479_, 1e-9);
    }
}
