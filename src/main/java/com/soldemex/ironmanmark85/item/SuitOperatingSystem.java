/*
 * Runs the suit's onboard OS state, kept in a `SuitOS` compound: power-mode selection, circuit
 * ready and fault masks, uptime, and the intrusion/quarantine cycle driven through
 * `IntrusionLogic`. `offerIntrusion` records an attacker and contact time. Each tick then steps
 * `IntrusionLogic` and clears the attacker once the stage returns to SECURE. `tick` works on a
 * worn stack, while `tickIndependent` runs the same intrusion cycle on a bare circuit-bus tag and
 * returns an extra load figure. `quarantine` is the player-triggered countermeasure, with an
 * energy cost and a cooldown.
 */
package com.soldemex.ironmanmark85.item;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class SuitOperatingSystem {

    private SuitOperatingSystem() {
    }

    /**
     * Creates an empty `SuitOS` compound when the key is missing or holds another type, so callers
     * always get a writable tag.
     */
    public static CompoundTag state(ItemStack stack) {
        CompoundTag root = Mark85Data.data(stack);
        // 10 is the compound tag type id
        if (!root.m_128425_("SuitOS", 10)) root.m_128365_("SuitOS", new CompoundTag());
        return root.m_128469_("SuitOS");
    }

    /**
     * A temporary assist mode set by `tick` overrides everything. Next, in flight mode with
     * exactly one working leg (deployed and not broken), FLIGHT is forced. Otherwise the stored
     * `PowerMode` id is used, wrapped by `byId`.
     */
    public static SuitPowerMode powerMode(ItemStack stack) {
        if (state(stack).m_128441_("AssistPowerMode"))
            return SuitPowerMode.byId(state(stack).m_128451_("AssistPowerMode"));
        if (Mark85Data.flightMode(stack)) {
            boolean left = Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG)
                    && !Mark85Data.isPartBroken(stack, Mark85Part.LEFT_LEG);
            boolean right = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG)
                    && !Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_LEG);
            if (left != right) return SuitPowerMode.FLIGHT;
        }
        return SuitPowerMode.byId(state(stack).m_128451_("PowerMode"));
    }

    /**
     * 0.30 while breached. 0.10 during warm-up, while uptime is below 20, which is fewer than four
     * 5-tick steps after power returns.
     */
    public static float interference(ItemStack stack) {
        CompoundTag os = state(stack);
        return os.m_128451_("Stage") == IntrusionLogic.Stage.BREACHED.ordinal()
                ? 0.30F
                : os.m_128451_("Uptime") < 20 ? 0.10F : 0F;
    }

    /**
     * Unlike `tick`, the `Countermeasure` flag counts as defense here with no energy charge, and
     * there are no circuit masks or power-mode changes. The return value is 8 when breached plus 2
     * while the countermeasure stays on, so at most 10. It is 0 when the core is unpowered.
     */
    public static int tickIndependent(CompoundTag bus, long gameTime, boolean poweredCore) {
        CompoundTag os = bus.m_128469_("SuitOS");
        os.m_128405_("QuarantineCooldown", Math.max(0, os.m_128451_("QuarantineCooldown") - 5));
        boolean active = os.m_128403_("Attacker") && gameTime - os.m_128454_("Contact") <= 25L;
        IntrusionLogic.State next = IntrusionLogic.step(os.m_128457_("Intrusion"),
                os.m_128451_("Quarantine"), active, poweredCore, os.m_128471_("Countermeasure"),
                os.m_128457_("Strength"));
        os.m_128350_("Intrusion", next.progress());
        os.m_128405_("Quarantine", next.quarantine());
        os.m_128405_("Stage", next.stage().ordinal());
        os.m_128405_("Uptime", poweredCore ? Math.min(120, os.m_128451_("Uptime") + 5) : 0);
        if (next.stage() == IntrusionLogic.Stage.SECURE) {
            os.m_128473_("Attacker");
            os.m_128379_("Countermeasure", false);
        }
        bus.m_128365_("SuitOS", os);
        // Reads `Countermeasure` after a SECURE stage may have cleared it, so a secured step adds
        // nothing for it.
        return poweredCore
                ? (next.stage() == IntrusionLogic.Stage.BREACHED ? 8 : 0)
                + (os.m_128471_("Countermeasure") ? 2 : 0)
                : 0;
    }

    /**
     * Ignored on an empty stack, with no part deployed, or during quarantine. A different attacker
     * cannot take over while the current one made contact less than 25 ticks ago. The same
     * attacker just refreshes contact time and strength.
     */
    public static void offerIntrusion(ItemStack stack, UUID attacker, long gameTime, float strength) {
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)) return;
        CompoundTag os = state(stack);
        if (os.m_128451_("Quarantine") > 0) return;
        if (os.m_128403_("Attacker") && !os.m_128342_("Attacker").equals(attacker)
                && gameTime - os.m_128454_("Contact") < 25L) return;
        os.m_128362_("Attacker", attacker);
        os.m_128356_("Contact", gameTime);
        os.m_128350_("Strength", strength);
    }

    public static void tick(ItemStack stack, long gameTime) {
        CompoundTag os = state(stack);
        boolean deployed = Mark85Data.anyPartDeployed(stack);
        // Both tick paths step the cooldown and uptime by 5, since their callers run them every 5
        // game ticks.
        os.m_128405_("QuarantineCooldown", Math.max(0, os.m_128451_("QuarantineCooldown") - 5));
        boolean powered = deployed && !Mark85Data.arcOffline(stack) && Mark85Data.energy(stack) > 0;
        int uptime = powered ? Math.min(120, os.m_128451_("Uptime") + 5) : 0;
        os.m_128405_("Uptime", uptime);
        // Bit n of each mask is the circuit with ordinal n. A deployed circuit is ready when its
        // output is above 0.10, otherwise it is a fault. Undeployed circuits set neither bit.
        int ready = 0, faults = 0;
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values())
            if (Mark85Data.partDeployed(stack, circuit.part)) {
                if (SuitElectricalSystem.output(stack, circuit) > 0.10F) ready |= 1 << circuit.ordinal();
                else faults |= 1 << circuit.ordinal();
            }
        os.m_128405_("ReadyMask", ready);
        os.m_128405_("FaultMask", faults);
        // The assist override is cleared every call and set again only while powered, so it lasts
        // one tick unless its condition still holds.
        os.m_128473_("AssistPowerMode");
        if (powered) {
            // `Math.max(1, ...)` keeps a zero max-energy from dividing by zero.
            float charge = (float) Mark85Data.energy(stack) / Math.max(1, Mark85Data.getMaxEnergy(stack));
            CompoundTag bus = Mark85Data.data(stack).m_128469_("Circuits");
            // In flight mode, faults on circuit bits 4 or 5, pressure above 0.35, or charge below
            // 15% force FLIGHT. Outside flight mode, low charge forces ECO.
            if (Mark85Data.flightMode(stack) && ((faults & 0b110000) != 0
                    || bus.m_128457_("Pressure") > 0.35F || charge < 0.15F))
                os.m_128405_("AssistPowerMode", SuitPowerMode.FLIGHT.ordinal());
            else if (!Mark85Data.flightMode(stack) && charge < 0.15F)
                os.m_128405_("AssistPowerMode", SuitPowerMode.ECO.ordinal());
            // A physical fault needs a deployed circuit with a recorded `Wire` value that is below
            // 0.45, or has a tripped breaker, or is shorted.
            boolean physicalFault = Arrays.stream(SuitElectricalSystem.Circuit.values()).anyMatch(circuit -> {
                CompoundTag data = bus.m_128469_(circuit.name());
                return Mark85Data.partDeployed(stack, circuit.part)
                        && data.m_128441_("Wire") && (data.m_128457_("Wire") < 0.45F
                        || data.m_128451_("Breaker") > 0 || data.m_128471_("Shorted"));
            });
            // First aid runs only after warm-up (uptime 20), with a fault on bits 0, 1, 4 or 5, a
            // physical fault, and the `AidCooldown` expired.
            if (uptime >= 20 && (faults & 0b110011) != 0 && physicalFault
                    && bus.m_128451_("AidCooldown") <= 0)
                SuitElectricalSystem.firstAid(stack);
        }
        // Contact counts for up to 25 ticks after the last offer.
        boolean connected = deployed && os.m_128403_("Attacker")
                && gameTime - os.m_128454_("Contact") <= 25L;
        // Because of short-circuiting, the 120-unit charge happens only while powered with the
        // countermeasure on. If payment fails, the step runs without defense.
        boolean defense = powered && os.m_128471_("Countermeasure")
                && Mark85Data.consumeEnergy(stack, 120);
        IntrusionLogic.State next = IntrusionLogic.step(os.m_128457_("Intrusion"),
                os.m_128451_("Quarantine"), connected, powered, defense, os.m_128457_("Strength"));
        os.m_128350_("Intrusion", next.progress());
        os.m_128405_("Quarantine", next.quarantine());
        os.m_128405_("Stage", next.stage().ordinal());
        if (next.stage() == IntrusionLogic.Stage.SECURE) {
            os.m_128473_("Attacker");
            os.m_128379_("Countermeasure", false);
        }
        // While breached, each tick drains 180 energy and heats both weapon circuits by 0.008,
        // capped at 1.
        if (next.stage() == IntrusionLogic.Stage.BREACHED) {
            Mark85Data.consumeEnergy(stack, 180);
            CompoundTag bus = Mark85Data.data(stack).m_128469_("Circuits");
            for (SuitElectricalSystem.Circuit circuit : new SuitElectricalSystem.Circuit[]
                    {SuitElectricalSystem.Circuit.LEFT_WEAPON,
                            SuitElectricalSystem.Circuit.RIGHT_WEAPON}) {
                CompoundTag data = bus.m_128469_(circuit.name());
                data.m_128350_("Heat", Math.min(1F, data.m_128457_("Heat") + 0.008F));
            }
        }
    }

    /**
     * `consumeEnergy` comes last in the chain, so energy is spent only when every other check
     * passes. The cost is the larger of 8000 and 1% of max energy, for example 20000 at a
     * 2,000,000 max. Success sets a 200 quarantine, a 600 cooldown (120 steps of 5), and turns the
     * countermeasure on.
     */
    public static boolean quarantine(ItemStack stack) {
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)
                || state(stack).m_128451_("QuarantineCooldown") > 0
                || !Mark85Data.consumeEnergy(stack,
                Math.max(8_000, Mark85Data.getMaxEnergy(stack) / 100))) return false;
        CompoundTag os = state(stack);
        os.m_128405_("Quarantine", 200);
        os.m_128405_("Stage", IntrusionLogic.Stage.QUARANTINED.ordinal());
        os.m_128405_("QuarantineCooldown", 600);
        os.m_128379_("Countermeasure", true);
        return true;
    }
}
