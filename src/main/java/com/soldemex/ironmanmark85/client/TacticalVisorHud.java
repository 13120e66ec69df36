/*
 * Draws the suit's tactical visor overlay: a left power and resource panel, a right diagnostic and
 * telemetry panel, arm weapon readouts, a flight pitch ladder and a threat bearing strip. render
 * calls sample, which copies suit readings into static fields at most once per player tick through
 * read and feeds energy and load into a shared VisorInstrumentMotion. It then calls the drawing
 * helpers, which read those fields rather than re-querying the stack. preview calls read directly
 * and leaves the sampling cache and motion state untouched. Because the readings are static, every
 * helper shows whatever the last read call stored.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.SuitDiagnosticModel;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class TacticalVisorHud {
    /**
     * Colors are packed ARGB ints whose high byte is opacity; HolographicInk.alpha further scales
     * them per element.
     */
    static final int CYAN = 0xDC78DCEB;
    static final int WHITE = 0xE8E6F6FC;
    static final int DIM = 0xB58EBFCC;
    static final int AMBER = 0xEEF7BD66;
    static final int RED = 0xF5FF2849;

    /**
     * Motion state persists across frames; sample resets it whenever the viewer, world, suit
     * version or assembly changes.
     */
    private static final VisorInstrumentMotion motion = new VisorInstrumentMotion();
    /**
     * Identity of the last sampled context; sample compares each against the current frame to
     * detect a reset.
     */
    private static Object viewer;
    private static Object world;
    private static UUID assembly;
    private static int version = -1;
    private static int sampleTick;
    private static long frameTime;
    private static float energy;
    private static float armor;
    private static float nano;
    private static float heat;
    private static float load;
    private static float water;
    private static float main;
    private static float backup;
    private static final float[] volts = new float[6];
    private static Object contactWorld;
    private static int contactTick = -100;
    private static List<LivingEntity> threatContacts = List.of();

    private static void sample(Player player, ItemStack stack) {
        CompoundTag data = Mark85Data.data(stack);
        UUID id = data.m_128403_("AssemblyId") ? data.m_128342_("AssemblyId") : null;
        // A tick counter lower than the last sample also counts as a reset, so elapsed can never
        // go negative.
        boolean reset = viewer != player || world != player.m_9236_()
                || version != Mark85Data.getSuitVersion(stack) || !Objects.equals(assembly, id)
                || player.f_19797_ < sampleTick;
        // Several frames share one tick, so the readings and motion history advance at most once
        // per tick.
        if (!reset && sampleTick == player.f_19797_) {
            return;
        }
        // Elapsed ticks feed the motion sample; for example, last sampled at tick 100 and now at
        // 103 gives 3, while a reset always gives 1.
        int elapsed = reset ? 1 : Math.max(1, player.f_19797_ - sampleTick);
        viewer = player; world = player.m_9236_(); version = Mark85Data.getSuitVersion(stack);
        assembly = id; sampleTick = player.f_19797_;
        read(stack);
        // Resetting before sampling seeds the motion history with the current energy instead of
        // stale values.
        if (reset) motion.reset(energy);
        motion.sample(energy, load, elapsed);
    }

    private static void read(ItemStack stack) {
        // Energy and nano become fractions of their maxima; a maximum of zero divides by 1 instead
        // of 0.
        energy = (float) Mark85Data.energy(stack) / Math.max(1, Mark85Data.getMaxEnergy(stack));
        armor = Mark85Data.deployedIntegrity(stack);
        nano = (float) Mark85Data.nano(stack) / Math.max(1, Mark85Data.getMaxNano(stack));
        // Heat and load are recomputed from zero every read: heat keeps the hottest circuit, and
        // load sums each circuit current divided by 6, so currents of 0.6 on three circuits give
        // 0.3.
        load = 0F; heat = 0F; water = SuitElectricalSystem.water(stack);
        main = SuitElectricalSystem.feedOutput(stack, false);
        backup = SuitElectricalSystem.feedOutput(stack, true);
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            // Undeployed parts report zero output, which the diagnostic and arm readouts show as
            // dead circuits.
            volts[circuit.ordinal()] = Mark85Data.partDeployed(stack, circuit.part)
                    ? SuitElectricalSystem.output(stack, circuit) : 0F;
            heat = Math.max(heat, SuitElectricalSystem.heat(stack, circuit));
            load += SuitElectricalSystem.current(stack, circuit) / 6F;
        }
    }

    static void render(GuiGraphics g, Player player, ItemStack stack, int w, int h,
            boolean reserveRight) {
        // Small screens draw nothing and skip sampling entirely, so motion only advances while the
        // HUD is visible.
        if (w < 260 || h < 160) return;
        sample(player, stack);
        long now = System.nanoTime();
        // The frame delta is zero on the first frame and capped at 0.10 s; for example, a 250 ms
        // stall counts as 0.10.
        float dt = frameTime == 0L ? 0F : Math.min(0.10F, (now - frameTime) / 1_000_000_000F);
        frameTime = now;
        // Motion receives the clamped frame time and two per-tick angle differences from the
        // player.
        motion.update(dt, Mth.m_14177_(player.m_146908_() - player.f_19859_),
                player.m_146909_() - player.f_19860_);
        // Tick count plus the partial tick gives a smooth animation clock for pulses and
        // rotations.
        float t = player.f_19797_ + Minecraft.m_91087_().m_91296_();
        instruments(g, stack, HolographicVisorLayout.of(w, h), t, reserveRight);
        flight(g, player, stack, w, h);
        VisorTargetOverlay.render(g, player, w, h);
        if (!SuitCameraView.active()) contactBearing(g, player, w, h, t);
    }

    /**
     * Draws a compass strip above the crosshair with a tick per hostile contact; it needs at least
     * 440x250.
     */
    private static void contactBearing(GuiGraphics g, Player p, int w, int h, float t) {
        if (w < 440 || h < 250) return;
        // The contact query reruns when the world changes, the tick goes backwards, or ten ticks
        // pass. A query at tick 200 is reused through tick 209 and repeated at 210.
        if (contactWorld != p.m_9236_() || p.f_19797_ < contactTick
                || p.f_19797_ - contactTick >= 10) {
            contactWorld = p.m_9236_(); contactTick = p.f_19797_;
            // The box is inflated by 100 and then trimmed to a sphere by the 10,000
            // squared-distance test. Only living Enemy entities that are not p itself and for
            // which entity.m_7307_(p) is false are kept.
            threatContacts = p.m_9236_().m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(100D),
                    entity -> entity != p && entity.m_6084_()
                            && entity.m_20280_(p) <= 10_000D && entity instanceof Enemy && !entity.m_7307_(p));
        }
        int mid = w / 2;
        HolographicInk.line(g, mid - 58, 34F, mid + 58, 34F, 0.6F, 0x665A9FAE);
        double yaw = Math.toRadians(p.m_146908_());
        for (LivingEntity e : threatContacts) {
            // Contacts can die within the refresh interval.
            if (!e.m_6084_()) continue; // contacts can die within the refresh interval
            double dx = e.m_20185_() - p.m_20185_(); double dz = e.m_20189_() - p.m_20189_();
            // The bearing is relative to the player's view, then folded into −π..π through atan2
            // of its sine and cosine.
            double bearing = Math.atan2(-dx, dz) - yaw;
            bearing = Math.atan2(Math.sin(bearing), Math.cos(bearing));
            // ±π maps to ±55 px around screen center, so a contact at bearing π/2 sits 27.5 px
            // right of center.
            float x = mid + (float) (bearing / Math.PI * 55D);
            float pulse = 0.7F + 0.3F * Mth.m_14031_(t * 0.1F);
            // Opacity pulses and falls linearly with e.m_20270_(p) divided by 160; a value of 80
            // halves it.
            int color = HolographicInk.alpha(RED, pulse * (1F - e.m_20270_(p) / 160F));
            HolographicInk.line(g, x, 30F, x, 35F, 1.0F, color);
        }
        HolographicInk.text(g, Component.m_237110_(
                "hud.ironmanmark85.threats", threatContacts.size()).getString(),
                mid - 58, 21F, 116, threatContacts.isEmpty() ? DIM : RED);
    }

    /**
     * Draws the left and right instruments for a stack without a player. It reads the stack
     * directly, so the tick cache and motion are not updated.
     */
    static void preview(GuiGraphics g, ItemStack stack, int w, int h, float t) {
        read(stack);
        instruments(g, stack, HolographicVisorLayout.of(w, h), t, false);
    }

    /**
     * The left panel is drawn on a perspective plane shifted by the motion offset; the right panel
     * uses a mirrored plane at 0.7 of that offset.
     */
    private static void instruments(GuiGraphics g, ItemStack stack, HolographicVisorLayout layout,
                                    float t, boolean reserveRight) {
        int w = layout.width(), h = layout.height(), x = layout.leftX(), span = layout.span(),
                cx = layout.leftCenter(), cy = layout.dialY(), r = layout.radius();
        PerspectiveVisorPlane.begin(g, x, h / 2, 12F);
        // The finally block runs g.m_280262_() and PerspectiveVisorPlane.end even if drawing
        // throws, keeping them paired with begin.
        try {
            g.m_280168_().m_252880_(motion.offsetX(), motion.offsetY(), 0F);
            HolographicInk.small(g, Mark85Data.getSuitName(stack), x, 13F, span, WHITE);
        HolographicInk.line(g, x, 25F, x + span - 8, 25F, 0.7F, CYAN);
        HolographicInk.line(g, x + span - 8, 25F, x + span, 18F, 0.7F, CYAN);

        Minecraft mc = Minecraft.m_91087_();
        // Only Mark 86 suits compute an optical phase; with no level loaded, time 0 is passed.
        float optical = Mark85Data.isMark86(stack) ? Mark86Optics.phase(stack, mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_(), mc.m_91296_()) : 0F;
        // Label priority is below 10% critical, then below 25% low, then the Mark 86 optical
        // state, otherwise the reactor bus. For example, energy 0.2 shows battery_low.
        String busLabel = energy < 0.10F ? "battery_critical"
                : energy < 0.25F ? "battery_low" : Mark85Data.isMark86(stack) ? optical > 0.01F ? "optical_on" : "optical_off" : "reactor_bus";
        HolographicInk.small(g, label(busLabel), x, 33F, span, energy < 0.25F ? RED : DIM);
        // Emergency power overrides the low-energy red.
        int color = SuitEmergencyPower.active(stack) ? AMBER : energy < 0.15F ? RED : CYAN;
        HolographicInk.arc(g, cx, cy, r + 3, r + 3, -220F, 275F, 4F,
                HolographicInk.alpha(color, 0.10F));
        HolographicInk.arc(g, cx, cy, r, r, -220F, 275F, 0.65F, DIM);
        // The fill sweeps 275 degrees from −220 in proportion to energy; 0.5 energy fills 137.5
        // degrees.
        HolographicInk.arc(g, cx, cy, r - 4, r - 4, -220F, 275F * energy, 2.4F, color);
        // 48 ticks are spread over the same 275-degree arc, with every sixth one longer. A tick is
        // lit while i/48 is below energy, so 0.5 lights ticks 0 through 23.
        for (int i = 0; i < 48; i++) {
            double radians = Math.toRadians(-220F + 275 * i / 47F);
            float ring = r + (i % 6 == 0 ? 4 : 1);
            HolographicInk.line(g, cx + (float) Math.cos(radians) * ring,
                    cy + (float) Math.sin(radians) * ring,
                    cx + (float) Math.cos(radians) * (ring - 3),
                    cy + (float) Math.sin(radians) * (ring - 3),
                    0.65F, i / 48F < energy ? WHITE : DIM);
        }
        // The counter-rotating pair freezes once energy is at or below 1%.
        float rotation = t * (energy > 0.01F ? 0.35F : 0F);
        HolographicInk.arc(g, cx, cy, r - 11, r - 11, rotation, 95F, 1F, WHITE);
        HolographicInk.arc(g, cx, cy, r - 11, r - 11, rotation + 180F, 95F, 0.7F, CYAN);
        // The main feed is a full circle from the top scaled by main, and the backup feed is a
        // half circle scaled by backup.
        HolographicInk.arc(g, cx, cy, r - 17, r - 17, -90F, 360F * main, 1.3F,
                main < 0.2F ? RED : AMBER);
        HolographicInk.arc(g, cx, cy, r - 21, r - 21, 90F, 180F * backup, 0.6F, CYAN);
        String percent = Math.round(energy * 100F) + "%";
        HolographicInk.text(g, percent,
                cx - Minecraft.m_91087_().f_91062_.m_92895_(percent) / 2F, cy - 4, 50, WHITE);
        HolographicInk.small(g, label(SuitEmergencyPower.active(stack)
                ? "backup_power" : "power"), cx - 24, cy + 9, 48, color);

            int ry = layout.resourcesY();
            resource(g, x, ry, span, "armor_integrity", armor,
                    armor < 0.35F ? RED : CYAN);
            // The nano row appears only when the suit has nano capacity.
            if (Mark85Data.getMaxNano(stack) > 0) {
                resource(g, x, ry + 19, span, "nano_stock", nano, AMBER);
            }
            // The full layout plots load history and endurance, the dense layout shows endurance
            // alone, and the compact layout shows neither.
            if (!layout.compact() && !layout.dense()) {
                int historyY = ry + 45;
                HolographicInk.small(g, label("load_history"), x, historyY, span, DIM);
                for (int i = 1; i < motion.samples(); i++) {
                    // History points are spread over the span in 47 steps, each value raised up to
                    // 15 px above the historyY + 26 baseline.
                    HolographicInk.line(g, x + (i - 1) * span / 47F,
                            historyY + 26 - motion.history(i - 1) * 15F,
                            x + i * span / 47F, historyY + 26 - motion.history(i) * 15F, 0.7F,
                            CYAN);
                }
                HolographicInk.line(g, x, historyY + 27, x + span, historyY + 27, 0.5F, DIM);
                float seconds = motion.enduranceSeconds();
                // A negative endurance estimate is shown as "--".
                HolographicInk.small(g, label("endurance") + " "
                        + (seconds < 0F ? "--" : Math.round(seconds) + "s"), x, historyY + 32,
                        span, energy < 0.15F ? RED : WHITE);
            } else if (layout.dense()) {
                float seconds = motion.enduranceSeconds();
                HolographicInk.small(g, label("endurance") + " "
                        + (seconds < 0F ? "--" : Math.round(seconds) + "s"), x, ry + 42,
                        span, DIM);
            }
        } finally {
            g.m_280262_();
            PerspectiveVisorPlane.end(g);
        }
        // The right panel is skipped when the EDITH visor is active or the layout is compact.
        boolean edith = Minecraft.m_91087_().f_91074_ != null
                && EdithVisorHud.active(Minecraft.m_91087_().f_91074_);
        if (!layout.compact() && !edith) {
            PerspectiveVisorPlane.begin(g, w - 10, h / 2, -12F);
            try {
                g.m_280168_().m_252880_(motion.offsetX() * 0.7F, motion.offsetY() * 0.7F, 0F);
                diagnostic(g, stack, layout);
                // Telemetry yields its space to the analysis or lock panels and to a
                // caller-reserved right side.
                if (!reserveRight && Mark85ClientEvents.currentAnalysisTarget() == null
                        && Mark85ClientEvents.currentLockTarget() == null) systems(g, stack, layout);
            } finally { g.m_280262_(); PerspectiveVisorPlane.end(g); }
        } else if (layout.compact() && !reserveRight
                && Mark85ClientEvents.currentAnalysisTarget() == null
                && Mark85ClientEvents.currentLockTarget() == null) {
            // In the compact fallback, a plain list of part meters replaces the wiring diagram,
            // one row every 12 px from y 48, and the arc reactor is left out.
            int rx = layout.rightX();
            HolographicInk.small(g, label("diagnostics"), rx, 33F, span, CYAN);
            int row = 0;
            for (Mark85Part part : Mark85Part.values()) {
                if (part == Mark85Part.ARC_REACTOR) continue;
                float ratio = Mark85Data.partDeployed(stack, part)
                        ? Mark85Data.partRatio(stack, part) : 0F;
                int y = 48 + row++ * 12;
                int col = ratio < 0.3F ? RED : CYAN;
                Mark85Hud.drawPartIcon(g, rx + 5, y + 2, part, col);
                meter(g, rx + 16, y, span - 18, ratio, col);
            }
        }
        // Arm readouts and the top heading scale only appear outside the compact layout.
        if (!layout.compact()) {
        hand(g, stack, layout.leftX(), layout.weaponY(), span, false);
        hand(g, stack, layout.rightX(), layout.weaponY(), span, true);
        // Eleven marks, 12 px apart, center on the screen; even offsets are 3 px longer.
        for (int i = -5; i <= 5; i++) {
            HolographicInk.line(g, w / 2 + i * 12, 30F, w / 2 + i * 12,
                    33 + (i % 2 == 0 ? 3 : 0), 0.6F, DIM);
        }
        }
    }

    /**
     * Draws the suit model with a wiring diagram from the two bus lines to each circuit's
     * endpoint, then a status line for the worst fault. In dense layout the panel is drawn 20 px
     * higher, bracketed by the pose calls at its start and end.
     */
    private static void diagnostic(GuiGraphics g, ItemStack stack, HolographicVisorLayout layout) {
        int x = layout.rightX();
        int span = layout.span();
        int cx = layout.rightCenter() + 9;
        if (layout.dense()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0F, -20F, 0F);
        }
        HolographicInk.small(g, label("diagnostics"), x, 33F, span, CYAN);
        HolographicInk.line(g, x, 44F, x + span, 44F, 0.7F, DIM);
        HolographicInk.arc(g, cx, 128F, 37F, 8F, 0F, 360F, 0.8F, CYAN);
        HolographicInk.arc(g, cx, 128F, 29F, 5F, 0F, 360F, 0.6F, AMBER);
        SuitDiagnosticModel.render(g, stack, cx, 91, false);
        int bus = x + 3;
        // The main bus turns red at or below 0.2 output; the backup bus dims at or below 0.2.
        HolographicInk.line(g, bus, 53F, bus, 123F, 1F, main > 0.2F ? CYAN : RED);
        HolographicInk.line(g, bus + 3, 53F, bus + 3, 123F, 0.6F, backup > 0.2F ? AMBER : DIM);
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            int i = circuit.ordinal(); int y = 60 + i * 11;
            boolean deployed = Mark85Data.partDeployed(stack, circuit.part);
            SuitElectricalSystem.Condition condition = SuitElectricalSystem.condition(stack, circuit);
            boolean broken = condition == SuitElectricalSystem.Condition.OPEN
                    || condition == SuitElectricalSystem.Condition.ISOLATED;
            // Color priority is undeployed dim, then open, isolated or shorted red, then output
            // under 0.7 amber, otherwise cyan.
            int col = !deployed ? DIM
                    : broken || SuitElectricalSystem.shorted(stack, circuit) ? RED
                    : volts[i] < 0.7F ? AMBER : CYAN;
            // Endpoints by ordinal: 2 and 4 end 13 px left of the model, 3 and 5 end 13 px right,
            // and the rest end at center. Ordinal 0 ends at y 64, ordinals 4 and up at 114, and
            // the others at 85.
            float end = cx + (i == 2 || i == 4 ? -13 : i == 3 || i == 5 ? 13 : 0);
            float yy = i == 0 ? 64F : i >= 4 ? 114F : 85F;
            HolographicInk.line(g, bus + 5, y, bus + 15, y, 0.6F, col);
            // A broken circuit leaves a 5 px gap after its stub to show the open connection.
            if (broken) {
                HolographicInk.line(g, bus + 15, y, bus + 20, y, 0.8F, col);
                HolographicInk.line(g, bus + 25, y, end, yy, 0.5F,
                        HolographicInk.alpha(col, 0.60F));
            } else {
                HolographicInk.line(g, bus + 15, y, end, yy, 0.5F,
                        HolographicInk.alpha(col, 0.65F));
            }
            HolographicInk.arc(g, bus, y, 2F, 2F, 0F, 360F, 1F, col);
        }
        // The worst condition among deployed circuits wins. The strict comparison keeps the
        // earliest circuit at the top rank, and rank 0 is never chosen, so an all-online suit
        // leaves fault null.
        SuitElectricalSystem.Circuit fault = null;
        int severity = 0;
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            if (!Mark85Data.partDeployed(stack, circuit.part)) continue;
            int rank = switch (SuitElectricalSystem.condition(stack, circuit)) {
                case ONLINE -> 0; case DEGRADED -> 1; case ISOLATED -> 2; case OPEN -> 3;
            };
            if (rank > severity) { severity = rank; fault = circuit; }
        }
        // With no fault the status shows armor percent, labeled critical below 35%. Otherwise it
        // names the faulted part and its lowercased condition.
        String status = fault == null
                ? label(armor < 0.35F ? "critical_structure" : "armor_integrity") + " "
                    + Math.round(armor * 100F) + "%"
                : Component.m_237115_("hud.ironmanmark85.part.short."
                    + fault.part.key()).getString() + " / " + Component.m_237115_(
                    "hud.ironmanmark85.circuit." + SuitElectricalSystem.condition(stack, fault)
                        .name().toLowerCase(Locale.ROOT)).getString();
        HolographicInk.small(g, status, x, 139F, span,
                fault == null && !(armor < 0.35F) ? WHITE : RED);
        if (layout.dense()) g.m_280168_().m_85849_();
    }

    /**
     * Shows heat and load bars, then either water ingress or a count of deployed non-online
     * circuits, plus a bypass notice outside dense layouts.
     */
    private static void systems(GuiGraphics g, ItemStack stack, HolographicVisorLayout layout) {
        int x = layout.rightX();
        int y = layout.auxiliaryY();
        int w = layout.span();
        HolographicInk.small(g, label("telemetry"), x, y, w, CYAN);
        resource(g, x, y + 14, w, "heat", heat, heat > 0.7F ? RED : AMBER);
        resource(g, x, y + 33, w, "load", load, CYAN);
        if (water > 0.01F) {
            resource(g, x, y + 52, w, "ingress", water, water > 0.3F ? RED : AMBER);
        } else {
            int faults = 0;
            for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
                if (Mark85Data.partDeployed(stack, circuit.part)
                        && SuitElectricalSystem.condition(stack, circuit)
                            != SuitElectricalSystem.Condition.ONLINE) faults++;
            }
            HolographicInk.small(g, label(faults > 0 ? "circuit_faults" : "circuit_nominal")
                    + (faults > 0 ? " " + faults : ""), x, y + 53, w,
                    faults > 0 ? RED : CYAN);
        }
        // A positive AidTicks value in the Circuits tag shows the bypass notice.
        if (!layout.dense()
                && Mark85Data.data(stack).m_128469_("Circuits").m_128451_("AidTicks") > 0) {
            HolographicInk.small(g, label("bypass_active"), x, y + 73, w, AMBER);
        }
    }

    /**
     * Draws one arm: a voltage arc, the weapon icon and name, a voltage meter, then either a
     * charge percentage or the arm part's integrity.
     */
    private static void hand(GuiGraphics g, ItemStack stack, int x, int y, int w, boolean right) {
        SuitElectricalSystem.Circuit circuit = right ? SuitElectricalSystem.Circuit.RIGHT_WEAPON
                : SuitElectricalSystem.Circuit.LEFT_WEAPON;
        float voltage = volts[circuit.ordinal()];
        // Charge only counts above 0.10 voltage. At exactly 0.10 the arm is not red, but no charge
        // shows.
        float charge = voltage > 0.10F ? Mark85ClientEvents.weaponCharge(right) : 0F;
        int color = voltage < 0.10F ? RED : Mark85Data.attackMode(stack) ? AMBER : CYAN;
        HolographicInk.line(g, x, y, x + w, y, 0.7F, color);
        HolographicInk.arc(g, x + 16, y + 18, 15F, 15F, -150F, 300F, 0.6F, DIM);
        // The arc shows charge while charging and voltage otherwise.
        HolographicInk.arc(g, x + 16, y + 18, 12F, 12F, -150F, 300F * (charge > 0F ? charge
                : voltage), 1.7F, color);
        Mark85Hud.drawWeaponVariantIcon(g, x + 16, y + 18, Mark85Data.weapon(stack), color);
        HolographicInk.small(g, label(right ? "right_arm" : "left_arm"), x + 36, y + 4,
                w - 36, WHITE);
        HolographicInk.small(g, Component.m_237115_("weapon.ironmanmark85."
                + Mark85Data.weapon(stack).key()).getString(), x + 36, y + 14, w - 36, color);
        meter(g, x + 36, y + 25, w - 36, voltage, color);
        if (charge > 0F) {
            HolographicInk.small(g, label("charge") + " " + Math.round(charge * 100F) + "%",
                    x, y + 37, w, AMBER);
        } else {
            meter(g, x, y + 37, w, Mark85Data.partDeployed(stack, circuit.part)
                    ? Mark85Data.partRatio(stack, circuit.part) : 0F, DIM);
        }
    }

    private static void flight(GuiGraphics g, Player player, ItemStack stack, int w, int h) {
        // The ladder needs flight mode and a screen of at least 560x310.
        if (!Mark85Data.flightMode(stack) || w < 560 || h < 310) return;
        float pitch = Mth.m_14179_(Minecraft.m_91087_().m_91296_(), player.f_19860_,
                player.m_146909_());
        int mid = w / 2; int cy = h / 2;
        // Rungs every 10 degrees from −60 to 60 sit 1.05 px per degree from center. Any rung
        // beyond 19% of the height is hidden, which is 76 px when h is 400.
        for (int angle = -60; angle <= 60; angle += 10) {
            float y = cy + (angle - pitch) * 1.05F;
            if (Math.abs(y - cy) > h * 0.19F) continue;
            int len = angle == 0 ? 28 : 14;
            int col = angle == 0 ? CYAN : DIM;
            HolographicInk.line(g, mid - 35 - len, y, mid - 35, y, 0.6F, col);
            HolographicInk.line(g, mid + 35, y, mid + 35 + len, y, 0.6F, col);
        }
        // Motion is per tick, and Minecraft runs 20 ticks per second, so multiplying by 20 gives
        // m/s; the second readout is the signed vertical component.
        HolographicInk.small(g, String.format(Locale.ROOT, "%.1f m/s",
                player.m_20184_().m_82553_() * 20D), mid - 90, cy + 50, 75, WHITE);
        HolographicInk.small(g, String.format(Locale.ROOT, "%+.1f m/s",
                player.m_20184_().f_82480_ * 20D), mid + 30, cy + 50, 75, CYAN);
    }

    /**
     * Draws a labeled row with the percent right-aligned in 26 px and a meter 10 px below; the
     * percent clamps to 0–100 just like the meter fill.
     */
    private static void resource(GuiGraphics g, int x, int y, int w, String key, float value,
                                 int color) {
        HolographicInk.small(g, label(key), x, y, w - 27, WHITE);
        HolographicInk.small(g, Math.round(Mth.m_14036_(value, 0F, 1F) * 100F) + "%",
                x + w - 26, y, 26, color);
        meter(g, x, y + 10, w, value, color);
    }

    /**
     * Draws a dim track, a fill clamped to 0..1 and seven dividers at eighths of the width.
     */
    private static void meter(GuiGraphics g, int x, int y, int w, float value, int color) {
        HolographicInk.line(g, x, y, x + w, y, 2F, HolographicInk.alpha(DIM, 0.45F));
        HolographicInk.line(g, x, y, x + w * Mth.m_14036_(value, 0F, 1F), y, 1.5F, color);
        for (int i = 1; i < 8; i++) {
            HolographicInk.line(g, x + w * i / 8F, y - 1.5F, x + w * i / 8F, y + 1.5F, 0.6F,
                    0xA008151B);
        }
    }

    /**
     * Every HUD string is translated under the hud.ironmanmark85 prefix.
     */
    private static String label(String key) {
        return Component.m_237115_("hud.ironmanmark85." + key).getString();
    }
}
