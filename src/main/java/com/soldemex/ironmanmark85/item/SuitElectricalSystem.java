/*
 * Simulates the suit's electrical bus inside an item's NBT data. The bus holds six circuits, each
 * tied to a suit part, plus a main and a backup harness, a reserve charge and a shared water
 * level. Each call to tick counts down the aid timers and updates bus water and the reserve.
 * distribute then steps both harnesses and splits their power across the circuits, and each
 * circuit is stepped through CircuitPhysics with the results written back. tickPressure, damage,
 * service and firstAid add wear, repair or stabilisation between ticks, and tickIndependent runs
 * the same loop on a bare tag whose power and integrity come from the caller.
 */
package com.soldemex.ironmanmark85.item;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** NBT-backed electric circuits and component-local water leakage. */
public final class SuitElectricalSystem {
    /**
     * Constant order is load-bearing: ordinals index the six-slot voltage, load and connection
     * arrays, and distribute assumes ordinals 0–1 are the vital circuits and 4–5 the thrusters.
     */
    public enum Circuit { SENSORS(Mark85Part.HELMET), CONTROL(Mark85Part.CHEST), LEFT_WEAPON(Mark85Part.LEFT_ARM), RIGHT_WEAPON(Mark85Part.RIGHT_ARM), LEFT_THRUSTER(Mark85Part.LEFT_LEG), RIGHT_THRUSTER(Mark85Part.RIGHT_LEG); public final Mark85Part part; Circuit(Mark85Part part) { this.part = part; } }
    /**
     * Derived on demand by condition from the stored Breaker, Voltage and Rerouted values; never
     * stored itself.
     */
    public enum Condition { ONLINE, DEGRADED, ISOLATED, OPEN }
    /**
     * Recreates the Circuits compound if the key is absent or holds a non-compound tag (type 10 is
     * the NBT compound id), so every caller gets a writable child of the stack's data.
     */
    private static CompoundTag root(ItemStack stack) { CompoundTag data = Mark85Data.data(stack); if (!data.m_128425_("Circuits", 10)) data.m_128365_("Circuits", new CompoundTag()); return data.m_128469_("Circuits"); }
    /**
     * Lazily creates a circuit entry at full health with Plate set to the part's current ratio, so
     * the first tick finds no plate increase and applies no free repair.
     */
    private static CompoundTag circuit(ItemStack stack, Circuit circuit) { CompoundTag root = root(stack); if (!root.m_128425_(circuit.name(), 10)) { CompoundTag initial = new CompoundTag(); initial.m_128350_("Wire", 1f); initial.m_128350_("Insulation", 1f); initial.m_128350_("Contact", 1f); initial.m_128350_("Voltage", 1f); initial.m_128350_("Plate", Mark85Data.partRatio(stack, circuit.part)); root.m_128365_(circuit.name(), initial); } return root.m_128469_(circuit.name()); }
    /**
     * Bus-wide water level, shared by all circuits; it defaults to 0 when never written.
     */
    public static float water(ItemStack stack) { return root(stack).m_128457_("Water"); }
    /** Water depth builds pressure exposure, which pushes water into the deployed circuits. */
    public static void tickPressure(ItemStack stack, LivingEntity wearer) {
        // Runs only on the server and only every 20th tick of the wearer, so all rates below are
        // per second, not per tick.
        if (wearer.m_9236_().f_46443_ || wearer.f_19797_ % 20 != 0) return;
        CompoundTag bus = root(stack);
        // Pressure bleeds off by 0.08 per second when the wearer is not under water, the suit is
        // water resistant or nothing is deployed.
        if (!wearer.m_5842_() || Mark85Data.waterResistant(stack) || !Mark85Data.anyPartDeployed(stack)) { bus.m_128350_("Pressure", Math.max(0f, bus.m_128457_("Pressure") - .08f)); return; }
        // Depth counts water blocks from the wearer's position upward.
        int depth = 0; BlockPos.MutableBlockPos probe = wearer.m_20183_().m_122032_();
        // The scan stops at 96 blocks, at the world's build height, at an unloaded position or at
        // the first non-water block.
        while (depth < 96 && probe.m_123342_() < wearer.m_9236_().m_151558_() && wearer.m_9236_().m_46805_(probe) && wearer.m_9236_().m_6425_(probe).m_205070_(FluidTags.f_13131_)) { depth++; probe.m_122173_(Direction.UP); }
        // The first 12 blocks add no stress; for example, depth 36 gives (36-12)/48 = 0.5, and
        // stress caps at 1.5 from depth 84.
        float stress = Mth.m_14036_((depth - 12) / 48f, 0f, 1.5f);
        // Exposure accumulates 3% of stress per second and decays by 0.03 when stress is zero. For
        // example, stored pressure 0.2 with stress 0.5 becomes 0.215.
        float exposure = Mth.m_14036_(bus.m_128457_("Pressure") + stress * .03f - (stress == 0f ? .03f : 0f), 0f, 1f); bus.m_128350_("Pressure", exposure);
        // Shallow water (no stress) stops here, after pressure has decayed. With stress 0.5 and
        // exposure 0.215, water rises by 0.5*(0.006+0.005375) ≈ 0.0057.
        if (stress <= 0f) return; bus.m_128350_("Water", Mth.m_14036_(bus.m_128457_("Water") + stress * (.006f + exposure * .025f), 0f, 1f));
        // Only deployed parts wear. Insulation loses the full amount, contact half and wire 35%,
        // and Moisture is raised to at least exposure*stress*0.5 but never lowered here.
        for (Circuit local : Circuit.values()) if (Mark85Data.partDeployed(stack, local.part)) { CompoundTag data = circuit(stack, local); float loss = stress * exposure * .006f; data.m_128350_("Insulation", Math.max(0f, readUnit(data, "Insulation") - loss)); data.m_128350_("Contact", Math.max(0f, readUnit(data, "Contact") - loss * .5f)); data.m_128350_("Wire", Math.max(0f, readUnit(data, "Wire") - loss * .35f)); data.m_128350_("Moisture", Math.max(data.m_128457_("Moisture"), exposure * stress * .5f)); }
    }
    /**
     * These accessors return values written by the last tick; calling them also creates a missing
     * circuit entry.
     */
    public static float heat(ItemStack stack, Circuit circuit) { return circuit(stack, circuit).m_128457_("Heat"); }
    public static float current(ItemStack stack, Circuit circuit) { return circuit(stack, circuit).m_128457_("Current"); }
    public static boolean rerouted(ItemStack stack, Circuit circuit) { return circuit(stack, circuit).m_128471_("Rerouted"); }
    public static boolean shorted(ItemStack stack, Circuit circuit) { return circuit(stack, circuit).m_128471_("Shorted"); }
    /** An impact damages the circuits of the hit part; chest hits also wear both harnesses. */
    public static void damage(ItemStack stack, Mark85Part impact, float amount) {
        // Only the circuits of the hit part change. Loss comes from CircuitImpact using the part's
        // ratio, is halved when the suit version is 43, and hits insulation 1.4 times as hard and
        // contacts half as hard as wire. Chest impacts also wear the main harness at 40% and the
        // backup at 16% of the loss.
        for (Circuit circuit : Circuit.values()) if (circuit.part == impact) { CompoundTag data = circuit(stack, circuit); float loss = CircuitImpact.loss(amount, Mark85Data.partRatio(stack, impact), circuit == Circuit.SENSORS) * (Mark85Data.getSuitVersion(stack) == 43 ? .5f : 1f); data.m_128350_("Wire", Mth.m_14036_(data.m_128457_("Wire") - loss, 0f, 1f)); data.m_128350_("Insulation", Mth.m_14036_(readUnit(data, "Insulation") - loss * 1.4f, 0f, 1f)); data.m_128350_("Contact", Mth.m_14036_(readUnit(data, "Contact") - loss * .5f, 0f, 1f)); if (impact == Mark85Part.CHEST) for (String feed : new String[]{"MainHarness", "BackupHarness"}) { CompoundTag harness = harness(root(stack), feed); float shielding = feed.equals("MainHarness") ? .4f : .16f; harness.m_128350_("Wire", Math.max(0f, harness.m_128457_("Wire") - loss * shielding)); harness.m_128350_("Insulation", Math.max(0f, harness.m_128457_("Insulation") - loss * shielding)); } }
    }
    /** Tick local water intrusion and repair circuits that have physical component parts. */
    public static void tick(ItemStack stack, boolean submerged) {
        // Both bus water and circuit repair depend on whether any part is deployed.
        boolean deployed = Mark85Data.anyPartDeployed(stack);
        // Aid and cooldown count down by 5 per call, so the 400 aid ticks set by firstAid last 80
        // calls and the 1200-tick cooldown lasts 240.
        CompoundTag aidRoot = root(stack); int aid = Math.max(0, aidRoot.m_128451_("AidTicks") - 5);
        aidRoot.m_128405_("AidTicks", aid); aidRoot.m_128405_("AidCooldown", Math.max(0, aidRoot.m_128451_("AidCooldown") - 5));
        /* An open helmet lets water in fastest; otherwise leakage grows with lost integrity. */
        float leak = Mark85Data.helmetOpen(stack) ? .045f : .01f + (1f - Mark85Data.deployedIntegrity(stack)) * .035f;
        // Active aid cuts leakage to 18%; for example, a closed helmet at integrity 0.6 leaks
        // 0.024, reduced to about 0.0043.
        if (aid > 0) leak *= .18f;
        // A water-resistant suit forces bus water to 0; otherwise water rises only while submerged
        // with something deployed, and dries by 0.003 per call.
        float water = Mark85Data.waterResistant(stack) ? 0f : Mth.m_14036_(water(stack) + (submerged && deployed ? leak : -.003f), 0f, 1f); root(stack).m_128350_("Water", water);
        // A missing Reserve counts as full. Main power needs the arc reactor to be online and
        // energy above zero.
        CompoundTag root = root(stack); float reserve = root.m_128441_("Reserve") ? root.m_128457_("Reserve") : 1f; boolean main = !Mark85Data.arcOffline(stack) && Mark85Data.energy(stack) > 0;
        // Reserve charges 0.003 per call on main power and drains 0.008 without it.
        reserve = Mth.m_14036_(reserve + (main ? .003f : -.008f), 0f, 1f); root.m_128350_("Reserve", reserve);
        // Main supply is the arc reactor ratio times 1.4, clamped to 0.25..1, so ratio 0.5 gives
        // 0.7 and ratio 0.1 still gives 0.25. The suit version is copied into the bus tag because
        // distribute and tickIndependent only see the tag.
        float mainSupply = main ? Mth.m_14036_(Mark85Data.partRatio(stack, Mark85Part.ARC_REACTOR) * 1.4f, .25f, 1f) : 0f; SuitPowerMode priorityMode = SuitOperatingSystem.powerMode(stack); root.m_128405_("BusSuitVersion", Mark85Data.getSuitVersion(stack));
        PowerDistribution.Result distribution = distribute(root, mainSupply, reserve, Mark85Data.flightMode(stack), Mark85Data.attackMode(stack), priorityMode, p -> Mark85Data.partDeployed(stack, p), Mark85Data.partRatio(stack, Mark85Part.CHEST));
        // Repair is any rise in plate ratio since the last call, and wire gains twice that. Wire
        // stays capped at 0.2+0.8*plate, so plate 0.5 limits wire to 0.6 even after repair.
        for (Circuit circuit : Circuit.values()) { CompoundTag data = circuit(stack, circuit); float plate = Mark85Data.partRatio(stack, circuit.part); float repaired = Math.max(0f, plate - data.m_128457_("Plate")); float wire = Math.min(.2f + plate * .8f, Mth.m_14036_(data.m_128457_("Wire") + repaired * 2f, 0f, 1f)); data.m_128350_("Plate", plate);
            // A sealed suit with a closed helmet starts each circuit dry, whatever moisture was
            // stored.
            float localWater = data.m_128457_("Moisture"); if (Mark85Data.waterResistant(stack) && !Mark85Data.helmetOpen(stack)) localWater = 0f;
            // Sensors under an open, submerged helmet aim for full wetness, and the rest follow
            // bus water. Wetting moves 6% of the gap per call and drying only 0.8%, so 0.2 toward
            // 1 gives 0.248.
            float wetTarget = circuit == Circuit.SENSORS && Mark85Data.helmetOpen(stack) && submerged ? 1f : water; localWater = Mth.m_14179_(wetTarget > localWater ? .06f : .008f, localWater, wetTarget);
            // Repair restores insulation at twice the plate gain and contacts at the plate gain,
            // while moisture slowly erodes both.
            float insulation = Mth.m_14036_(readUnit(data, "Insulation") + repaired * 2f - localWater * .0008f, 0f, 1f); float contact = Mth.m_14036_(readUnit(data, "Contact") + repaired - localWater * .0003f, 0f, 1f);
            boolean vital = circuit == Circuit.CONTROL || circuit == Circuit.SENSORS; boolean thruster = circuit == Circuit.LEFT_THRUSTER || circuit == Circuit.RIGHT_THRUSTER;
            // Vital circuits always draw 0.30. Thrusters draw 1.20 only in flight and weapons draw
            // 0.90 only in attack mode; otherwise both idle at 0.05.
            float demand = vital ? .30f : thruster ? (Mark85Data.flightMode(stack) ? 1.20f : .05f) : (Mark85Data.attackMode(stack) ? .90f : .05f);
            // The power mode scales only thruster and weapon demand, matching the loads distribute
            // allocated for.
            SuitPowerMode priority = SuitOperatingSystem.powerMode(stack); demand *= thruster ? priority.thrust : (vital ? 1f : priority.weapon);
            // Supply comes from the distribution computed above, indexed by the circuit's ordinal.
            float supply = distribution.voltage()[circuit.ordinal()];
            // Flight raises cooling from 0.65 to 1.2, and suit version 43 multiplies it by 1.3.
            float cooling = (Mark85Data.flightMode(stack) ? 1.2f : .65f) * (Mark85Data.getSuitVersion(stack) == 43 ? 1.3f : 1f);
            // Backup support needs main power and a reserve above 0.15; the part's deployment is
            // passed as the connection state.
            CircuitPhysics.Result result = assistedStep(new CircuitPhysics.State(wire, insulation, contact, data.m_128457_("Heat"), localWater, data.m_128451_("Breaker")), supply, demand, cooling, Mark85Data.partDeployed(stack, circuit.part), main && reserve > .15f, aid > 0);
            writeResult(data, result);
            // During aid the pre-step wire, insulation, contact and moisture are written back over
            // the step's wear. A short costs energy equal to the current times 100, so current 0.9
            // costs 90.
            if (aid > 0) restorePhysicalState(data, wire, insulation, contact, localWater); if (result.shorted()) Mark85Data.consumeEnergy(stack, Math.round(result.current() * 100f));
        }
    }
    /** Ticks circuits kept in a bare tag with externally supplied power and integrity; returns the energy cost of shorts. */
    public static int tickIndependent(CompoundTag root, boolean powered, boolean flying, boolean firing, boolean submerged, ToDoubleFunction<Mark85Part> integrity) {
        // Uses the same countdown of 5 per call as tick, on the tag's own timers.
        int aid = Math.max(0, root.m_128451_("AidTicks") - 5); root.m_128405_("AidTicks", aid); root.m_128405_("AidCooldown", Math.max(0, root.m_128451_("AidCooldown") - 5));
        // A stored suit version of 43 keeps water at 0. Otherwise submersion adds 0.025 per call,
        // or 0.004 during aid, and dry calls remove 0.003.
        boolean sealed = root.m_128451_("BusSuitVersion") == 43; float water = sealed ? 0f : Mth.m_14036_(root.m_128457_("Water") + (submerged ? (aid > 0 ? .004f : .025f) : -.003f), 0f, 1f); root.m_128350_("Water", water); int faultCost = 0;
        SuitPowerMode priorityMode = SuitPowerMode.byId(root.m_128451_("PowerMode"));
        // Power is all-or-nothing with no reserve; a part counts as deployed when its integrity is
        // above 0, and chest integrity drives harness repair.
        PowerDistribution.Result distribution = distribute(root, powered ? 1f : 0f, 0f, flying, firing, priorityMode, p -> integrity.applyAsDouble(p) > 0.0, (float) integrity.applyAsDouble(Mark85Part.CHEST));
        // A missing circuit compound reads back empty, so readUnit treats it as intact. Unlike
        // tick, plate gains do not repair wire here; wire is only capped by plate, and moisture
        // wears insulation and contacts.
        for (Circuit circuit : Circuit.values()) { CompoundTag data = root.m_128469_(circuit.name()); float plate = Mth.m_14036_((float) integrity.applyAsDouble(circuit.part), 0f, 1f); float moisture = sealed ? 0f : Mth.m_14179_(water > data.m_128457_("Moisture") ? .06f : .008f, data.m_128457_("Moisture"), water); boolean thruster = circuit == Circuit.LEFT_THRUSTER || circuit == Circuit.RIGHT_THRUSTER; boolean vital = circuit == Circuit.SENSORS || circuit == Circuit.CONTROL; float demand = vital ? .30f : (thruster ? (flying ? 1.20f : .05f) : (firing ? .90f : .05f)); float wire = Math.min(readUnit(data, "Wire"), .2f + plate * .8f); float insulation = Math.max(0f, readUnit(data, "Insulation") - moisture * .0008f); float contact = Math.max(0f, readUnit(data, "Contact") - moisture * .0003f);
            SuitPowerMode priority = SuitPowerMode.byId(root.m_128451_("PowerMode")); demand *= thruster ? priority.thrust : (vital ? 1f : priority.weapon);
            // The circuit compound is written back into the root, so one that did not exist before
            // is now stored. Short costs are summed for the caller instead of being charged to an
            // item.
            CircuitPhysics.Result result = assistedStep(new CircuitPhysics.State(wire, insulation, contact, data.m_128457_("Heat"), moisture, data.m_128451_("Breaker")), distribution.voltage()[circuit.ordinal()], demand, (flying ? 1.2f : .65f) * (root.m_128451_("BusSuitVersion") == 43 ? 1.3f : 1f), plate > 0f, powered, aid > 0); writeResult(data, result); if (aid > 0) restorePhysicalState(data, wire, insulation, contact, moisture); root.m_128365_(circuit.name(), data); if (result.shorted()) faultCost += Math.round(result.current() * 100f); }
        // The caller is responsible for charging this energy.
        return faultCost;
    }
    /**
     * Same full-health start as a circuit entry, but with no Plate key, since harness repair is
     * tracked by HarnessPlate on the bus.
     */
    private static CompoundTag harness(CompoundTag root, String name) { if (!root.m_128425_(name, 10)) { CompoundTag initial = new CompoundTag(); initial.m_128350_("Wire", 1f); initial.m_128350_("Insulation", 1f); initial.m_128350_("Contact", 1f); initial.m_128350_("Voltage", 1f); root.m_128365_(name, initial); } return root.m_128469_(name); }
    /** Steps the main and backup harnesses, then allocates their output and the reserve across the circuits. */
    private static PowerDistribution.Result distribute(CompoundTag root, float supply, float reserve, boolean flying, boolean firing, SuitPowerMode priority, Predicate<Mark85Part> deployed, float plate) {
        // Repair is zero when HarnessPlate is missing, so a new bus does not count its starting
        // chest ratio as a repair.
        float repaired = root.m_128441_("HarnessPlate") ? Math.max(0f, plate - root.m_128457_("HarnessPlate")) : 0f; root.m_128350_("HarnessPlate", plate);
        // Six slots, one per circuit ordinal.
        float[] loads = new float[6]; boolean[] connected = new boolean[6];
        // A circuit is connected only when its part is deployed, its breaker is clear and it was
        // not shorted on the previous step.
        for (Circuit circuit : Circuit.values()) { int i = circuit.ordinal(); CompoundTag data = root.m_128469_(circuit.name()); boolean vital = i < 2; boolean thruster = i >= 4; loads[i] = vital ? .30f : (thruster ? (flying ? 1.2f : .05f) * priority.thrust : (firing ? .9f : .05f) * priority.weapon); connected[i] = deployed.test(circuit.part) && data.m_128451_("Breaker") <= 0 && !data.m_128471_("Shorted"); }
        float[] path = new float[2];
        // Each harness gains the repair amount, gets half (main) or 15% (backup) of bus water as
        // moisture, and uses half its last allocated current as load. It is live if any circuit is
        // connected. During aid its pre-step state is restored after the result is written.
        for (int i = 0; i < 2; i++) { CompoundTag feed = harness(root, i == 0 ? "MainHarness" : "BackupHarness"); for (String key : new String[]{"Wire", "Insulation", "Contact"}) feed.m_128350_(key, Math.min(1f, readUnit(feed, key) + repaired)); float moisture = root.m_128457_("Water") * (i == 0 ? .5f : .15f); float cooling = root.m_128451_("BusSuitVersion") == 43 ? 1.55f : 1.2f; CircuitPhysics.State physical = new CircuitPhysics.State(readUnit(feed, "Wire"), readUnit(feed, "Insulation"), readUnit(feed, "Contact"), feed.m_128457_("Heat"), moisture, feed.m_128451_("Breaker")); CircuitPhysics.Result result = assistedStep(physical, supply, feed.m_128457_("Current") / 2f, cooling, IntStream.range(0, 6).anyMatch(p -> connected[p]), false, root.m_128451_("AidTicks") > 0); writeResult(feed, result); if (root.m_128451_("AidTicks") > 0) restorePhysicalState(feed, physical.wire(), physical.insulation(), physical.contact(), moisture); path[i] = result.voltage(); }
        // Allocation favours weapons only in WEAPONS mode. The stored per-harness currents become
        // the loads of the next call.
        PowerDistribution.Result result = PowerDistribution.allocate(supply, path[0], path[1], reserve, loads, connected, priority == SuitPowerMode.WEAPONS); harness(root, "MainHarness").m_128350_("Current", result.mainCurrent()); harness(root, "BackupHarness").m_128350_("Current", result.backupCurrent());
        // SecondaryFeed is set for a circuit that still gets voltage while the main path is below
        // 0.15 and the backup path is live.
        for (Circuit circuit : Circuit.values()) root.m_128469_(circuit.name()).m_128379_("SecondaryFeed", result.voltage()[circuit.ordinal()] > 0f && path[0] < .15f && path[1] > 0f); return result;
    }
    /**
     * Returns the voltage the harness produced on its last step.
     */
    public static float feedOutput(ItemStack stack, boolean backup) { return harness(root(stack), backup ? "BackupHarness" : "MainHarness").m_128457_("Voltage"); }
    /**
     * Aid alters the state CircuitPhysics sees, and it also counts as backup support for the step.
     */
    public static CircuitPhysics.Result assistedStep(CircuitPhysics.State physical, float supply, float load, float cooling, boolean deployed, boolean backup, boolean aid) { CircuitPhysics.State effective = CircuitPhysics.assisted(physical, aid); return CircuitPhysics.step(effective, supply, load, cooling, deployed, backup || aid); }
    /**
     * Marks the circuit Rerouted, which makes condition report it as DEGRADED at best.
     */
    private static void restorePhysicalState(CompoundTag data, float wire, float insulation, float contact, float moisture) { data.m_128350_("Wire", wire); data.m_128350_("Insulation", insulation); data.m_128350_("Contact", contact); data.m_128350_("Moisture", moisture); data.m_128379_("Rerouted", true); }
    /** Starts the first-aid stabilizer when a part is deployed, the cooldown is over and the energy is paid. */
    public static boolean firstAid(ItemStack stack) { CompoundTag root = root(stack); if (!Mark85Data.anyPartDeployed(stack) || root.m_128451_("AidCooldown") > 0 || !Mark85Data.consumeEnergy(stack, 10000)) return false; root.m_128405_("AidTicks", 400); root.m_128405_("AidCooldown", 1200); return true; }
    /**
     * Persists the full step result so later ticks and readers continue from it.
     */
    private static void writeResult(CompoundTag data, CircuitPhysics.Result result) { data.m_128350_("Wire", result.state().wire()); data.m_128350_("Insulation", result.state().insulation()); data.m_128350_("Contact", result.state().contact()); data.m_128350_("Moisture", result.state().moisture()); data.m_128350_("Heat", result.state().heat()); data.m_128405_("Breaker", result.state().breaker()); data.m_128350_("Voltage", result.voltage()); data.m_128350_("Current", result.current()); data.m_128379_("Shorted", result.shorted()); data.m_128379_("Rerouted", result.rerouted()); }
    /**
     * Checks run in order: a stowed part is OPEN, a tripped breaker is ISOLATED, voltage at or
     * below 0.01 is OPEN, and voltage 0.5 or any rerouting is DEGRADED. Only voltage 0.7 or above
     * without rerouting is ONLINE.
     */
    public static Condition condition(ItemStack stack, Circuit circuit) { CompoundTag data = circuit(stack, circuit); if (!Mark85Data.partDeployed(stack, circuit.part)) return Condition.OPEN; if (data.m_128451_("Breaker") > 0) return Condition.ISOLATED; if (data.m_128457_("Voltage") <= .01f) return Condition.OPEN; return data.m_128457_("Voltage") < .7f || data.m_128471_("Rerouted") ? Condition.DEGRADED : Condition.ONLINE; }
    /**
     * OPEN and ISOLATED circuits deliver nothing even if a stale voltage is stored.
     */
    public static float output(ItemStack stack, Circuit circuit) { return switch (condition(stack, circuit)) { case OPEN, ISOLATED -> 0f; case DEGRADED, ONLINE -> circuit(stack, circuit).m_128457_("Voltage"); }; }
    /**
     * A DEGRADED weapon circuit still counts as online, since any positive output passes.
     */
    public static boolean weaponOnline(ItemStack stack, boolean right) { return output(stack, right ? Circuit.RIGHT_WEAPON : Circuit.LEFT_WEAPON) > 0f; }
    /**
     * Each call removes 0.04 of bus water, restores 0.04 of wire, insulation and contact up to 1
     * on both harnesses and all circuits, and cools them by 0.08. Circuits also lose 0.06 of
     * moisture.
     */
    public static void service(ItemStack stack) { root(stack).m_128350_("Water", Math.max(0f, water(stack) - .04f)); for (String name : new String[]{"MainHarness", "BackupHarness"}) { CompoundTag feed = harness(root(stack), name); for (String key : new String[]{"Wire", "Insulation", "Contact"}) feed.m_128350_(key, Math.min(1f, readUnit(feed, key) + .04f)); feed.m_128350_("Heat", Math.max(0f, feed.m_128457_("Heat") - .08f)); } for (Circuit circuit : Circuit.values()) { CompoundTag data = circuit(stack, circuit); for (String key : new String[]{"Wire", "Insulation", "Contact"}) data.m_128350_(key, Math.min(1f, readUnit(data, key) + .04f)); data.m_128350_("Moisture", Math.max(0f, data.m_128457_("Moisture") - .06f)); data.m_128350_("Heat", Math.max(0f, data.m_128457_("Heat") - .08f)); } }
    /**
     * A missing key counts as fully intact (1), whereas a plain float read would return 0.
     */
    private SuitElectricalSystem() {} private static float readUnit(CompoundTag data, String key) { return data.m_128441_(key) ? data.m_128457_(key) : 1f; }
}
