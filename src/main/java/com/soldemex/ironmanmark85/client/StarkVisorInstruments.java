/*
 * Draws the suit wearer's heads-up instruments each frame: a left panel with suit name, an
 * integrity dial, a diagnostic figure, circuit wiring, power, nano and operating-system state; a
 * right telemetry panel; two arm weapon stations; a heading tape; and a pitch ladder in flight
 * mode. render is the only entry point that draws the whole set. It reads the stack through
 * Mark85Data and SuitElectricalSystem and keeps smoothed energy, integrity and part readouts in
 * static fields between calls. Each side panel is drawn inside a PerspectiveVisorPlane begin/end
 * pair, and the buffer is flushed before each end.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.SuitDiagnosticModel;
import com.soldemex.ironmanmark85.item.IntrusionLogic;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Renders the Stark visor's peripheral diagnostic, telemetry and flight instruments. */
final class StarkVisorInstruments {

    private static final int CYAN = 0xBA88DBF4;
    private static final int WHITE = 0xDDE1F4FF;
    private static final int RED = 0xEFFF5460;
    /**
     * The last player, level and suit version seen; render compares them by identity or value to
     * decide when the smoothed readouts must jump straight to the real values.
     */
    private static Object viewer;
    private static Object world;
    private static int version = -1;
    /**
     * System.nanoTime of the previous render call, used to turn the frame gap into a blend factor.
     */
    private static long sampleTime;
    private static float displayedEnergy;
    private static float displayedIntegrity;
    /**
     * One smoothed ratio per Mark85Part, indexed by ordinal, so the array length always matches
     * the enum.
     */
    private static final float[] displayedParts = new float[Mark85Part.values().length];

    /**
     * Each call must be matched by a flush and PerspectiveVisorPlane.end, as render does for both
     * side panels.
     */
    private static void beginPeripheral(GuiGraphics g, int sx, int sy, float yaw) {
        PerspectiveVisorPlane.begin(g, sx, sy, yaw);
    }

