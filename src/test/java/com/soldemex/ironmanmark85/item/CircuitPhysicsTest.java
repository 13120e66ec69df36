/*
 * Unit tests of CircuitPhysics.step and CircuitPhysics.assisted on plain State values, with no
 * game boot. They cover a sound circuit with and without supply, a wet bare circuit that shorts
 * and trips the breaker, a broken wire that reroutes only when the last flag is set, and
 * assistance lifting the wire and drying the circuit.
 */
package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CircuitPhysicsTest {
    /**
     * Shared only as input; every test builds any other state it needs.
     */
    private static final CircuitPhysics.State SOUND = new CircuitPhysics.State(1, 1, 1, 0, 0, 0);

    @Test
    void soundCircuitCarriesVoltage() {
        CircuitPhysics.Result result = CircuitPhysics.step(SOUND, 1, 1, 1, true, false);
        assertTrue(result.voltage() > 0 && result.current() > 0);
        // With the first boolean false, the same sound circuit gives exactly zero voltage.
        assertEquals(0, CircuitPhysics.step(SOUND, 1, 1, 1, false, false).voltage());
    }

    @Test
    void wetBareWiringShortsAndTripsTheBreaker() {
        // Compared with SOUND, the second component is 0 and the fifth is 1; the result must
        // short, set the breaker to 80 and carry no voltage.
        CircuitPhysics.Result result = CircuitPhysics.step(new CircuitPhysics.State(1, 0, 1, 0, 1, 0), 1, 1, 1, true, false);
        assertTrue(result.shorted());
        assertEquals(80, result.state().breaker());
        assertEquals(0, result.voltage());
    }

    @Test
    void brokenWireReroutesOnlyWithBackup() {
        // A wire value of 0.1 is the broken case; the two calls differ only in the last flag.
        CircuitPhysics.State broken = new CircuitPhysics.State(0.1F, 1, 1, 0, 0, 0);
        assertTrue(CircuitPhysics.step(broken, 1, 1, 1, true, true).rerouted());
        assertFalse(CircuitPhysics.step(broken, 1, 1, 1, true, false).rerouted());
    }

    @Test
    void assistanceFloorsWireAndDriesTheCircuit() {
        // Exact float equality is asserted, so assisted must give exactly 0.35 for the wire,
        // raised from 0, and exactly 0.25 for the moisture, lowered from 1.
        CircuitPhysics.State assisted = CircuitPhysics.assisted(new CircuitPhysics.State(0, 0, 0, 0, 1, 0), true);
        assertEquals(0.35F, assisted.wire());
        assertEquals(0.25F, assisted.moisture());
    }
}
