/*
 * Builds a single status line with a colour for the suit's heads-up display, recalculated at most
 * once every five client ticks. `update` checks conditions in a fixed order, from power failure
 * and intrusion down to flight and combat status, and keeps only the first one that matches. The
 * text and colour are held in static fields that the getters read between updates. The default
 * colour and an empty string are restored on every recalculation, so a condition that clears also
 * clears its message on the next pass.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.IntrusionLogic;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class Mark85Jarvis {
    /**
     * Holds already translated text, not a key; an empty string means nothing is shown.
     */
    private static String currentSuggestion = "";
    private static int suggestionColor = 0xFF37E9FF;
    /**
     * Client tick of the last recalculation; used for throttling and moved back whenever the
     * world, the player or the tick counter changes.
     */
    private static int lastUpdateTick = 0;
    private static Object lastWorld;
    private static Player lastPlayer;

    private Mark85Jarvis() {}

    /**
     * Each `return` after a `say`/`sayKey` call ends the priority chain, so conditions higher up
     * hide any below them.
     */
    public static void update(ItemStack stack, int clientTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A different world or player object, or a tick counter that went backwards (for example
        // after a reconnect), resets the state so old text is not carried over.
        if (lastWorld != minecraft.f_91073_ || lastPlayer != minecraft.f_91074_ || clientTick < lastUpdateTick) {
            lastWorld = minecraft.f_91073_;
            lastPlayer = minecraft.f_91074_;
            // Backdating by five ticks makes the throttle check below pass on this same call, so
            // the display refreshes at once after a reset.
            lastUpdateTick = clientTick - 5;
            currentSuggestion = "";
        }
        // Throttle: with lastUpdateTick 100, ticks 101 to 104 return early and tick 105
        // recalculates.
        if (clientTick - lastUpdateTick < 5) return;
        lastUpdateTick = clientTick;
        currentSuggestion = "";
        suggestionColor = 0xFF37E9FF;
        if (stack.m_41619_()) return;

        if (Mark85Data.arcOffline(stack)) { sayKey("jarvis.ironmanmark85.arc_offline", 0xFFFF3348); return; }
        if (Mark85Data.isMark7(stack) && Mark85Data.remoteControl(stack)) { sayKey("jarvis.ironmanmark85.mark7_remote", 0xFF55FFAA); return; }
        if (Mark85Data.mode(stack) != 0) { sayKey("jarvis.ironmanmark85.sequence", 0xFFFFC843); return; }
        Player focusPlayer = Minecraft.m_91087_().f_91074_;
        // Circuit pressure above 0.35 outranks every other warning below it.
        float pressure = Mark85Data.data(stack).m_128469_("Circuits").m_128457_("Pressure");
        if (pressure > 0.35f) { sayKey("jarvis.ironmanmark85.pressure", 0xFFFF3348); return; }
        if (SuitOperatingSystem.state(stack).m_128441_("AssistPowerMode")) { sayKey("jarvis.ironmanmark85.power_assist", 0xFFFFC843); return; }
        int osStage = SuitOperatingSystem.state(stack).m_128451_("Stage");
        if (osStage == IntrusionLogic.Stage.PROBING.ordinal() || osStage == IntrusionLogic.Stage.BREACHED.ordinal()) {
            // A stage value of 2 selects the breached text in red; the other matched stage gets
            // the probing text in amber.
            sayKey(osStage == 2 ? "os.ironmanmark85.breached" : "os.ironmanmark85.probing", osStage == 2 ? 0xFFFF3348 : 0xFFFFC843);
            return;
        }
        // Reports only the first isolated circuit in enum order; any further isolated circuits
        // wait until it clears.
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            SuitElectricalSystem.Condition condition = SuitElectricalSystem.condition(stack, circuit);
            if (condition == SuitElectricalSystem.Condition.ISOLATED) {
                say("jarvis.ironmanmark85.circuit_isolated", 0xFFFFC843, circuit.part.label().getString());
                return;
            }
        }
        if (SuitElectricalSystem.water(stack) > .2f && focusPlayer != null && !focusPlayer.m_20069_()) { sayKey("jarvis.ironmanmark85.drying", 0xFFFFC843); return; }
        // Shows the home-link notice only while the link expiry is still in the future, and only
        // for 40 of every 200 player ticks (tick 1030 gives 30 and shows it, tick 1050 gives 50
        // and does not), so lower-priority messages show in between.
        if (focusPlayer != null && Mark85Data.data(stack).m_128454_("HomeLinkUntil") > focusPlayer.m_9236_().m_46467_() && (focusPlayer.f_19797_ % 200) < 40) { sayKey("home.ironmanmark85.linked", 0xFF55FFAA); return; }
        if (focusPlayer != null && !Mark85Data.waterResistant(stack) && Mark85Data.isMark7(stack) && focusPlayer.m_20069_()) { sayKey("jarvis.ironmanmark85.mark7_water", 0xFFFF3348); return; }
        if (focusPlayer != null && focusPlayer.m_21223_() < focusPlayer.m_21233_() * 0.35f && Mark85Data.anyPartDeployed(stack)) { sayKey("jarvis.ironmanmark85.health_emergency", 0xFFFF3348); return; }
        // Every check below needs a deployed, closed helmet; otherwise the line stays blank.
        if (Mark85Data.helmetOpen(stack) || !Mark85Data.partDeployed(stack, Mark85Part.HELMET)) { currentSuggestion = ""; return; }

        Mark85Part worst = lowestPart(stack);
        float worstRatio = worst == null ? 1f : Mark85Data.partRatio(stack, worst);
        // Worn-part thresholds: a ratio of 0.10 gives the red critical warning, and 0.30 gives the
        // amber low warning.
        if (worst != null && worstRatio < 0.15f) { say("jarvis.ironmanmark85.critical_part", 0xFFFF3348, partName(worst)); return; }
        if (worst != null && worstRatio < 0.35f) { say("jarvis.ironmanmark85.low_part", 0xFFFFC843, partName(worst)); return; }
        // Infinity suits skip all energy warnings.
        if (!Mark85Data.isInfinity(stack)) {
            if (SuitEmergencyPower.active(stack)) { sayKey("jarvis.ironmanmark85.emergency_power", 0xFFFFC843); return; }
            // Example: 2000 of 10000 energy gives 0.2, which is the low warning and not critical.
            float energyRatio = (float)Mark85Data.energy(stack) / Mark85Data.getMaxEnergy(stack);
            if (energyRatio < 0.10f) { sayKey("jarvis.ironmanmark85.energy_critical", 0xFFFF3348); return; }
            if (energyRatio < 0.25f) { sayKey("jarvis.ironmanmark85.energy_low", 0xFFFFC843); return; }
        }
        // The capacity check skips suits with no nano capacity before the ratio is taken.
        if (Mark85Data.getMaxNano(stack) > 0 && Mark85Data.anyPartDeployed(stack) && (float)Mark85Data.nano(stack) / Mark85Data.getMaxNano(stack) < 0.08f) { sayKey("jarvis.ironmanmark85.nano_critical", 0xFFFF3348); return; }
        // Both arms broken is checked first, so it wins over the single-arm fallback message.
        if (Mark85Data.attackMode(stack) && Mark85Data.isPartBroken(stack, Mark85Part.LEFT_ARM) && Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_ARM)) { sayKey("jarvis.ironmanmark85.arms_offline", 0xFFFF3348); return; }
        if (Mark85Data.attackMode(stack) && (Mark85Data.isPartBroken(stack, Mark85Part.LEFT_ARM) || Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_ARM))) { sayKey("jarvis.ironmanmark85.arm_fallback", 0xFFFFC843); return; }
        LivingEntity target = Mark85ClientEvents.currentLockTarget();
        if (Mark85Data.attackMode(stack) && target != null) { say("jarvis.ironmanmark85.target_locked", 0xFF55FFAA, target.m_5446_().getString()); return; }
        if (Mark85Data.flightMode(stack)) {
            if (Mark85Data.data(stack).m_128471_("FlightCalibrating")) { sayKey("jarvis.ironmanmark85.calibrating", 0xFFFFC843); return; }
            boolean leftFlight = Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG) && !Mark85Data.isPartBroken(stack, Mark85Part.LEFT_LEG);
            boolean rightFlight = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG) && !Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_LEG);
            if (!leftFlight || !rightFlight) { sayKey("jarvis.ironmanmark85.thruster_asymmetric", 0xFFFFC843); return; }
            sayKey("jarvis.ironmanmark85.flight", 0xFF55FFAA);
        } else if (Mark85Data.attackMode(stack)) sayKey("jarvis.ironmanmark85.combat", 0xFFFFC843);
        else if (Mark85Data.shieldMode(stack)) sayKey("jarvis.ironmanmark85.guard", 0xFF55FFAA);
        else if (nearbyThreatCount() >= 3) sayKey("jarvis.ironmanmark85.threat_cluster", 0xFFFFC843);
        else if (Mark85Data.transformed(stack)) sayKey("jarvis.ironmanmark85.nominal", 0xFF37E9FF);
    }

    public static String getSuggestion() { return currentSuggestion; }
    public static int getSuggestionColor() { return suggestionColor; }
    public static boolean hasSuggestion() { return !currentSuggestion.isEmpty(); }
    private static void say(String text, int color) { currentSuggestion = text; suggestionColor = color; }
    /**
     * Translates a key that takes no arguments.
     */
    private static void sayKey(String key, int color) { say(Component.m_237115_(key).getString(), color); }
    /**
     * Translates a key, filling its single placeholder with `arg`.
     */
    private static void say(String key, int color, String arg) { say(Component.m_237110_(key, arg).getString(), color); }

    /**
     * Starts at a ratio of 1, so only parts strictly below 1 can be chosen; returns null when
     * every part is at 1 or more, and on a tie keeps the earliest part in enum order.
     */
    private static Mark85Part lowestPart(ItemStack stack) {
        Mark85Part worst = null;
        float worstRatio = 1f;
        for (Mark85Part part : Mark85Part.values()) {
            float ratio = Mark85Data.partRatio(stack, part);
            if (ratio < worstRatio) { worstRatio = ratio; worst = part; }
        }
        return worst;
    }

    private static String partName(Mark85Part part) {
        return part.label().getString();
    }

    /**
     * Counts entities that are monsters, or mobs whose current target is a player; three or more
     * trigger the threat-cluster message.
     */
    private static int nearbyThreatCount() {
        int result = 0;
        for (LivingEntity entity : Mark85ClientEvents.sensorTargets(8)) {
            if (entity instanceof Monster || (entity instanceof Mob mob && mob.m_5448_() instanceof Player)) result++;
        }
        return result;
    }
}