    /**
     * Runs once per frame and expects a stack that Mark85Data can read. Below 300×200 nothing is
     * drawn and the smoothing state is left untouched. lockOnTelemetryVisible, or an active
     * analysis or lock target, hides the right telemetry panel so it does not overlap that
     * display.
     */
    static void render(GuiGraphics g, Player player, ItemStack stack, int screenW, int screenH, boolean lockOnTelemetryVisible) {
        if (screenW < 300 || screenH < 200) {
            return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Screens narrower than 440 get an 84-pixel module instead of 126, and the circuit output
        // bars are skipped.
        boolean narrow = screenW < 440;
        int modulew = narrow ? 84 : 126;
        int left = 12;
        int cx = narrow ? 48 : 56;
        int cy = 94;
        // The divisor is held at 1 or more so a suit with zero maximum energy reads 0 instead of
        // dividing by zero.
        float energy = Mark85Data.energy(stack) / (float) Math.max(1, Mark85Data.getMaxEnergy(stack));
        float targetIntegrity = Mark85Data.deployedIntegrity(stack);
        long now = System.nanoTime();
        // Reset the smoothed readouts when the wearer, world or suit changes.
        if (viewer != player
                || world != player.m_9236_()
                || version != Mark85Data.getSuitVersion(stack)) {
            // Snapping every displayed value to its target here stops a new suit or wearer from
            // animating up from the old readings.
            viewer = player;
            world = player.m_9236_();
            version = Mark85Data.getSuitVersion(stack);
            displayedEnergy = energy;
            displayedIntegrity = targetIntegrity;
            sampleTime = now;
            for (Mark85Part part : Mark85Part.values()) {
                displayedParts[part.ordinal()] = Mark85Data.partRatio(stack, part);
            }
        }
        // The blend factor follows exponential smoothing at rate 12 per second. The frame gap is
        // clamped to 0–0.1 s, so a long pause or a clock step never overshoots. Example: a 16 ms
        // gap gives 1 − e^(−0.192) ≈ 0.175 of the way to the target; 0.1 s or more gives about
        // 0.70.
        float alpha = (float) (1.0 - Math.exp(
                -Math.min(0.1, Math.max(0.0, (now - sampleTime) / 1_000_000_000.0)) * 12.0));
        displayedEnergy = Mth.m_14179_(alpha, displayedEnergy, energy);
        displayedIntegrity = Mth.m_14179_(alpha, displayedIntegrity, targetIntegrity);
        sampleTime = now;
        for (Mark85Part part : Mark85Part.values()) {
            displayedParts[part.ordinal()] = Mth.m_14179_(alpha,
                    displayedParts[part.ordinal()], Mark85Data.partRatio(stack, part));
        }

        // Both tags are read as ints, so an absent tag gives 0, and a selection of 0 falls back to
        // the "/ AUTO" name.
        int selected = Mark85Data.data(stack).m_128451_("SelectedAssemblyNumber");
        int selectedVersion = Mark85Data.data(stack).m_128451_("SelectedAssemblyVersion");
        // For a Mark 7 with assembly 3 selected and version 0 stored, the name becomes "MARK <suit
        // version>-3".
        String suitName = Mark85Data.isMark7(stack)
                ? selected > 0
                        ? "MARK " + (selectedVersion > 0 ? selectedVersion : version) + "-" + selected
                        : Mark85Data.getSuitName(stack) + " / AUTO"
                : Mark85Data.getSuitName(stack);
        beginPeripheral(g, left, screenH / 2, 7f);
        label(g, suitName, left, 13, modulew, WHITE);
        rule(g, left, 27, modulew, CYAN);
        label(g, Component.m_237115_("hud.ironmanmark85.diagnostics").getString(), left, 34, modulew, CYAN);

        // The dial arc shows the smoothed integrity, but the red warning switches on the real
        // value below 0.35. The warning therefore appears before the arc has shrunk.
        dial(g, cx, cy, narrow ? 26 : 34, displayedIntegrity, targetIntegrity < 0.35f ? RED : CYAN);
        SuitDiagnosticModel.render(g, stack, cx, cy);
        circuits(g, stack, cx, cy);
        if (Mark85Data.isMark86(stack)) {
            float opticalTime = Minecraft.m_91087_().m_91296_();
            float transition = Mark86Optics.phase(stack, player.m_9236_().m_46467_(), opticalTime);
            // The percentage text is shown only strictly between 1% and 99%. At 0.99 or above the
            // label reads on, at 0.01 or below it reads off, and any phase above zero tints it
            // cyan.
            String opticalState = transition > 0.01f && transition < 0.99f
                    ? Component.m_237110_("hud.ironmanmark85.optical_transition",
                            Math.round(transition * 100f)).getString()
                    : Component.m_237115_(transition >= 0.99f
                            ? "hud.ironmanmark85.optical_on" : "hud.ironmanmark85.optical_off").getString();
            label(g, opticalState, left, 131, modulew,
                    transition > 0f ? CYAN : WHITE);
        }
        if (!narrow) {
            int row = 0;
            for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
                // Rows are 13 pixels apart starting at y 60. Each has a 3-pixel status square, a
                // 30-pixel bar (6 segments) and, when rerouted, an amber underline.
                int y = 60 + row++ * 13;
                float output = SuitElectricalSystem.output(stack, circuit);
                int color = output < 0.1f ? RED : output < 0.7f ? 0xEFFFBE61 : CYAN;
                g.m_280509_(98, y, 101, y + 3, color);
                segments(g, 104, y, 30, output, color);
                if (SuitElectricalSystem.rerouted(stack, circuit)) {
                    g.m_280509_(98, y + 5, 132, y + 6, 0xEFFFBE61);
                }
            }
        }

        rule(g, left, 140, modulew, CYAN);
        label(g, Component.m_237115_("hud.ironmanmark85.power").getString(), left, 146, 60, WHITE);
        // The percent figure uses the live energy, while the bar on the next call uses the
        // smoothed value. The number updates at once and the bar catches up.
        label(g, Math.round(energy * 100f) + "%", left + modulew - 30, 146, 30,
                energy < 0.15f ? RED : WHITE);
        segments(g, left, 158, modulew, displayedEnergy, energy < 0.15f ? RED : CYAN);
        // The nano bar is drawn only when the suit has a nano capacity, which also keeps the
        // division away from zero.
        if (Mark85Data.getMaxNano(stack) > 0) {
            int nano = Mark85Data.nano(stack);
            segments(g, left, 164, modulew, nano / (float) Mark85Data.getMaxNano(stack), 0xDDF4BD61);
        }
        if (energy < 0.25f) {
            // Pulses alpha between 0.5 and 1.0 with the sine of ticks plus partial tick. At 0.12
            // radians per tick, one cycle takes about 52 ticks.
            float pulse = 0.75f + 0.25f * Mth.m_14031_((player.f_19797_ + Minecraft.m_91087_()
                    .m_91296_()) * 0.12f);
            // The pulsed alpha goes into the top byte over a fixed RGB. Red is used below 10%
            // energy and amber from 10% up to 25%.
            int alertColor = (Math.round(255f * pulse) << 24)
                    | (energy < 0.1f ? 0x00FF5460 : 0x00FFBE61);
            String key = energy < 0.1f
                    ? "hud.ironmanmark85.battery_critical"
                    : "hud.ironmanmark85.battery_low";
            label(g, Component.m_237115_(key).getString(), left, 174, modulew, alertColor);
        }

        CompoundTag os = SuitOperatingSystem.state(stack);
        // The stored stage is clamped to 0–4 before it indexes IntrusionLogic.Stage.values().
        // Stage 0 shows nothing here, and stage 2 is drawn red.
        int stageOrdinal = Math.max(0, Math.min(4, os.m_128451_("Stage")));
        if (stageOrdinal > 0) {
            var stage = IntrusionLogic.Stage.values()[stageOrdinal];
            String key = "os.ironmanmark85." + stage.name().toLowerCase(Locale.ROOT);
            label(g, Component.m_237115_(key).getString(), left, 186, modulew,
                    stageOrdinal == 2 ? RED : 0xEFFFBE61);
            segments(g, left, 198, modulew, os.m_128457_("Intrusion"), RED);
        } else if (os.m_128451_("Uptime") < 120
                && Mark85Data.data(stack).m_128471_("VisorRecoveryPending")) {
            int progress = Math.round(os.m_128451_("Uptime") * 100f / 120f);
            label(g, Component.m_237110_("os.ironmanmark85.boot", progress).getString(),
                    left, 186, modulew, CYAN);
            segments(g, left, 198, modulew, os.m_128451_("Uptime") / 120f, CYAN);
        }
        // Everything queued for this panel is flushed before the perspective plane is ended, so it
        // is drawn with the tilted transform.
        g.m_280262_();
        PerspectiveVisorPlane.end(g);

        boolean analysisVisible = Mark85ClientEvents.currentAnalysisTarget() != null;
        boolean scanVisible = Mark85ClientEvents.currentLockTarget() != null;
        if (!lockOnTelemetryVisible && !analysisVisible && !scanVisible) {
            beginPeripheral(g, screenW - 12, screenH / 2, -7f);
            int x = screenW - modulew - 12;
            label(g, Component.m_237115_("hud.ironmanmark85.telemetry").getString(), x, 34, modulew, CYAN);
            rule(g, x, 47, modulew, CYAN);
            // Per-tick movement length times 20 gives blocks per second, labelled m/s. The bar
            // below fills completely at 60.
            double speed = player.m_20184_().m_82553_() * 20.0;
            label(g, String.format(Locale.ROOT, "%.1f m/s", speed), x, 56, modulew, WHITE);
            label(g, "Y " + player.m_146904_(), x, 70, modulew, WHITE);
            segments(g, x, 84, modulew, (float) Math.min(1.0, speed / 60.0), CYAN);

            float hottest = 0f;
            float load = 0f;
            int isolated = 0;
            for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
                hottest = Math.max(hottest, SuitElectricalSystem.heat(stack, circuit));
                load += SuitElectricalSystem.current(stack, circuit);
                if (SuitElectricalSystem.condition(stack, circuit)
                        == SuitElectricalSystem.Condition.ISOLATED) {
                    isolated++;
                }
            }
            // The parts list replaces the heat, load and ingress metrics once integrity falls
            // below 97% or any circuit is isolated.
            boolean partDamage = targetIntegrity < 0.97f || isolated > 0;
            if (partDamage) {
                label(g, Component.m_237115_("hud.ironmanmark85.damage.diagnostics").getString(),
                        x, 96, modulew, RED);
                int row = 0;
                // List deployed parts only, as many rows as fit the screen height.
                for (Mark85Part part : Mark85Part.values()) {
                    if (!Mark85Data.partDeployed(stack, part)) {
                        continue;
                    }
                    // The row cap is (screenH − 120) / 14, and always at least 1. Example: a
                    // 240-pixel screen fits 8 rows. Undeployed parts use up no row.
                    if (row >= Math.max(1, (screenH - 120) / 14)) {
                        break;
                    }
                    int y = 110 + row++ * 14;
                    float ratio = Mark85Data.partRatio(stack, part);
                    int color = ratio < 0.3f ? RED : ratio < 0.7f ? 0xEFFFBE61 : CYAN;
                    label(g, part.label().getString(), x, y, modulew - 35, color);
                    label(g, Math.round(ratio * 100f) + "%", x + modulew - 32, y, 32, color);
                    // The percent label shows the live ratio, while the bar uses the smoothed
                    // value kept in displayedParts.
                    segments(g, x, y + 10, modulew, displayedParts[part.ordinal()], color);
                }
            } else {
                metric(g, x, 96, modulew, "heat", hottest, hottest > 0.7f ? RED : CYAN);
                // The summed current of all circuits is divided by 6 to make a bar ratio, which
                // segments clamps to 1.
                metric(g, x, 118, modulew, "load", load / 6f, CYAN);
                float water = SuitElectricalSystem.water(stack);
                metric(g, x, 140, modulew, "ingress", water, water > 0.3f ? RED : CYAN);
            }
            g.m_280262_();
            PerspectiveVisorPlane.end(g);
        }

