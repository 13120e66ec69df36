/*
 * Models a circuit one step at a time: step takes the previous State plus supply, load and
 * cooling, and returns the next State with the voltage and current produced. assisted returns a
 * boosted copy of a State for stepping while it is active and leaves the stored physical values
 * untouched. The breaker counts down only when the returned state is passed back as previous on
 * the next call.
 */
package com.soldemex.ironmanmark85.item;

public final class CircuitPhysics {
    public record State(float wire, float insulation, float contact, float heat, float moisture, int breaker) {}

    public record Result(State state, float voltage, float current, boolean shorted, boolean rerouted) {}

    private CircuitPhysics() {}

    public static State assisted(State physical, boolean active) {
        return active
                ? new State(
                Math.max(0.35f, physical.wire()),
                physical.insulation(),
                Math.max(0.35f, physical.contact()),
                physical.heat(),
                physical.moisture() * 0.25f,
                physical.breaker())
                : physical;
    }

    public static Result step(
            State previous, float supply, float load, float cooling, boolean deployed, boolean backup) {
        float wire = unit(previous.wire);
        float insulation = unit(previous.insulation);
        float contact = unit(previous.contact);
        float wet = unit(previous.moisture);
        float heat = unit(previous.heat);
        // The breaker counts down by 5 per step from at most 400; a trip sets 80, so it clears
        // after 16 steps unless it is tripped again.
        int breaker = Math.max(0, Math.min(400, previous.breaker) - 5);

        float leakage = wet * (1f - insulation);
        boolean shorted = deployed && leakage > 0.12f;
        // Rerouting needs a worn wire under 0.30, backup and contact over 0.20, and it then fixes
        // the path at 0.28.
        boolean rerouted = deployed && !shorted && wire < 0.30f && backup && contact > 0.20f;
        float path = rerouted ? 0.28f : wire * contact;
        // A perfect path with no heat gives 0.08; a path of 0.5 gives 0.08 + 0.35 = 0.43.
        float resistance = 0.08f + (1f - path) * 0.70f + heat * 0.15f;
        float boundedLoad = Float.isFinite(load) ? Math.max(0f, Math.min(3f, load)) : 0f;
        boolean energized = deployed && unit(supply) > 0f;
        float current = energized && breaker == 0
                ? unit(supply) * (boundedLoad + leakage * 3f)
                : 0f;
        float coolingRate = Float.isFinite(cooling) ? Math.max(0f, Math.min(3f, cooling)) : 0f;
        heat = unit(heat + current * current * resistance * 0.028f - coolingRate * 0.018f);

        // A short or overheating trips the breaker; a wet or hot circuit keeps it tripped.
        if ((energized && shorted) || heat > 0.94f) breaker = 80;
        // This checks previous.breaker, so a breaker that was already tripped stays at 20 or more
        // while wetness is over 0.30 or heat is over 0.65.
        if (previous.breaker > 0 && (wet > 0.30f || heat > 0.65f)) breaker = Math.max(20, breaker);

        // Voltage also drops as current times resistance nears 1, and is reduced when the path is
        // below 0.5.
        float voltage = !deployed || breaker > 0 || path < 0.05f
                ? 0f
                : unit(supply) * unit(1f - current * resistance) * Math.min(1f, path * 2f);
        if (energized && shorted) insulation = unit(insulation - 0.001f);
        return new Result(
                new State(wire, insulation, contact, heat, wet, breaker),
                voltage,
                current,
                shorted,
                rerouted);
    }

    private static float unit(float value) {
        // NaN and infinities become 0, and every other value is clamped to 0..1.
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }
}