        // Screens of at least 400×250 get both arm stations at the bottom corners. Smaller screens
        // get only a single centred weapon icon near the top.
        if (screenW >= 400 && screenH >= 250) {
            handStation(g, stack, 12, screenH - 60, 88, false);
            handStation(g, stack, screenW - 100, screenH - 60, 88, true);
        } else {
            Mark85Hud.drawWeaponVariantIcon(g, screenW / 2, 60,
                    Mark85Data.weapon(stack), CYAN);
        }

        if (screenW >= 440) {
            int headingX = screenW / 2;
            for (int i = -4; i <= 4; i++) {
                // Nine ticks 12 pixels apart, centred on screen; even offsets are 3 pixels taller.
                g.m_280509_(headingX + i * 12, 32, headingX + i * 12 + 1, 35 + (i % 2 == 0 ? 3 : 0), CYAN);
            }
            // Yaw is wrapped into 0–360 and rounded, so −90 displays as 270.
            text(g, "" + Math.round(Mth.m_14091_(player.m_146908_(), 360f)), headingX, 41, WHITE);
        }
        // The pitch ladder needs flight mode and a screen of at least 520×280.
        if (Mark85Data.flightMode(stack) && screenW >= 520 && screenH >= 280) {
            flightDirector(g, player, screenW, screenH);
        }
    }

    private static void flightDirector(GuiGraphics g, Player player, int w, int h) {
        int cx = w / 2;
        int cy = h / 2;
        float partial = Minecraft.m_91087_().m_91296_();
        // Pitch is blended between the previous and current tick by the frame's partial tick, so
        // the ladder moves smoothly between ticks.
        float pitch = Mth.m_14179_(partial, player.f_19860_, player.m_146909_());
        // Bank is the wrapped yaw change over the last tick, times 1.5 and clamped to ±15°.
        // Example: turning 6° in a tick rolls the ladder 9°.
        float bank = Mth.m_14036_(Mth.m_14177_(player.m_146908_() - player.f_19859_) * 1.5f, -15f, 15f);
        // The push before the translate and rotate is matched by the pop after the loop, so only
        // the rungs are rolled. The vertical-speed text below stays level.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-bank));
        for (int degree = -80; degree <= 80; degree += 10) {
            // Each degree of pitch moves a rung 1.6 pixels. Rungs more than 65 pixels from centre
            // are skipped, which leaves about ±40° visible. Example: at pitch 20 the zero rung
            // sits 32 pixels above centre.
            int y = Math.round((degree - pitch) * 1.6f);
            if (Math.abs(y) > 65) {
                continue;
            }
            int color = degree == 0 ? 0xCEBCECF8 : 0x687CB9CD;
            int half = degree == 0 ? 30 : 18;
            // Each rung is two horizontal bars starting 38 pixels either side of centre, with a
            // 4-pixel upturned end tick. The horizon rung is longer and brighter.
            g.m_280509_(-38 - half, y, -38, y + 1, color);
            g.m_280509_(38, y, 38 + half, y + 1, color);
            g.m_280509_(-38 - half, y - 3, -37 - half, y + 1, color);
            g.m_280509_(37 + half, y - 3, 38 + half, y + 1, color);
            if (degree % 20 == 0) {
                // Minecraft pitch is negative looking up, so this rung marks -degree above the horizon.
                text(g, Integer.toString(-degree), -76, y - 3, color);
            }
        }
        g.m_280168_().m_85849_();
        // The vertical part of the per-tick velocity is times 20 and signed, so climbing shows a
        // leading plus.
        text(g, String.format(Locale.ROOT, "%+.1f m/s",
                player.m_20184_().f_82480_ * 20.0), cx, cy + 76, CYAN);
    }

    private static void handStation(GuiGraphics g, ItemStack stack, int x, int y, int width,
            boolean attack) {
        // The right-hand station reads the right weapon circuit and the left-hand one the left.
        // The part tied to that circuit must be deployed, or the charge reads 0.
        SuitElectricalSystem.Circuit circuit = attack
                ? SuitElectricalSystem.Circuit.RIGHT_WEAPON : SuitElectricalSystem.Circuit.LEFT_WEAPON;
        boolean online = Mark85Data.partDeployed(stack, circuit.part);
        float charge = online ? SuitElectricalSystem.output(stack, circuit) : 0f;
        // Zero charge, including an undeployed arm, is drawn red no matter the attack mode.
        int color = charge == 0f ? RED : Mark85Data.attackMode(stack) ? 0xFFFFC843 : CYAN;
        rule(g, x, y, width, color);
        // The charge arc starts at −145° and sweeps up to 290° at full charge. Zero charge draws
        // no arc points.
        arc(g, x + 13, y + 17, 13, -145f, 290f * charge, color, 1);
        Mark85Hud.drawWeaponVariantIcon(g, x + 13, y + 17, Mark85Data.weapon(stack), color);
        label(g, Component.m_237115_(attack ? "hud.ironmanmark85.right_arm"
                : "hud.ironmanmark85.left_arm").getString(), x + 29, y + 7, width - 29, WHITE);
        segments(g, x + 29, y + 22, width - 29, charge, color);
        // The bottom bar shows the arm part's condition, forced to empty when the part is not
        // deployed.
        segments(g, x, y + 34, width, online ? Mark85Data.partRatio(stack, circuit.part) : 0f, CYAN);
    }

    private static void metric(GuiGraphics g, int x, int y, int width, String key,
            float value, int color) {
        label(g, Component.m_237115_("hud.ironmanmark85." + key).getString(), x, y, width, color);
        segments(g, x, y + 12, width, value, color);
    }

    /**
     * Draws 3-pixel squares on a 5-pixel pitch, one per 5 pixels of width with at least one. The
     * ratio is clamped to 0–1 before rounding. Example: width 126 gives 25 squares, and a ratio of
     * 0.5 fills 13 because 12.5 rounds up.
     */
    private static void segments(GuiGraphics g, int x, int y, int width, float ratio, int color) {
        int segments = Math.max(1, width / 5);
        int filled = Math.round(Mth.m_14036_(ratio, 0f, 1f) * segments);
        for (int i = 0; i < segments; i++) {
            g.m_280509_(x + i * 5, y, x + i * 5 + 3, y + 3,
                    i < filled ? color : 0x443B6570);
        }
    }

    private static void rule(GuiGraphics g, int x, int y, int width, int color) {
        // The line stops 7 pixels short of the width. The loop then climbs one pixel per step for
        // 7 steps, giving a raised corner, and the last fill adds a 5-pixel drop at the left end.
        g.m_280509_(x, y, x + width - 7, y + 1, color);
        for (int i = 0; i < 7; i++) {
            g.m_280509_(x + width - 7 + i, y - i, x + width - 6 + i, y - i + 1, color);
        }
        g.m_280509_(x, y, x + 1, y + 5, color);
    }

    private static void label(GuiGraphics g, String value, int x, int y, int width, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Text is cut to fit the given width rather than wrapped. A negative width is treated as
        // 0, which draws nothing.
        g.m_280056_(font, font.m_92834_(value, Math.max(0, width)), x, y, color, true);
    }

    /**
     * Lays out seven part boxes around the centre point. The arc reactor is drawn last so it sits
     * on top of the chest box.
     */
    static void silhouette(GuiGraphics g, ItemStack stack, int cx, int cy) {
        body(g, stack, Mark85Part.HELMET, cx - 3, cy - 17, 6, 6);
        body(g, stack, Mark85Part.CHEST, cx - 5, cy - 9, 10, 12);
        body(g, stack, Mark85Part.RIGHT_ARM, cx - 11, cy - 8, 4, 14);
        body(g, stack, Mark85Part.LEFT_ARM, cx + 7, cy - 8, 4, 14);
        body(g, stack, Mark85Part.RIGHT_LEG, cx - 5, cy + 5, 4, 13);
        body(g, stack, Mark85Part.LEFT_LEG, cx + 1, cy + 5, 4, 13);
        body(g, stack, Mark85Part.ARC_REACTOR, cx - 1, cy - 6, 2, 3);
    }

    private static void circuits(GuiGraphics g, ItemStack stack, int cx, int cy) {
        SuitElectricalSystem.Circuit[] circuits = SuitElectricalSystem.Circuit.values();
        // Two feed rails at cx−35 (main) and cx+35 (backup). Each is coloured by its own output,
        // and a rail under 10% output is drawn with a break from −2 to +3 around the centre line.
        float mainPower = SuitElectricalSystem.feedOutput(stack, false);
        float backupPower = SuitElectricalSystem.feedOutput(stack, true);
        for (int side = 0; side < 2; side++) {
            float power = side == 0 ? mainPower : backupPower;
            int x = cx + (side == 0 ? -35 : 35);
            int color = power < 0.1f ? RED : power < 0.6f ? 0xEFFFBE61 : CYAN;
            for (int y = -29; y <= 27; y++) {
                if (power >= 0.1f || y <= -3 || y >= 4) {
                    g.m_280509_(x, cy + y, x + 1, cy + y + 1, color);
                }
            }
            g.m_280509_(x - 2, cy - 32, x + 3, cy - 29, color);
        }
        // One end point per circuit, taken by position in Circuit.values(). The order of these
        // pairs must follow the enum order, and the enum cannot have more entries than this table.
        int[][] ends = {
                {0, -24}, {0, 0}, {18, -4}, {-18, -4}, {8, 22}, {-8, 22}
        };
        for (int i = 0; i < circuits.length; i++) {
            SuitElectricalSystem.Circuit circuit = circuits[i];
            SuitElectricalSystem.Condition condition = SuitElectricalSystem.condition(stack, circuit);
            int color = switch (condition) {
                case ONLINE -> CYAN;
                case DEGRADED -> 0xEFFFBE61;
                case ISOLATED -> RED;
                case OPEN -> 0x77708090;
            };
            int x1 = cx + ends[i][0];
            int y1 = cy + ends[i][1];
            // Each circuit's horizontal feed starts from the main rail while main output is above
            // 10%, otherwise from the backup rail.
            int startX = cx + (mainPower > 0.1f ? -35 : 35);
            int minX = Math.min(x1, startX);
            int maxX = Math.max(x1, startX);
            // With main power down and backup up, each feed is drawn 3 pixels lower and amber to
            // show the reroute. The end marker keeps its condition colour.
            boolean reroute = mainPower < 0.1f && backupPower > 0.1f;
            int previewColor = reroute ? 0xEFFFBE61 : color;
            int packetPeriod = 7;
            var player = Minecraft.m_91087_().f_91074_;
            // A white packet pixel moves along online feeds one step every 2 ticks, with one
            // packet in every 7 pixels. Without a local player it stays at offset 0.
            int packet = (player == null ? 0 : player.f_19797_ / 2) % packetPeriod;
            for (int x = minX; x <= maxX; x++) {
                // An open circuit shows a gap in its feed wire.
                if (condition == SuitElectricalSystem.Condition.OPEN
                        && x > minX + 7 && x < minX + 13) {
                    continue;
                }
                int packetColor = Math.floorMod(x - minX - packet, packetPeriod) == 0
                        && condition == SuitElectricalSystem.Condition.ONLINE ? WHITE : previewColor;
                g.m_280509_(x, y1 + (reroute ? 3 : 0), x + 1, y1 + (reroute ? 4 : 1), packetColor);
            }
            g.m_280509_(x1 - 1, y1 - 1, x1 + 2, y1 + 2, color);
            // A dotted spoke runs from the centre to the end point at tenths 1–9. Open and
            // isolated circuits leave out tenths 4–6, which leaves a visible break.
            for (int step = 1; step < 10; step++) {
                if ((condition == SuitElectricalSystem.Condition.OPEN
                        || condition == SuitElectricalSystem.Condition.ISOLATED)
                        && step >= 4 && step <= 6) {
                    continue;
                }
                int x = cx + ends[i][0] * step / 10;
                int y = cy + ends[i][1] * step / 10;
                g.m_280509_(x, y, x + 1, y + 1, color);
            }
        }
        float water = SuitElectricalSystem.water(stack);
        // Water ingress above 5% draws a red arc from 25° sweeping up to 130° at full ingress.
        if (water > 0.05f) {
            arc(g, cx, cy, 22, 25f, 130f * water, RED, 2);
        }
    }

    private static void body(GuiGraphics g, ItemStack stack, Mark85Part part, int x, int y,
            int width, int height) {
        boolean deployed = Mark85Data.partDeployed(stack, part);
        float ratio = deployed ? Mark85Data.partRatio(stack, part) : 0f;
        // Undeployed parts are grey with an empty fill. Deployed parts turn red below 30%, amber
        // below 65%, and cyan otherwise.
        int color = !deployed ? 0x555B6870 : ratio < 0.3f ? RED : ratio < 0.65f ? 0xEFFFBE61 : CYAN;
        g.m_280509_(x, y, x + width, y + height, color);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xDD091319);
        // The inner fill rises from the bottom in proportion to the ratio. Example: a
        // 14-pixel-tall box has 12 inner rows, so a ratio of 0.5 fills 6.
        int filled = Math.round((height - 2) * ratio);
        if (filled > 0) {
            g.m_280509_(x + 1, y + height - 1 - filled, x + width - 1, y + height - 1, color);
        }
    }

    static void dial(GuiGraphics g, int cx, int cy, int radius, float value, int color) {
        // The dial stacks a 280° background track, a thicker value arc inset 4 pixels, and two
        // fixed inner accent arcs.
        arc(g, cx, cy, radius, -140f, 280f, 0x555B8EAC, 1);
        arc(g, cx, cy, radius - 4, -140f, 280f * Mth.m_14036_(value, 0f, 1f), color, 2);
        arc(g, cx, cy, radius - 10, 35f, 110f, WHITE, 1);
        arc(g, cx, cy, radius - 10, 210f, 110f, CYAN, 1);
        // Draws 29 ticks from −140° to +140° in 10° steps just outside the radius. Every fourth
        // tick is 3 pixels long.
        for (int i = 0; i <= 28; i++) {
            double angle = Math.toRadians(-140 + i * 10);
            int x = cx + (int) (Math.cos(angle) * (radius + 3));
            int y = cy + (int) (Math.sin(angle) * (radius + 3));
            g.m_280509_(x, y, x + 1, y + (i % 4 == 0 ? 3 : 1), color);
        }
    }

    private static void arc(GuiGraphics g, int cx, int cy, int radius, float start, float sweep,
            int color, int thickness) {
        // Plots one square every 3° instead of a continuous line. A sweep of 0 or less draws
        // nothing, and a 290° sweep plots 97 points.
        for (int degree = 0; degree < sweep; degree += 3) {
            double angle = Math.toRadians(start + degree);
            int x = cx + (int) (Math.cos(angle) * radius);
            int y = cy + (int) (Math.sin(angle) * radius);
            g.m_280509_(x, y, x + thickness, y + thickness, color);
        }
    }

    static void text(GuiGraphics g, String value, int cx, int y, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The string is centred on cx by its rendered width, using integer division, and drawn
        // with a shadow.
        g.m_280056_(font, value, cx - font.m_92895_(value) / 2, y, color, true);
    }
}
