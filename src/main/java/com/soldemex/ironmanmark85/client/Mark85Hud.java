/*
 * Draws the suit's heads-up display when called as a ForgeGui overlay, picking which panels to
 * show from the equipped suit stack and from client key state held in Mark85ClientEvents. render
 * is the entry point. It first hands off to the nuclear warning, suit camera, glasses and
 * visor-boot layers, then shows either the deploy wheel or the repair menu on its own. Otherwise
 * it applies visor-fault jitter, clipping and impact shake, and sends control to the Iron Spider
 * layout or the standard reticle, Jarvis, analysis, lock-on and Mark7SuitEntity panels. Whether
 * anything shows depends on helmetHudOnline and an assembled-or-mode-active test, which
 * shouldSuppressVanillaChat repeats. Static fields cache the nearby Mark7SuitEntity lookup for a
 * few ticks, and the small helpers build every panel, bar, ring and icon from rectangles.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.SuitDiagnosticModel;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitState;
import com.soldemex.ironmanmark85.item.IronSpiderWebMode;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.VisorSignal;
import com.soldemex.ironmanmark85.item.VisorSystems;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class Mark85Hud {
    /**
     * Palette in ARGB form, with the top byte as alpha. The named colours are opaque, and the
     * renderers use them as status colours: cyan for nominal, gold for warnings or selection, red
     * for damage or lock, green for healthy or active, and DIM for inactive.
     */
    private static final int CYAN = 0xFF37E9FF;
    private static final int GOLD = 0xFFFFC843;
    private static final int RED = 0xFFFF3348;
    private static final int GREEN = 0xFF55FFAA;
    private static final int WHITE = 0xFFEAFBFF;
    private static final int DIM = 0xFF7FA8B8;
    /**
     * Translucent fills: PANEL is the body colour of every miniPanel, and PANEL_SOFT is used for
     * the base line under the part map.
     */
    private static final int PANEL = 0x7A040A12;
    private static final int PANEL_SOFT = 0x4510BCEB;
    /**
     * Cache key and result for trackedMark7. A lookup is reused only while the world object, the
     * viewer UUID and the equipped suit version all match, and the player's f_19797_ is within
     * five of trackedTick. These fields are shared by render and shouldSuppressVanillaChat.
     */
    private static Object trackedWorld;
    private static UUID trackedViewer;
    private static int trackedTick = Integer.MIN_VALUE;
    private static int trackedSuitVersion = -1;
    private static Mark7SuitEntity cachedTrackedSuit;

    private Mark85Hud() {
    }

    /**
     * Chooses and draws the HUD layers for the local player; dt is the partial tick, which is
     * added to tick counters so that shake, jitter and the glow animations move smoothly between
     * ticks. The order of the early returns decides priority: the camera view beats everything, an
     * empty suit slot shows only the glasses and EDITH layers, an open wheel or repair menu beats
     * the visor shutter, and the shutter beats all remaining panels.
     */
    public static void render(ForgeGui overlay, GuiGraphics graphics, float dt, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Nothing is drawn with no local player or when the f_92062_ option flag is set; an open
        // chat screen also suppresses the whole HUD.
        if (player == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91080_ instanceof ChatScreen) return;

        // Drawn before the camera check and before the suit lookup, so the nuclear warning appears
        // even in the suit camera view and with no suit equipped.
        NuclearWarningOverlay.render(graphics, width, height);
        // The suit camera view replaces the entire HUD, so the method returns right after drawing
        // it.
        if (SuitCameraView.active()) {
            SuitCameraView.render(graphics, width, height, dt);
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        if (!stack.m_41619_() && !Mark85Data.anyPartDeployed(stack)) {
            IronGlassesHud.render(graphics, player, width, height);
        }
        // The flood and visor-boot layers run before the empty-stack return, so they are given the
        // stack even when it is empty.
        HelmetFloodOverlay.render(graphics, stack, width, height);
        boolean opticalShutterActive = Mark42VisorBoot.render(graphics, stack, dt, width, height);
        // With no suit equipped, only the EDITH and glasses layers are shown.
        if (stack.m_41619_()) {
            EdithVisorHud.render(graphics, player, width, height);
            IronGlassesHud.render(graphics, player, width, height);
            return;
        }

        Font font = mc.f_91062_;
        // Assembly progress blended with the partial tick; helmetHudOnline uses it to decide
        // whether an active mode counts as having the helmet up.
        float progress = Mark85Data.suitProgress(stack, dt);
        // Holding the repair key counts as having a menu open, so the check below leaves the rest
        // of the HUD out whenever either menu is up.
        boolean deployWheelOpen = Mark85ClientEvents.isDeployWheelOpen()
                || Mark85ClientEvents.isRepairHeld();
        boolean helmetHud = helmetHudOnline(stack, progress);
        // The deploy wheel takes priority when it is open at the same time as the repair key is
        // held; either way, nothing else follows.
        if (deployWheelOpen) {
            if (Mark85ClientEvents.isDeployWheelOpen()) {
                renderDeployWheel(graphics, font, stack, width, height);
            } else {
                renderRepairMenu(graphics, font, stack, width, height);
            }
            return;
        }
        if (opticalShutterActive) {
            return;
        }
        // The entity search is only done for Mark 7 stacks; all other suits get null and depend
        // only on the remote-control flag.
        Mark7SuitEntity mark7 = Mark85Data.isMark7(stack) ? trackedMark7(player) : null;
        // Since && binds tighter than ||, this is true under remote control, or when a tracked
        // suit exists and is either called to this player or the worn suit has nothing deployed.
        boolean mark7Overlay = Mark85Data.remoteControl(stack)
                || mark7 != null && (mark7.isCalledTo(player.m_20148_()) || !Mark85Data.anyPartDeployed(stack));
        // The full EDITH visor yields to the Mark7SuitEntity panel. edithActive still affects the
        // tactical HUD and hides analysis and lock-on further down.
        boolean edithActive = EdithVisorHud.active(player);
        if (edithActive && !mark7Overlay) {
            EdithVisorHud.render(graphics, player, width, height);
        }
        // Visor faults only disturb the picture while the helmet HUD is online; otherwise a zero
        // fault gives a steady frame.
        float visorFault = helmetHud ? VisorSystems.hudFault(stack) : 0.0F;
        // Jitter frame and clipping mode are both computed from the same time and fault value, so
        // the offset and the half-screen cut stay in step.
        VisorSignal.Frame signal = VisorSignal.frame(player.f_19797_ + dt, visorFault);
        int splitMode = VisorSignal.clipping(player.f_19797_ + dt, visorFault);
        // This m_85836_ call is paired with the m_85849_ in the finally block, so that each return
        // inside the try still restores the pose stack for the renderers that come later.
        graphics.m_280168_().m_85836_();
        try {
            // A dropout frame blanks the HUD for this frame. The finally block skips the m_280618_
            // call in that case, because no clip region was set before this return.
            if (signal.dropout()) return;
            // Faulty visor signal may only show the top or bottom half of the HUD
            if (splitMode == 1) {
                graphics.m_280588_(0, 0, width, height / 2);
            } else if (splitMode == 2) {
                graphics.m_280588_(0, height / 2, width, height);
            }
            // Every panel drawn after this point is moved by the signal jitter. The
            // VisorSignalOverlay in finally is drawn after the pop, so it is not moved.
            graphics.m_280168_().m_252880_(signal.offsetX(), signal.offsetY(), 0.0F);
            // Age of the last recorded HUD impact, taken as the world's m_46467_ value plus dt
            // minus the HudImpactTick tag.
            float impactAge = player.m_9236_().m_46467_() + dt
                    - Mark85Data.data(stack).m_128454_("HudImpactTick");
            // Shake lasts 12 ticks and fades by exp(-0.3 × age). At age 5 the factor is about
            // 0.22, so a stored strength of 1 moves the HUD by at most about 0.67 px sideways and
            // 0.45 px vertically. A negative age leaves the HUD still.
            if (impactAge >= 0.0F && impactAge < 12.0F) {
                float impactStrength = Mark85Data.data(stack)
                        .m_128457_("HudImpactStrength") * (float) Math.exp(-impactAge * 0.30D);
                graphics.m_280168_().m_252880_(
                        Mth.m_14031_(impactAge * 2.1F) * impactStrength * 3.0F,
                        Mth.m_14089_(impactAge * 1.7F) * impactStrength * 2.0F,
                        0.0F);
            }
            // The Iron Spider suit has a layout of its own and returns here, before the Jarvis
            // update and the standard panels.
            if (Mark85Data.isIronSpider(stack)) {
                renderIronSpiderHud(graphics, font, width, height, stack, progress, helmetHud, deployWheelOpen);
                return;
            }
            // Same "assembled" test as in shouldSuppressVanillaChat and renderIronSpiderHud. Keep
            // the three in agreement, or chat suppression and the visible HUD will drift apart.
            boolean assembledOrModeActive = Mark85Data.anyPartDeployed(stack)
                    || Mark85Data.mode(stack) != 0
                    || Mark85Data.transformed(stack);
            // Nothing to show: the helmet HUD is down, there is no menu and no Mark7 overlay, and
            // the suit is neither deployed nor in a mode.
            if (!helmetHud && !deployWheelOpen && !mark7Overlay && !assembledOrModeActive) {
                return;
            }
            Mark85Jarvis.update(stack, player.f_19797_);
            // The reticle and tactical layer need the helmet HUD and an assembled suit. The
            // tactical layer is told whether the Mark7 or EDITH panel already takes part of the
            // screen.
            if (helmetHud && (assembledOrModeActive || Mark85ClientEvents.isDeployWheelOpen())) {
                renderCentralReticle(graphics, width, height, stack, progress);
                TacticalVisorHud.render(graphics, player, stack, width, height, mark7Overlay || edithActive);
                // The navigation line is only shown while Jarvis has no suggestion to display.
                if (!Mark85Jarvis.hasSuggestion()) {
                    renderNavigationInfo(graphics, font, width, height, player);
                }
            }
            // Reached when the helmet HUD or the Mark7 overlay is up but the suit is not
            // assembled. Only a standby glyph is drawn, and only when the helmet is online.
            if (!assembledOrModeActive && !deployWheelOpen) {
                if (helmetHud) renderStandbyGlyph(graphics, width, height, stack);
            } else {
                if (deployWheelOpen) renderPartMap(graphics, stack, 18, 22);
                // An assembled suit with the helmet HUD down gets the offline strip, which draws
                // the damage overlay and part ribbon itself.
                if (!helmetHud) {
                    renderOfflineWarningStrip(graphics, font, width, height, stack);
                }
                if (helmetHud) {
                    SuitDamageOverlay.render(graphics, width, height, stack);
                    // The Jarvis suggestion is hidden while the head slot holds the EDITH
                    // sunglasses item.
                    if (!player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.EDITH_SUNGLASSES.get())) {
                        renderJarvisSuggestion(graphics, font, width, height);
                    }
                    // Analysis and lock-on share the right-hand area with the Mark7 and EDITH
                    // panels, so they only draw when neither of those is active. A lock target
                    // takes priority over an analysis target.
                    if (!mark7Overlay && !edithActive) {
                        if (Mark85ClientEvents.currentLockTarget() == null) renderAnalysis(graphics, font, width, height);
                        else renderLockOn(graphics, font, width, height);
                    }
                }
                if (mark7Overlay) renderMark7Deployment(graphics, font, width, height, stack, mark7);
                if (Mark85ClientEvents.isRepairHeld()) renderRepairMenu(graphics, font, stack, width, height);
            }
            if (mark7Overlay && !assembledOrModeActive) {
                renderMark7Deployment(graphics, font, width, height, stack, mark7);
            }
            if (Mark85ClientEvents.isDeployWheelOpen()) renderDeployWheel(graphics, font, stack, width, height);
        } finally {
            // The clip region is only switched off if it was switched on, which means a split mode
            // and no dropout.
            if (splitMode != 0 && !signal.dropout()) {
                graphics.m_280618_();
            }
            graphics.m_280168_().m_85849_();
            // Drawn after the pose pop and even after a dropout return, so the static and noise
            // layer covers the screen without the jitter offset. Faults of 0.02 or less are
            // ignored.
            if (visorFault > 0.02F) {
                VisorSignalOverlay.render(graphics, stack, width, height, dt, visorFault);
            }
        }
    }

    /**
     * Reports whether the suit HUD takes over the chat area. It repeats the helmet, assembled and
     * Mark7 overlay tests from render, using the client's m_91296_ value in place of render's dt.
     */
    public static boolean shouldSuppressVanillaChat() {
        // An active home-panel notice always leaves vanilla chat visible.
        if (HomePanelScreen.noticeActive()) return false;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_ || mc.f_91080_ instanceof ChatScreen) return false;
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) return false;
        float progress = Mark85Data.suitProgress(stack, mc.m_91296_());
        boolean assembled = Mark85Data.anyPartDeployed(stack)
                || Mark85Data.mode(stack) != 0
                || Mark85Data.transformed(stack);
        boolean helmetOnline = helmetHudOnline(stack, progress);
        // The Iron Spider HUD needs both the helmet and an assembled suit, just as
        // renderIronSpiderHud does.
        if (Mark85Data.isIronSpider(stack)) return helmetOnline && assembled;
        Mark7SuitEntity mark7 = Mark85Data.isMark7(stack) ? trackedMark7(player) : null;
        boolean mark7Overlay = Mark85Data.remoteControl(stack)
                || mark7 != null && (mark7.isCalledTo(player.m_20148_()) || !Mark85Data.anyPartDeployed(stack));
        // The helmet HUD must be online, and either the suit is assembled or the Mark7 overlay is
        // showing.
        return helmetOnline && (assembled || mark7Overlay);
    }

    /**
     * Top-centre strip, 184 px wide, shown when the suit is assembled but the helmet HUD is
     * offline. Because render's helmet branch is skipped in that state, the strip also draws the
     * damage overlay and the critical part ribbon.
     */
    private static void renderOfflineWarningStrip(GuiGraphics g, Font font,
                                                  int width, int height, ItemStack stack) {
        // Red for a hard failure (arc offline or broken helmet); gold for the recoverable cases.
        int color = Mark85Data.arcOffline(stack) || Mark85Data.isPartBroken(stack, Mark85Part.HELMET)
                ? RED : GOLD;
        int w = 184;
        int x = width / 2 - w / 2;
        int y = 12;
        miniPanel(g, x, y, w, 26, color);
        drawHelmetIcon(g, x + 17, y + 13, color);
        drawArcIcon(g, x + 43, y + 13,
                ratio(Mark85Data.energy(stack), Mark85Data.getMaxEnergy(stack)),
                Mark85Data.arcOffline(stack) ? RED : CYAN);
        // The message follows a fixed priority: an offline arc reactor first, then an open helmet,
        // and any other cause is shown as degraded.
        String key = Mark85Data.arcOffline(stack)
                ? "hud.ironmanmark85.offline.arc"
                : Mark85Data.helmetOpen(stack)
                ? "hud.ironmanmark85.offline.helmet"
                : "hud.ironmanmark85.offline.degraded";
        String message = Component.m_237115_(key).getString();
        g.m_280056_(font, message, x + 62, y + 9, WHITE, false);
        // Drawn here because the helmet branch of render, which normally calls SuitDamageOverlay,
        // does not run while the helmet HUD is offline.
        SuitDamageOverlay.render(g, width, height, stack);
        renderCriticalPartRibbon(g, width, height, stack);
    }

    /**
     * Four short arms from 3 to 8 px out from the screen centre, leaving a 6 px gap in the middle;
     * gold in attack mode, otherwise a translucent blue.
     */
    private static void renderCentralReticle(GuiGraphics g, int width, int height,
                                              ItemStack stack, float progress) {
        int cx = width / 2;
        int cy = height / 2;
        int color = Mark85Data.attackMode(stack) ? GOLD : 0x889BE0EA;
        HolographicInk.line(g, cx - 8, cy, cx - 3, cy, 0.70F, color);
        HolographicInk.line(g, cx + 3, cy, cx + 8, cy, 0.70F, color);
        HolographicInk.line(g, cx, cy - 8, cx, cy - 3, 0.70F, color);
        HolographicInk.line(g, cx, cy + 3, cx, cy + 8, 0.70F, color);
    }

    /**
     * Corner brackets at fixed insets, raised by chatLift at the bottom, with energy and integrity
     * bars at the top. Integrity below 0.34 turns its bar red.
     */
    private static void renderHudFrame(GuiGraphics g, int width, int height, ItemStack stack, Player player) {
        int color = accent(stack);
        int softColor = 0x7737E9FF;
        int lift = chatLift();
        int top = 8;
        int bottom = height - 12 - lift;
        int left = 10;
        int right = width - 10;
        float energy = ratio(Mark85Data.energy(stack), Mark85Data.getMaxEnergy(stack));
        float integrity = Mark85Data.deployedIntegrity(stack);

        g.m_280509_(left + 24, top, left + 116, top + 1, color);
        g.m_280509_(right - 116, top, right - 24, top + 1, color);
        g.m_280509_(left, top + 24, left + 1, top + 116, color);
        g.m_280509_(right - 1, top + 24, right, top + 116, color);
        g.m_280509_(left + 18, bottom, left + 142, bottom + 1, color);
        g.m_280509_(right - 142, bottom, right - 18, bottom + 1, color);
        g.m_280509_(left, bottom - 82, left + 1, bottom - 14, color);
        g.m_280509_(right - 1, bottom - 82, right, bottom - 14, color);

        drawMiniBar(g, width / 2 - 112, top + 8, 72, 3, energy, CYAN);
        drawMiniBar(g, width / 2 + 40, top + 8, 72, 3, integrity, integrity < 0.34F ? RED : GREEN);
        // Sweep position advances 3 px per f_19797_ step and wraps at width − 80; Math.max keeps
        // the modulus at 1 or more on very narrow screens. Example: a count of 100 at width 400
        // gives 300, so the highlight spans x 340 to 364.
        int sweep = (player.f_19797_ * 3) % Math.max(1, width - 80);
        g.m_280509_(40 + sweep, top + 15, 64 + sweep, top + 16, softColor);
        if (Mark85Data.attackMode(stack)) g.m_280509_(width / 2 - 2, top + 2, width / 2 + 3, top + 12, GOLD);
        if (Mark85Data.arcOffline(stack)) {
            g.m_280509_(width / 2 - 32, top + 14, width / 2 + 32, top + 16, RED);
        }
    }

    /**
     * Plots up to 14 sensor targets as pips around (cx, cy), placed by horizontal bearing and
     * distance from the player.
     */
    private static void renderSensorPips(GuiGraphics g, int cx, int cy) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;
        int radius = 82;
        LivingEntity lockTarget = Mark85ClientEvents.currentLockTarget();
        for (LivingEntity entity : Mark85ClientEvents.sensorTargets(14)) {
            double dx = entity.m_20185_() - player.m_20185_();
            double dz = entity.m_20189_() - player.m_20189_();
            // Horizontal distance only, never less than 1.
            double distance = Math.max(1.0D, Math.sqrt(dx * dx + dz * dz));
            double angle = Math.atan2(dz, dx);
            // The facing direction is the player's m_146908_ angle in radians plus a quarter turn.
            // relative is the target's bearing minus that angle, and cos and sin of relative give
            // the pip's screen direction.
            double forward = Math.toRadians(player.m_146908_()) + Math.PI / 2.0D;
            double relative = angle - forward;
            // Pip radius grows 1.25 px per block, with bounds 34 and 82 passed to m_14045_. A
            // target 40 blocks away sits 50 px out.
            int r = Mth.m_14045_((int) Math.round(distance * 1.25D), 34, radius);
            int px = cx + (int) Math.round(Math.cos(relative) * r);
            int py = cy + (int) Math.round(Math.sin(relative) * r);
            // Colour priority: the locked target is red, other players are cyan, a mob whose
            // m_5448_ is this player is red, and everything else is gold.
            int color = entity == lockTarget ? RED : entity instanceof Player ? CYAN
                    : entity instanceof Mob mob && mob.m_5448_() == player ? RED : GOLD;
            g.m_280509_(px - 2, py - 2, px + 3, py + 3, color);
            // The locked target and anything closer than 12 blocks also get a small cross.
            if (entity == lockTarget || distance < 12.0D) {
                g.m_280509_(px - 4, py, px + 5, py + 1, color);
                g.m_280509_(px, py - 4, px + 1, py + 5, color);
            }
        }
    }

    /**
     * Centred top strip, 164 px wide, holding five status icons and a row of eight threat pips.
     */
    private static void renderSensorStrip(GuiGraphics g, int width, int height, ItemStack stack) {
        int w = 164;
        int x = width / 2 - w / 2;
        int y = 14;
        miniPanel(g, x, y, w, 30, accent(stack));
        int color = accent(stack);

        drawRadarIcon(g, x + 15, y + 11, color);
        drawFlightAssistIcon(g, x + 49, y + 11, Mark85Data.flightMode(stack) ? GREEN : DIM);
        drawWeaponIcon(g, x + 82, y + 11, Mark85Data.attackMode(stack) ? GOLD : DIM);
        drawShieldIcon(g, x + 115, y + 11, Mark85Data.shieldMode(stack) ? GREEN : DIM);
        drawHelmetIcon(g, x + 149, y + 11, Mark85Data.helmetOpen(stack) ? DIM : CYAN);
        // Counts at most eight sensor targets.
        int threats = Mark85ClientEvents.sensorTargets(8).size();
        // Pips fill left to right: the first four lit pips are cyan, the next four gold, and unlit
        // slots are dark. With six targets, pips 0–3 are cyan, 4–5 gold and 6–7 dark.
        for (int i = 0; i < 8; i++) {
            int c = i < threats ? i < 4 ? CYAN : GOLD : 0x5533444C;
            g.m_280509_(x + 48 + i * 8, y + 23, x + 53 + i * 8, y + 25, c);
        }
    }

    /**
     * Coordinates and a clock centred at the top of the screen.
     */
    private static void renderNavigationInfo(GuiGraphics g, Font font, int width, int height, Player player) {
        long dayTime = player.m_9236_().m_8044_() % 24000L;
        // The day is treated as 24000 units, 1000 per hour, with the day starting at 06:00. A time
        // of 0 shows 06:00; 18500 gives hour (18 + 6) % 24 = 0 and minute 500 × 60 / 1000 = 30, so
        // 00:30.
        long hour = (dayTime / 1000L + 6L) % 24L;
        long minute = (dayTime % 1000L) * 60L / 1000L;
        String info = String.format("XYZ %d %d %d  %02d:%02d",
                Mth.m_14107_(player.m_20185_()), Mth.m_14107_(player.m_20186_()), Mth.m_14107_(player.m_20189_()),
                hour, minute);
        // Screens narrower than 500 px show only the clock.
        if (width < 500) {
            info = String.format("%02d:%02d", hour, minute);
        }
        g.m_280137_(font, info, width / 2, 8, WHITE);
    }

    /**
     * Bottom-left panel, shown while the helmet is online but the suit is not assembled, raised
     * above the chat area by chatLift.
     */
    private static void renderStandbyGlyph(GuiGraphics g, int width, int height, ItemStack stack) {
        int x = 18;
        int y = height - 82 - chatLift();
        miniPanel(g, x, y, 70, 54, CYAN);
        drawArcIcon(g, x + 35, y + 25, ratio(Mark85Data.energy(stack), Mark85Data.getMaxEnergy(stack)), CYAN);
        // Suits with nano capacity show their nano level; suits without it show a flight icon.
        if (Mark85Data.getMaxNano(stack) > 0) {
            drawNanoIcon(g, x + 56, y + 41, ratio(Mark85Data.nano(stack), Mark85Data.getMaxNano(stack)), GOLD);
        } else {
            drawFlightAssistIcon(g, x + 56, y + 41, CYAN);
        }
    }

    /**
     * Iron Spider layout. It uses the same assembled test as render and needs the helmet HUD. The
     * left and right web meters are drawn on perspective planes tilted in opposite directions.
     */
    private static void renderIronSpiderHud(GuiGraphics g, Font font, int width, int height,
                                             ItemStack stack, float progress, boolean helmetHud, boolean deployWheelOpen) {
        boolean assembled = Mark85Data.anyPartDeployed(stack)
                || Mark85Data.mode(stack) != 0
                || Mark85Data.transformed(stack);
        if (!assembled && !deployWheelOpen) return;
        if (!helmetHud) return;
        // Each PerspectiveVisorPlane.begin is closed by an end before the next begin, so the two
        // tilted planes do not stack.
        PerspectiveVisorPlane.begin(g, 12, height / 2, 12.0F);
        SuitDiagnosticModel.render(g, stack, 48, 101);
        renderSpiderWebMeter(g, font, 18, height - 82 - chatLift(), stack, false);
        PerspectiveVisorPlane.end(g);
        // The right plane is anchored at the right screen edge with the opposite tilt, mirroring
        // the left one.
        PerspectiveVisorPlane.begin(g, width - 12, height / 2, -12.0F);
        renderSpiderWebMeter(g, font, width - 134, height - 82 - chatLift(), stack, true);
        PerspectiveVisorPlane.end(g);
        SuitDamageOverlay.render(g, width, height, stack);
        renderSpiderNano(g, width, height, stack);
        if (helmetHud) {
            renderSpiderMode(g, font, width, height, stack);
            renderSpiderTension(g, width, height, stack);
        }
        if (Mark85ClientEvents.isRepairHeld()) {
            renderRepairMenu(g, font, stack, width, height);
        }
        if (Mark85ClientEvents.isDeployWheelOpen()) {
            renderDeployWheel(g, font, stack, width, height);
        }
    }

    /**
     * Web fluid meter for one hand. When that hand's web is attached, it adds a second bar showing
     * how hard the swing pulls.
     */
    private static void renderSpiderWebMeter(GuiGraphics g, Font font, int x, int y, ItemStack stack, boolean right) {
        int fluid = Mark85Data.webFluid(stack, right);
        // Fluid is measured against 260. Values above it are held at a full bar by drawMiniBar.
        float ratio = fluid / 260.0F;
        int color = right ? 0xFF53C7FF : 0xFFFF4056;
        miniPanel(g, x, y, 116, 42, color);
        drawWebIcon(g, x + 18, y + 21, color);
        drawMiniBar(g, x + 38, y + 18, 64, 5, ratio, color);
        g.m_280056_(font, right ? "R" : "L", x + 101, y + 15, WHITE, false);
        if (Mark85Data.webAttached(stack, right)) {
            g.m_280509_(x + 38, y + 27, x + 94, y + 29, 0xAAEAFBFF);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                // The rope length has a floor of 2, so short ropes cannot produce a huge quotient
                // in the tension formula.
                double ropeLength = Math.max(2.0D, Mark85Data.webLength(stack, right));
                Vec3 relative = player.m_20182_()
                        .m_82520_(0.0D, player.m_20206_() * 0.64D, 0.0D)
                        .m_82546_(Mark85Data.webAnchor(stack, right));
                Vec3 outward = relative.m_82541_();
                Vec3 motion = player.m_20184_();
                // Removes the part of the player's motion that points along the anchor-to-player
                // direction. What remains is the sideways swing, measured with m_82556_.
                double tangentialSpeed = motion.m_82546_(outward.m_82490_(motion.m_82526_(outward))).m_82556_();
                // How far the player is beyond the rope length. It is zero while the rope is
                // slack.
                double stretch = Math.max(0.0D, relative.m_82553_() - ropeLength);
                // Tension is the swing term divided by rope length, plus 0.24 per block of
                // stretch, with bounds 0 and 1. Above 0.8 the bar turns red.
                float tension = Mth.m_14036_((float) (tangentialSpeed / ropeLength + stretch * 0.24D), 0.0F, 1.0F);
                drawMiniBar(g, x + 38, y + 32, 64, 3, tension, tension > 0.80F ? RED : color);
            }
        }
    }

    /**
     * Nano panel at the top right. It moves down to y = 54 on screens narrower than 340 px.
     */
    private static void renderSpiderNano(GuiGraphics g, int width, int height, ItemStack stack) {
        int x = width - 74;
        // On narrow screens the panel drops lower.
        int y = width < 340 ? 54 : 22;
        miniPanel(g, x, y, 56, 34, GOLD);
        drawNanoIcon(g, x + 17, y + 17, ratio(Mark85Data.nano(stack), Mark85Data.getMaxNano(stack)), GOLD);
        drawMiniBar(g, x + 32, y + 16, 18, 4, ratio(Mark85Data.nano(stack), Mark85Data.getMaxNano(stack)), GOLD);
    }

    /**
     * Web mode selector centred at the top, with one icon per IronSpiderWebMode placed 44 px
     * apart. The border turns gold in attack mode.
     */
    private static void renderSpiderMode(GuiGraphics g, Font font, int width, int height, ItemStack stack) {
        int w = 144;
        int x = width / 2 - w / 2;
        int y = 18;
        miniPanel(g, x, y, w, 28, Mark85Data.attackMode(stack) ? GOLD : 0xFF53C7FF);
        // Icons are picked by index: 0 is the web icon, 1 the arc icon, and any later mode the
        // weapon icon. The mode at webModeIndex is drawn in gold.
        for (int i = 0; i < IronSpiderWebMode.values().length; i++) {
            int cx = x + 28 + i * 44;
            int color = i == Mark85Data.webModeIndex(stack) ? GOLD : DIM;
            if (i == 0) drawWebIcon(g, cx, y + 14, color);
            else if (i == 1) drawArcIcon(g, cx, y + 14, 1.0F, color);
            else drawWeaponIcon(g, cx, y + 14, color);
        }
    }

    /**
     * Per-hand stretch gauges below the crosshair. The method returns at once unless at least one
     * web is attached.
     */
    private static void renderSpiderTension(GuiGraphics g, int width, int height, ItemStack stack) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || !Mark85Data.webAttached(stack, false) && !Mark85Data.webAttached(stack, true)) return;
        int cx = width / 2;
        int cy = height / 2 + 42;
        for (int hand = 0; hand < 2; hand++) {
            boolean right = hand == 1;
            if (!Mark85Data.webAttached(stack, right)) continue;
            Vec3 anchor = Mark85Data.webAnchor(stack, right);
            Vec3 origin = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.64D, 0.0D);
            double distance = origin.m_82554_(anchor);
            // The length has a floor of 0.1, so a zero stored length cannot divide by zero.
            double length = Math.max(0.1D, Mark85Data.webLength(stack, right));
            // Stretch is the distance divided by the rope length, with bounds 0 and 1.15. A player
            // 9.5 blocks from the anchor on a 10-block rope gives 0.95, which is gold.
            float stretch = Mth.m_14036_((float) (distance / length), 0.0F, 1.15F);
            // Above 1.03 is red, above 0.90 gold, and anything lower uses the hand's own colour.
            int color = stretch > 1.03F ? RED : stretch > 0.90F ? GOLD : right ? 0xFF53C7FF : 0xFFFF4056;
            int handX = cx + (right ? 34 : -34);
            drawWebIcon(g, handX, cy, color);
            drawMiniBar(g, handX - 14, cy + 14, 28, 3, Math.min(1.0F, stretch), color);
            // The four trailing dots step toward the screen centre and upward, 6 px apart sideways
            // and 3 px vertically.
            int direction = right ? -1 : 1;
            for (int i = 0; i < 4; i++) {
                int sx = handX + direction * (8 + i * 6);
                int sy = cy - 7 - i * 3;
                g.m_280509_(sx, sy, sx + 2, sy + 2, color);
            }
        }
    }

    /**
     * Body silhouette of the suit parts inside a 78 × 98 panel. Each part is coloured by
     * partColor, and partRect greys out parts that are not deployed.
     */
    private static void renderPartMap(GuiGraphics g, ItemStack stack, int x, int y) {
        int w = 78;
        int h = 98;
        miniPanel(g, x, y, w, h, accent(stack));
        int cx = x + w / 2;
        int headC = partColor(stack, Mark85Part.HELMET);
        int chestC = partColor(stack, Mark85Part.CHEST);
        int coreC = partColor(stack, Mark85Part.ARC_REACTOR);
        int leftArmC = partColor(stack, Mark85Part.LEFT_ARM);
        int rightArmC = partColor(stack, Mark85Part.RIGHT_ARM);
        int leftLegC = partColor(stack, Mark85Part.LEFT_LEG);
        int rightLegC = partColor(stack, Mark85Part.RIGHT_LEG);

        partRect(g, stack, Mark85Part.HELMET, cx - 8, y + 13, 16, 12, headC);
        partRect(g, stack, Mark85Part.CHEST, cx - 12, y + 29, 24, 23, chestC);
        // The core block sits over the chest rectangle, so it must be drawn after the chest.
        g.m_280509_(cx - 3, y + 37, cx + 4, y + 44, coreC);
        partRect(g, stack, Mark85Part.LEFT_ARM, cx - 27, y + 31, 10, 33, leftArmC);
        partRect(g, stack, Mark85Part.RIGHT_ARM, cx + 17, y + 31, 10, 33, rightArmC);
        partRect(g, stack, Mark85Part.LEFT_LEG, cx - 12, y + 56, 9, 30, leftLegC);
        partRect(g, stack, Mark85Part.RIGHT_LEG, cx + 3, y + 56, 9, 30, rightLegC);
        g.m_280509_(cx - 18, y + 89, cx + 18, y + 91, PANEL_SOFT);
    }

    /**
     * Square meter, 58 px wide, at the bottom left for energy or at the bottom right for nano,
     * raised by chatLift.
     */
    private static void renderResourceMeter(GuiGraphics g, int width, int height, ItemStack stack, boolean energy) {
        int size = 58;
        int x = energy ? 18 : width - size - 18;
        int y = height - size - 30 - chatLift();
        int color = energy ? CYAN : GOLD;
        // While emergency power is active, the energy meter turns gold.
        if (energy && SuitEmergencyPower.active(stack)) color = GOLD;
        float value = ratio(energy ? Mark85Data.energy(stack) : Mark85Data.nano(stack),
                energy ? Mark85Data.getMaxEnergy(stack) : Mark85Data.getMaxNano(stack));
        miniPanel(g, x, y, size, size, color);
        if (energy) drawArcIcon(g, x + size / 2, y + size / 2, value, color);
        else drawNanoIcon(g, x + size / 2, y + size / 2, value, color);
    }

    /**
     * Column of five icon slots 28 px apart on the right edge. The slot index passed to iconSlot
     * chooses the glyph.
     */
    private static void renderModeIcons(GuiGraphics g, int width, int height, ItemStack stack) {
        int x = width - 34;
        int y = height / 2 - 70;
        int gap = 28;
        iconSlot(g, x, y, Mark85Data.attackMode(stack) ? GOLD : DIM, 0);
        iconSlot(g, x, y + gap, Mark85Data.flightMode(stack) ? GREEN : DIM, 1);
        iconSlot(g, x, y + gap * 2, Mark85Data.shieldMode(stack) ? GREEN : DIM, 2);
        // The fourth slot is lit when the f_92090_ key mapping reports m_90857_ and flight mode is
        // off.
        iconSlot(g, x, y + gap * 3, Minecraft.m_91087_().f_91066_.f_92090_.m_90857_() && !Mark85Data.flightMode(stack) ? GREEN : DIM, 3);
        iconSlot(g, x, y + gap * 4, Mark85Data.arcOffline(stack) ? RED : CYAN, 4);
    }

    /**
     * Flight attitude ladder and speed chevrons, drawn only in flight mode.
     */
    private static void renderFlightVector(GuiGraphics g, int width, int height, ItemStack stack, Player player) {
        if (!Mark85Data.flightMode(stack)) return;
        Vec3 motion = player.m_20184_();
        double yaw = Math.toRadians(player.m_146908_());
        // A horizontal unit vector built from the player's m_146908_ angle. Its dot product with
        // the motion is the sideways drift.
        Vec3 side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        double drift = motion.m_82526_(side);
        int cx = width / 2;
        int cy = height / 2;
        // Vertical motion moves the ladder 15 px per unit, with bounds of 18 px either way.
        // Sideways drift sets the tilt at −7 px per unit, with bounds of 16.
        int horizon = cy + Mth.m_14045_((int) Math.round(motion.f_82480_ * 15.0D), -18, 18);
        int roll = Mth.m_14045_((int) Math.round(-drift * 7.0D), -16, 16);
        int color = Mark85Data.arcOffline(stack) ? RED : CYAN;
        // Six marks at −3…3 with the centre skipped, 22 px apart. Each inner tick points toward
        // the centre.
        for (int i = -3; i <= 3; i++) {
            if (i == 0) continue;
            int sx = cx + i * 22;
            // Tilt grows with distance from the centre, using integer division. With roll 8, the
            // outermost marks shift 6 px down on one side and 6 px up on the other.
            int sy = horizon + i * roll / 4;
            int end = sx + (i < 0 ? 13 : -13);
            g.m_280509_(Math.min(sx, end), sy, Math.max(sx, end), sy + 1, color);
            g.m_280509_(sx, sy - 2, sx + 1, sy + 3, color);
        }

        // Speed is the motion length over 4.5, with bounds 0 and 1, giving 1 to 5 chevrons. A
        // motion length of 2.25 gives 0.5 and so 3 chevrons.
        float speed = Mth.m_14036_((float) (motion.m_82553_() / 4.5D), 0.0F, 1.0F);
        int chevrons = 1 + Math.round(speed * 4.0F);
        for (int i = 0; i < chevrons; i++) {
            int offset = 70 + i * 8;
            g.m_280509_(cx - offset, cy + 36 + i * 2, cx - offset + 5, cy + 38 + i * 2, color);
            g.m_280509_(cx + offset - 5, cy + 36 + i * 2, cx + offset, cy + 38 + i * 2, color);
        }
    }

    /**
     * Centred bar with one 27 px slot for each weapon the suit currently allows. The selected
     * weapon is gold with an underline.
     */
    private static void renderWeaponStatus(GuiGraphics g, int width, int height, ItemStack stack) {
        int slot = 27;
        Mark85Weapon[] available = Arrays.stream(Mark85Weapon.values())
                .filter(weapon -> Mark85Data.weaponAvailable(stack, weapon))
                .toArray(Mark85Weapon[]::new);
        // Panel width is 27 px per weapon plus 14 px padding. Four weapons give 122 px; with none,
        // a 14 px empty panel remains.
        int total = available.length * slot + 14;
        int x = width / 2 - total / 2;
        int y = height - 82;
        miniPanel(g, x, y, total, 26, Mark85Data.attackMode(stack) ? GOLD : CYAN);
        Mark85Weapon selected = Mark85Data.weapon(stack);
        for (int i = 0; i < available.length; i++) {
            Mark85Weapon weapon = available[i];
            int cx = x + 7 + i * slot + slot / 2;
            int color = weapon == selected ? GOLD : DIM;
            // Micro missiles turn cyan, or green if selected, while there is a lock or analysis
            // target to fire at.
            if (weapon == Mark85Weapon.MICRO_MISSILE
                    && (Mark85ClientEvents.currentLockTarget() != null || Mark85ClientEvents.currentAnalysisTarget() != null)) {
                color = weapon == selected ? GREEN : CYAN;
            }
            g.m_280509_(cx - 10, y + 4, cx + 11, y + 22, weapon == selected ? 0x5537E9FF : 0x2210BCEB);
            if (weapon == selected) g.m_280509_(cx - 8, y + 23, cx + 9, y + 25, color);
            drawWeaponVariantIcon(g, cx, y + 13, weapon, color);
        }
    }

    /**
     * Target analysis panel in the right-hand visor slot given by HolographicVisorLayout. It shows
     * the name, health, distance and scan progress, plus a 3D model when there is room.
     */
    private static void renderAnalysis(GuiGraphics g, Font font, int width, int height) {
        LivingEntity target = Mark85ClientEvents.currentAnalysisTarget();
        if (target == null) return;
        HolographicVisorLayout layout = HolographicVisorLayout.of(width, height);
        int w = layout.span();
        int x = layout.rightX();
        int y = layout.auxiliaryY();
        // The roomy variant needs a layout that is neither compact nor dense; it is 86 px tall
        // instead of 48 and adds the entity model.
        boolean rich = !layout.compact() && !layout.dense();
        int h = rich ? 86 : 48;
        // Analysis progress runs from 0 to 100. The top line turns green once the scan reaches
        // 100.
        float ratio = Mark85ClientEvents.analysisProgress() / 100.0F;
        int border = ratio >= 1.0F ? GREEN : CYAN;
        HolographicInk.line(g, x, y, x + w, y, 0.70F, border);
        g.m_280056_(font, font.m_92834_(target.m_5446_().getString(), w - 12), x + 6, y + 6, WHITE, false);
        if (rich) {
            // Model scale is 42 divided by the larger of the entity's height and 1.8 × its width,
            // with bounds 3 and 24. A mob 1.8 tall and 0.6 wide gives 42 / 1.8 ≈ 23.
            int scale = Math.max(3, Math.min(24, Math.round(42.0F / Math.max(target.m_20206_(),
                    target.m_20205_() * 1.8F))));
            InventoryScreen.m_274545_(g, x + 25, y + 73, scale,
                    -12.0F, 0.0F, target);
        }

        // A missile icon signals that a micro missile is selected in attack mode; it turns green
        // once the scan is done.
        if (Minecraft.m_91087_().f_91074_ != null) {
            ItemStack stack = Mark85Data.equipped(Minecraft.m_91087_().f_91074_);
            if (!stack.m_41619_() && Mark85Data.weapon(stack) == Mark85Weapon.MICRO_MISSILE && Mark85Data.attackMode(stack)) {
                drawMissileIcon(g, x + w - 14, y + 17, ratio >= 1.0F ? GREEN : GOLD);
            }
        }

        // Max health has a floor of 1, so a zero maximum cannot divide by zero. The bar turns gold
        // when the target's m_6060_ is true.
        float health = target.m_21223_() / Math.max(1.0F, target.m_21233_());
        int infoX = x + (rich ? 50 : 8);
        drawMiniBar(g, infoX, y + 28, x + w - 8 - infoX, 4, health, target.m_6060_() ? GOLD : GREEN);
        g.m_280056_(font, Math.round(target.m_21223_()) + "/" + Math.round(target.m_21233_()), infoX, y + 17, GREEN, false);
        if (Minecraft.m_91087_().f_91074_ != null) {
            g.m_280056_(font, Math.round(target.m_20270_(Minecraft.m_91087_().f_91074_)) + "m", infoX, y + 38, CYAN, false);
        }
        drawMiniBar(g, infoX, y + h - 9, x + w - 8 - infoX, 2, ratio, CYAN);

        // Armour pips appear only after the analysis completes: one pip per whole point of armour,
        // up to ten.
        if (Mark85ClientEvents.analysisCompleteFor(target)) {
            int armor = Mth.m_14107_(target.m_21133_(Attributes.f_22284_));
            int statusColor = target instanceof Mob mob && mob.m_5448_() != null ? RED : target.m_6060_() ? GOLD : GREEN;
            for (int i = 0; i < Math.min(10, armor); i++) {
                g.m_280509_(infoX + i * 6, y + (rich ? 55 : 34), infoX + 4 + i * 6, y + (rich ? 58 : 37), CYAN);
            }
        }
    }

    /**
     * Red damage vignette, streaks and warning glyphs. Their strength follows a severity value
     * built from suit integrity, an offline arc and the player's recent hurt counter.
     */
    private static void renderDamageWarnings(GuiGraphics g, Font font, int width, int height, ItemStack stack) {
        float integrity = Mark85Data.deployedIntegrity(stack);
        Player player = Minecraft.m_91087_().f_91074_;
        int tick = player == null ? 0 : player.f_19797_;
        float hurtFlash = player == null ? 0.0F : Math.max(0.0F, player.f_20916_ - 5.0F) / 10.0F;
        // Damage severity rises from 0 at integrity 0.58 to 1 at integrity 0, and is always 1 with
        // the arc offline. Integrity 0.29 gives 0.5.
        float damage = Mark85Data.arcOffline(stack)
                ? 1.0F
                : Mth.m_14036_((0.58F - integrity) / 0.58F, 0.0F, 1.0F);
        // A hit flash only counts once integrity is below 0.48 or the arc is offline, and then at
        // 0.32 of its value. The larger of the two severities wins.
        float severity = Math.max(hurtFlash * (integrity < 0.48F || Mark85Data.arcOffline(stack) ? 0.32F : 0.0F), damage);
        // Severity of 0.24 or less draws nothing, which covers integrity down to about 0.44.
        if (severity <= 0.24F) return;

        int blink = tick % 20;
        // Alpha rises in three steps as severity passes 0.38 and 0.72. The red tone switches every
        // 10 counts of f_19797_ to blink.
        int alpha = severity > 0.72F ? 0xAA000000 : severity > 0.38F ? 0x77000000 : 0x4B000000;
        int red = alpha | ((blink < 10 ? 0xFF3348 : 0xB51A2B));
        // Border thickness is 6 px plus 12 px times severity. Integrity 0.2 gives severity about
        // 0.66, so the border is 14 px thick, with the 0x77 alpha and 7 streaks.
        int vignette = 6 + Math.round(severity * 12.0F);
        g.m_280509_(0, 0, width, vignette, red);
        g.m_280509_(0, height - vignette, width, height, red);
        g.m_280509_(0, 0, vignette, height, red);
        g.m_280509_(width - vignette, 0, width, height, red);

        int cx = width / 2;
        int cy = height / 2;
        int jitter = Math.round(Mth.m_14031_(tick * 1.7F) * severity * 5.0F);
        g.m_280509_(cx - 66 + jitter, cy - 48, cx - 28 + jitter, cy - 44, RED);
        g.m_280509_(cx + 28 - jitter, cy - 48, cx + 66 - jitter, cy - 44, RED);
        g.m_280509_(cx - 66 - jitter, cy + 44, cx - 28 - jitter, cy + 48, RED);
        g.m_280509_(cx + 28 + jitter, cy + 44, cx + 66 + jitter, cy + 48, RED);

        // Streak positions come from the f_19797_ count and the streak index, so they move every
        // count but repeat for the same value.
        if (severity > 0.38F) {
            int streaks = 2 + Math.round(severity * 7.0F);
            for (int i = 0; i < streaks; i++) {
                int seed = tick * (17 + i * 11) + i * 47;
                // floorMod keeps each streak on screen even for negative seeds. Math.max stops the
                // modulus from reaching zero on tiny windows.
                int y = Math.floorMod(seed, Math.max(1, height - chatLift() - 28)) + 10;
                int length = 38 + Math.floorMod(seed / 3, 124);
                int sx = Math.floorMod(seed / 5, Math.max(1, width - length));
                int noise = i % 3 == 0 ? 0xAAFF3348 : i % 3 == 1 ? 0x6637E9FF : 0x55FFFFFF;
                g.m_280509_(sx, y, sx + length, y + 1 + (i % 2), noise);
            }
        }

        if (severity > 0.36F) {
            drawWarningGlyph(g, cx - 88, cy, RED);
            drawWarningGlyph(g, cx + 88, cy, RED);
            int w = 70;
            int h = 18;
            int x = cx - w / 2 + jitter;
            int y = cy - 70;
            miniPanel(g, x, y, w, h, RED);
            String label = Component.m_237115_(Mark85Data.arcOffline(stack)
                    ? "hud.ironmanmark85.damage.arc"
                    : "hud.ironmanmark85.damage.impact").getString();
            g.m_280137_(font, label, x + w / 2, y + 6, WHITE);
        }

        // Only the most severe state, above 0.58, adds the alternating red and gold ticker at the
        // bottom left.
        if (severity > 0.58F) {
            for (int i = 0; i < 7; i++) {
                int x = 18 + i * 17;
                int y = height - chatLift() - 34 - (i % 3) * 5;
                g.m_280509_(x, y, x + 9, y + 2, i % 2 == 0 ? RED : GOLD);
            }
        }
    }

    /**
     * Right-aligned row of 22 px panels, one for each deployed part below 62% integrity, plus an
     * arc panel when the reactor is offline.
     */
    private static void renderCriticalPartRibbon(GuiGraphics g, int width, int height, ItemStack stack) {
        int count = 0;
        for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part) && Mark85Data.partRatio(stack, part) < 0.62F) count++;
        }
        // Nothing is drawn when no deployed part is critical and the arc is online.
        if (count == 0 && !Mark85Data.arcOffline(stack)) return;
        // One extra slot is reserved for the arc panel. Two critical parts with the arc offline
        // give 3 slots, so the row starts at width − 100.
        int slots = Math.max(count, Mark85Data.arcOffline(stack) ? count + 1 : count);
        int x = width - 28 - slots * 24;
        int y = height - 43 - chatLift();
        int blink = Minecraft.m_91087_().f_91074_ == null ? 0 : Minecraft.m_91087_().f_91074_.f_19797_ % 18;
        // This filter must match the counting loop above, or the row will be mis-sized against the
        // right edge.
        for (Mark85Part part : Mark85Part.values()) {
            if (!Mark85Data.partDeployed(stack, part) || Mark85Data.partRatio(stack, part) >= 0.62F) continue;
            float ratio = Mark85Data.partRatio(stack, part);
            int color = ratio < 0.22F ? RED : ratio < 0.42F ? GOLD : CYAN;
            // Parts below 22% flash red for 9 of every 18 counts; their icon and bar keep the tier
            // colour.
            miniPanel(g, x, y, 22, 22, blink < 9 && ratio < 0.22F ? RED : color);
            drawPartIcon(g, x + 11, y + 10, part, color);
            drawMiniBar(g, x + 4, y + 18, 14, 2, ratio, color);
            x += 24;
        }
        if (Mark85Data.arcOffline(stack)) {
            miniPanel(g, x, y, 22, 22, RED);
            drawArcIcon(g, x + 11, y + 11, 0.0F, RED);
        }
    }

    /**
     * Jarvis suggestion box at the top right. It returns early when there is no suggestion.
     */
    private static void renderJarvisSuggestion(GuiGraphics g, Font font, int width, int height) {
        if (!Mark85Jarvis.hasSuggestion()) return;

        String text = Mark85Jarvis.getSuggestion();
        int textWidth = font.m_92895_(text);
        // Box width is the text width plus 18, with bounds 86 and 220. Longer text is cut with an
        // ellipsis.
        int w = Math.min(220, Math.max(86, textWidth + 18));
        int x = width - w - 18;
        int y = 4;

        miniPanel(g, x, y, w, 22, Mark85Jarvis.getSuggestionColor());
        g.m_280509_(x + 8, y + 7, x + 12, y + 11, Mark85Jarvis.getSuggestionColor());
        // 25 px are kept back for the colour marker and the padding.
        g.m_280056_(font, trim(font, text, w - 25), x + 18, y + 7, WHITE, false);
    }

    /**
     * Jarvis panel for the Mark7SuitEntity, in the right-hand visor slot. It shows assembly
     * progress, the state label, a status icon and a colour per part. With no tracked entity, it
     * falls back to values read from the worn stack.
     */
    private static void renderMark7Deployment(GuiGraphics g, Font font, int width, int height,
                                               ItemStack stack, Mark7SuitEntity mark7) {
        HolographicVisorLayout layout = HolographicVisorLayout.of(width, height);
        int w = layout.span();
        // True for the wider layouts (span 145 or more), which use the shorter 78-pixel height,
        // six icon columns and the version label.
        boolean wide = w >= 145;
        // Narrow layouts use three icon columns, so their two rows of parts need the tallest
        // panel.
        int h = layout.dense() ? 60 : wide ? 78 : 96;
        int x = layout.rightX();
        int y = layout.auxiliaryY();
        // Without an entity, the state is REMOTE_CONTROL when the stack is in remote control, and
        // IDLE otherwise.
        Mark7SuitState state = mark7 == null
                ? (Mark85Data.remoteControl(stack) ? Mark7SuitState.REMOTE_CONTROL : Mark7SuitState.IDLE)
                : mark7.suitState();
        int accent = state == Mark7SuitState.DAMAGED ? RED
                : state == Mark7SuitState.REMOTE_CONTROL ? GREEN : CYAN;
        // With no entity the bar is either full or empty. A fully deployed worn suit always reads
        // 100%, whatever the entity reports.
        int percent = mark7 == null ? (Mark85Data.allPartsDeployed(stack) ? 100 : 0) : mark7.assemblyPercent();
        if (Mark85Data.allPartsDeployed(stack)) percent = 100;

        g.m_280509_(x, y, x + w, y + h, 0x60081318);
        g.m_280509_(x, y, x + w, y + 1, accent);
        g.m_280056_(font, "J.A.R.V.I.S.", x + 10, y + 8, WHITE, false);
        if (wide) g.m_280056_(font, "MK" + Mark85Data.getSuitVersion(stack), x + w - 34, y + 8, accent, false);
        drawMiniBar(g, x + 10, y + (layout.dense() ? 21 : 25), w - 20, layout.dense() ? 2 : 4, percent / 100.0F, accent);
        // In JARVIS_AUTO the label names the entity's combat mode, built from the enum name
        // lower-cased with Locale.ROOT so the translation key does not depend on the system
        // locale.
        String stateText = state == Mark7SuitState.JARVIS_AUTO && mark7 != null
                ? Component.m_237115_("hud.ironmanmark85.combat." + mark7.combatMode().name().toLowerCase(Locale.ROOT)).getString()
                : stateLabelText(state);
        g.m_280056_(font, trim(font, stateText, w - 30),
                x + 10, y + (layout.dense() ? 27 : 34), accent, false);
        // The status icon is chosen in this order: remote control, then a compact shell, then the
        // default radar. Dense layouts leave it out.
        if (!layout.dense() && Mark85Data.remoteControl(stack)) {
            drawFlightAssistIcon(g, x + w - 18, y + 40, GREEN);
        } else if (!layout.dense() && mark7 != null && mark7.isCompactShell()) {
            drawFullSuitIcon(g, x + w - 18, y + 40, GOLD);
        } else if (!layout.dense()) {
            drawRadarIcon(g, x + w - 18, y + 40, accent);
        }

        // The part grid starts below the state text and moves up in dense layouts.
        int startY = y + (layout.dense() ? 44 : 54);
        int cell = 0;
        for (Mark85Part part : Mark85Part.values()) {
            // The arc reactor has no grid cell, and cell only counts the parts that are drawn.
            if (part == Mark85Part.ARC_REACTOR) continue;
            int columns = wide || layout.dense() ? 6 : 3;
            // Each icon is centred in its column. With w = 150 and six columns, each column is 142
            // / 6 = 23 px and the half-column is 142 / 12 = 11 px, so icons sit at x + 15, x + 38
            // and so on, with rows 23 px apart.
            int px = x + 4 + ((w - 8) / (columns * 2)) + (cell % columns) * ((w - 8) / columns);
            int py = startY + (cell / columns) * 23;
            int color = mark7PartStatusColor(stack, mark7, part);
            drawPartIcon(g, px, py, part, color);
            cell++;
        }
        // The reserve bar needs a live entity.
        if (mark7 != null) {
            drawMiniBar(g, x + 10, y + h - 8, w - 20, 3, mark7.reserveRatio(), GOLD);
        }
    }

    /**
     * Colour for one part cell in the Mark7 panel, checked in priority order. A part already on
     * the player wins, then a part on a called suit, then a part on a complete uncalled suit;
     * anything else is DIM.
     */
    private static int mark7PartStatusColor(ItemStack stack, Mark7SuitEntity mark7, Mark85Part part) {
        if (Mark85Data.partDeployed(stack, part)) {
            return Mark85Data.isPartBroken(stack, part) ? RED : GREEN;
        }
        // Parts on a called suit take their colour from the attach sequence: gold while unfolding
        // or aligning, green while attaching or locked, and red when damaged.
        if (mark7 != null && mark7.hasPart(part) && mark7.isCalled()) {
            return switch (mark7.suitState()) {
                case DAMAGED -> RED;
                case ATTACHING, LOCKED -> GREEN;
                case CURVE_ALIGN, PART_SEPARATION, UNFOLDING -> GOLD;
                default -> CYAN;
            };
        }
        // A complete suit that has not been called shows all of its parts as available in cyan, or
        // red if damaged.
        if (mark7 != null && mark7.hasPart(part) && mark7.getPartMask() == Mark7SuitEntity.allPartsMask()) {
            return mark7.suitState() == Mark7SuitState.DAMAGED ? RED : CYAN;
        }
        return DIM;
    }

    /**
     * Finds the nearest live Mark7SuitEntity owned by this player, matching the equipped suit
     * version and in an active state, and caches the result in the static tracking fields.
     */
    private static Mark7SuitEntity trackedMark7(Player player) {
        // Reuse the last lookup for up to 5 ticks while world, viewer and suit version stay the same
        if (trackedWorld == player.m_9236_() && player.m_20148_().equals(trackedViewer)
                && trackedSuitVersion == Mark85Data.getSuitVersion(Mark85Data.equipped(player))
                && player.f_19797_ >= trackedTick && player.f_19797_ - trackedTick < 5) {
            // Even on a cache hit, the suit's m_6084_ and ownership are checked again. A stale
            // entry therefore yields null without forcing a new search.
            return cachedTrackedSuit != null && cachedTrackedSuit.m_6084_()
                    && cachedTrackedSuit.isOwnedBy(player.m_20148_()) ? cachedTrackedSuit : null;
        }
        // The key is stored before the search, so a null result is also cached for five counts. A
        // f_19797_ value below trackedTick forces a fresh search.
        trackedWorld = player.m_9236_();
        trackedViewer = player.m_20148_();
        trackedTick = player.f_19797_;
        trackedSuitVersion = Mark85Data.getSuitVersion(Mark85Data.equipped(player));
        // The search box is the player's bounding box grown by 180, 96 and 180 through m_82377_.
        AABB area = player.m_20191_().m_82377_(180.0D, 96.0D, 180.0D);
        // The first filter keeps live suits owned by the player with the matching version. The
        // second keeps suits that are called or in one of the listed travelling, rescue or damage
        // states. The nearest suit by m_20280_ wins, and no match gives null.
        cachedTrackedSuit = player.m_9236_().m_6443_(Mark7SuitEntity.class, area,
                        suit -> suit.m_6084_() && suit.isOwnedBy(player.m_20148_())
                                && suit.suitVersion() == trackedSuitVersion).stream()
                .filter(suit -> suit.isCalled()
                        || suit.suitState() == Mark7SuitState.JARVIS_AUTO
                        || suit.suitState() == Mark7SuitState.RENDEZVOUS
                        || suit.suitState() == Mark7SuitState.RESCUING
                        || suit.suitState() == Mark7SuitState.RETURNING
                        || suit.suitState() == Mark7SuitState.REMOTE_CONTROL
                        || suit.suitState() == Mark7SuitState.COMPACT_FLIGHT
                        || suit.suitState() == Mark7SuitState.UNFOLDING
                        || suit.suitState() == Mark7SuitState.PART_SEPARATION
                        || suit.suitState() == Mark7SuitState.DAMAGED)
                .min(Comparator.comparingDouble(suit -> suit.m_20280_(player)))
                .orElse(null);
        return cachedTrackedSuit;
    }

    /**
     * Same result as stateLabelText.
     */
    private static String stateLabel(Mark7SuitState state) {
        return stateLabelText(state);
    }

    private static String stateLabelText(Mark7SuitState state) {
        return Component.m_237115_(mark7StateKey(state)).getString();
    }

    /**
     * Translation key for each Mark7SuitState. As a switch expression over the enum it must cover
     * every constant, so adding a state without a case will not compile.
     */
    private static String mark7StateKey(Mark7SuitState state) {
        return switch (state) {
            case IDLE -> "hud.ironmanmark85.mark42.state.idle";
            case CALLED -> "hud.ironmanmark85.mark42.state.called";
            case REMOTE_CONTROL -> "hud.ironmanmark85.mark42.state.remote_control";
            case JARVIS_AUTO -> "hud.ironmanmark85.mark42.state.jarvis_auto";
            case COMPACT_FLIGHT -> "hud.ironmanmark85.mark42.state.compact_flight";
            case HIGH_SPEED_APPROACH -> "hud.ironmanmark85.mark42.state.high_speed_approach";
            case RENDEZVOUS -> "hud.ironmanmark85.mark42.state.rendezvous";
            case DETACHING -> "hud.ironmanmark85.mark42.state.detaching";
            case UNFOLDING -> "hud.ironmanmark85.mark42.state.unfolding";
            case PART_SEPARATION -> "hud.ironmanmark85.mark42.state.part_separation";
            case CURVE_ALIGN -> "hud.ironmanmark85.mark42.state.curve_align";
            case ATTACHING -> "hud.ironmanmark85.mark42.state.attaching";
            // Both terminal states share the locked label.
            case FULLY_EQUIPPED, LOCKED -> "hud.ironmanmark85.mark42.state.locked";
            case RETURNING -> "hud.ironmanmark85.mark42.state.returning";
            case REFOLDING -> "hud.ironmanmark85.mark42.state.refolding";
            case RESCUING -> "hud.ironmanmark85.mark42.state.rescuing";
            case DAMAGED -> "hud.ironmanmark85.mark42.state.damaged";
        };
    }

    /**
     * Centred 216 × 166 diagnostics panel. It lists every Mark85Part with icon, short name,
     * integrity bar and rounded percentage, and highlights the row at selectedPartIndex.
     */
    private static void renderRepairMenu(GuiGraphics g, Font font, ItemStack stack, int width, int height) {
        Mark85Part[] parts = Mark85Part.values();
        int w = 216;
        int h = 166;
        int x = width / 2 - w / 2;
        // The top edge stays at least 12 px from the screen top on short windows.
        int y = Math.max(12, (height - h) / 2);
        miniPanel(g, x, y, w, h, GOLD);
        g.m_280614_(font, Component.m_237115_("hud.ironmanmark85.diagnostics"), x + 12, y + 8, GOLD, false);
        int selected = Mark85ClientEvents.selectedPartIndex();
        for (int i = 0; i < parts.length; i++) {
            Mark85Part part = parts[i];
            int lineY = y + 29 + i * 18;
            int color = partColor(stack, part);
            // The highlight covers the row from 2 px above to 14 px below its line; rows are 18 px
            // apart.
            if (selected == i) g.m_280509_(x + 8, lineY - 2, x + 208, lineY + 14, 0x4037E9FF);
            drawPartIcon(g, x + 19, lineY + 6, part, color);
            g.m_280056_(font, shortPartName(part), x + 34, lineY + 1, WHITE, false);
            drawMiniBar(g, x + 80, lineY + 4, 76, 5, Mark85Data.partRatio(stack, part), color);
            // The percentage is rounded from the ratio: 0.456 shows 46%.
            g.m_280056_(font, Math.round(Mark85Data.partRatio(stack, part) * 100.0F) + "%", x + 167, lineY + 1, color, false);
        }
    }

    /**
     * Radial deploy menu: slot 0 is the full suit, and slot i is part i − 1, placed 64 px from the
     * centre with the selected slot in gold.
     */
    private static void renderDeployWheel(GuiGraphics g, Font font, ItemStack stack, int width, int height) {
        int cx = width / 2;
        int cy = height / 2;
        int selected = Mark85ClientEvents.deployWheelIndex();
        drawRing(g, cx, cy, 46, 48, 1.0F, 0x8840EFFF, 64);
        // There is one more slot than there are parts, because slot 0 stands for deploying
        // everything.
        for (int i = 0; i < Mark85Part.values().length + 1; i++) {
            // Slots start at the top and are spaced evenly. With seven parts there are eight
            // slots, 45° apart, and on screen (y pointing down) they run clockwise.
            double angle = -Math.PI / 2.0D + i * (Math.PI * 2.0D / (Mark85Part.values().length + 1));
            int x = cx + (int) Math.round(Math.cos(angle) * 64.0D);
            int y = cy + (int) Math.round(Math.sin(angle) * 64.0D);
            int color = i == selected ? GOLD : CYAN;
            miniPanel(g, x - 14, y - 14, 28, 28, color);
            if (i == 0) {
                drawFullSuitIcon(g, x, y, color);
            } else {
                drawPartIcon(g, x, y, Mark85Part.values()[i - 1], color);
            }
        }
        // The label under the wheel follows the same offset by one as the slots.
        g.m_280137_(font, selected == 0
                ? Component.m_237115_("hud.ironmanmark85.deploy.all").getString()
                : shortPartName(Mark85Part.values()[selected - 1]), cx, cy + 31, WHITE);
    }

    /**
     * Border colour by priority: an offline arc beats shield mode, and shield mode beats attack
     * mode.
     */
    private static int accent(ItemStack stack) {
        if (Mark85Data.arcOffline(stack)) return RED;
        if (Mark85Data.shieldMode(stack)) return GREEN;
        if (Mark85Data.attackMode(stack)) return GOLD;
        return CYAN;
    }

    /**
     * Decides whether the visor HUD can show at all. It is used to gate most panels and chat
     * suppression.
     */
    private static boolean helmetHudOnline(ItemStack stack, float progress) {
        // Any one of these conditions disables the HUD: the camera is not ready, the helmet is
        // broken or open, the helmet animation is below 12, or the arc is offline.
        if (!VisorSystems.cameraReady(stack)) return false;
        if (Mark85Data.isPartBroken(stack, Mark85Part.HELMET)
                || Mark85Data.helmetOpen(stack)
                || Mark85Data.helmetAnim(stack) < 12
                || Mark85Data.arcOffline(stack)) return false;
        // Otherwise the helmet must be deployed, the suit transformed, or a mode active with
        // assembly at least 78% done.
        return Mark85Data.partDeployed(stack, Mark85Part.HELMET)
                || Mark85Data.transformed(stack)
                || Mark85Data.mode(stack) != 0 && progress >= 0.78F;
    }

    /**
     * Part block for the silhouette. An undeployed part outside any mode becomes a faint
     * placeholder. A part below 45% integrity gets a red line across its middle.
     */
    private static void partRect(GuiGraphics g, ItemStack stack, Mark85Part part, int x, int y, int w, int h, int color) {
        if (!Mark85Data.partDeployed(stack, part) && Mark85Data.mode(stack) == 0) {
            g.m_280509_(x, y, x + w, y + h, 0x3310BCEB);
            return;
        }
        g.m_280509_(x, y, x + w, y + h, color);
        // The red line sits at the block's vertical centre and is inset 1 px from each side.
        if (Mark85Data.partRatio(stack, part) < 0.45F) {
            g.m_280509_(x + 1, y + h / 2, x + w - 1, y + h / 2 + 1, RED);
        }
    }

    /**
     * Framed icon for the mode column: 0 weapon, 1 flight, 2 shield, 3 guard, and any other index
     * draws the radar.
     */
    private static void iconSlot(GuiGraphics g, int x, int y, int color, int icon) {
        miniPanel(g, x - 1, y - 1, 24, 24, color);
        int cx = x + 11;
        int cy = y + 11;
        switch (icon) {
            case 0 -> drawWeaponIcon(g, cx, cy, color);
            case 1 -> drawFlightAssistIcon(g, cx, cy, color);
            case 2 -> drawShieldIcon(g, cx, cy, color);
            case 3 -> drawGuardIcon(g, cx, cy, color);
            default -> drawRadarIcon(g, cx, cy, color);
        }
    }

    /**
     * Warning triangle built from rows that widen downward, with a centre mark and a dot below it.
     */
    private static void drawWarningGlyph(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx, cy - 12, cx + 2, cy - 10, color);
        g.m_280509_(cx - 4, cy - 8, cx + 6, cy - 6, color);
        g.m_280509_(cx - 8, cy - 4, cx + 10, cy - 2, color);
        g.m_280509_(cx - 12, cy, cx + 14, cy + 2, color);
        g.m_280509_(cx - 2, cy - 6, cx + 4, cy + 4, 0xAAFA391D);
        g.m_280509_(cx, cy + 6, cx + 2, cy + 9, color);
    }

    /**
     * Arc reactor gauge: a faint full ring behind a 52-segment ring filled to ratio. Ratio 0.5
     * lights 26 segments.
     */
    private static void drawArcIcon(GuiGraphics g, int cx, int cy, float ratio, int color) {
        drawRing(g, cx, cy, 14, 20, 1.0F, 0x5537E9FF, 42);
        drawRing(g, cx, cy, 17, 20, ratio, color, 52);
        g.m_280509_(cx - 3, cy - 3, cx + 4, cy + 4, GOLD);
        g.m_280509_(cx - 1, cy - 9, cx + 2, cy + 10, color);
    }

    /**
     * Nano gauge: a ring filled to ratio, six dots and a white centre.
     */
    private static void drawNanoIcon(GuiGraphics g, int cx, int cy, float ratio, int color) {
        drawRing(g, cx, cy, 14, 19, ratio, color, 46);
        for (int i = 0; i < 6; i++) {
            // Six dots 60° apart at radius 8.
            double a = i * 6.2831855F / 6.0D;
            int x = cx + (int) Math.round(Math.cos(a) * 8.0D);
            int y = cy + (int) Math.round(Math.sin(a) * 8.0D);
            g.m_280509_(x - 2, y - 2, x + 3, y + 3, color);
        }
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, WHITE);
    }

    private static void drawHelmetIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 8, cy - 7, cx + 9, cy + 5, color);
        g.m_280509_(cx - 6, cy - 2, cx + 7, cy + 1, 0xCC06151D);
        g.m_280509_(cx - 5, cy + 5, cx + 6, cy + 8, color);
    }

    private static void drawWeaponIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 9, cy - 1, cx + 6, cy + 2, color);
        g.m_280509_(cx + 5, cy - 4, cx + 9, cy + 5, color);
        g.m_280509_(cx - 6, cy + 3, cx - 2, cy + 7, color);
    }

    private static void drawSpiderIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 2, cy - 7, cx + 3, cy + 8, color);
        g.m_280509_(cx - 5, cy - 3, cx + 6, cy + 4, color);
        for (int i = 0; i < 4; i++) {
            int y = cy - 6 + i * 4;
            g.m_280509_(cx - 10 - i, y, cx - 4, y + 1, color);
            g.m_280509_(cx + 5, y, cx + 11 + i, y + 1, color);
        }
        g.m_280509_(cx - 3, cy - 10, cx + 4, cy - 7, color);
    }

    private static void drawWebIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 9, cy, cx + 10, cy + 1, color);
        g.m_280509_(cx, cy - 9, cx + 1, cy + 10, color);
        g.m_280509_(cx - 7, cy - 7, cx - 5, cy - 5, color);
        g.m_280509_(cx + 6, cy - 7, cx + 8, cy - 5, color);
        g.m_280509_(cx - 7, cy + 6, cx - 5, cy + 8, color);
        g.m_280509_(cx + 6, cy + 6, cx + 8, cy + 8, color);
        drawRing(g, cx, cy, 5, 6, 1.0F, color, 18);
    }

    /**
     * Icon for each Mark85Weapon. It is package-visible, so other classes can reuse the same
     * weapon glyphs.
     */
    static void drawWeaponVariantIcon(GuiGraphics g, int cx, int cy, Mark85Weapon weapon, int color) {
        switch (weapon) {
            case REPULSOR -> drawWeaponIcon(g, cx, cy, color);
            case UNIBEAM -> {
                drawRing(g, cx, cy, 6, 9, 1.0F, color, 28);
                g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, WHITE);
            }
            case MICRO_MISSILE -> drawMissileIcon(g, cx, cy, color);
            case ENERGY_BLADE -> drawBladeIcon(g, cx, cy, color);
            case LASER -> drawLaserIcon(g, cx, cy, color);
            case NUCLEAR_MISSILE -> drawNuclearIcon(g, cx, cy, color);
        }
    }

    /**
     * Lock-on panel in the right-hand visor slot. It shows the target name and its floored
     * coordinates and distance, with a pulsing gold frame.
     */
    private static void renderLockOn(GuiGraphics g, Font font, int width, int height) {
        LivingEntity target = Mark85ClientEvents.currentLockTarget();
        Player player = Minecraft.m_91087_().f_91074_;
        if (target == null || player == null) return;
        HolographicVisorLayout layout = HolographicVisorLayout.of(width, height);
        int x = layout.rightX();
        int y = layout.auxiliaryY();
        int w = layout.span();
        int h = 42;
        // Animation time is the f_19797_ count plus the client's m_91296_ value, scaled by 0.06
        // per count.
        float time = (player.f_19797_ + Minecraft.m_91087_().m_91296_()) * 0.06F;
        // The alpha byte pulses around 210, moving 35 either way, while the RGB stays gold. The
        // shift by 24 places the alpha in the top byte of the ARGB value.
        int glow = Math.round(210.0F + 35.0F * Mth.m_14031_(time)) << 24 | 0x00FFC843;
        g.m_280509_(x, y, x + w, y + 1, glow);
        g.m_280509_(x, y + 1, x + 1, y + h, glow);
        g.m_280509_(x + w - 12, y + h - 1, x + w, y + h, glow);

        StarkVisorInstruments.dial(g, x + 16, y + 17, 12, 1.0F, glow);
        drawMissileIcon(g, x + 16, y + 17, glow);
        // The localised text is cut to fit beside the 31 px icon area by m_92834_.
        String name = font.m_92834_(Component.m_237110_("hud.ironmanmark85.lock_on",
                target.m_5446_().getString()).getString(), w - 38);
        g.m_280056_(font, name, x + 31, y + 9, WHITE, false);
        String position = font.m_92834_(Component.m_237110_(
                "hud.ironmanmark85.lock_position",
                Mth.m_14107_(target.m_20185_()),
                Mth.m_14107_(target.m_20186_()),
                Mth.m_14107_(target.m_20189_()),
                Mth.m_14143_(target.m_20270_(player))).getString(), w - 18);
        g.m_280056_(font, position, x + 10, y + 27, DIM, false);
    }

    private static void drawMissileIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 8, cy - 2, cx + 5, cy + 3, color);
        g.m_280509_(cx + 5, cy - 1, cx + 9, cy + 2, color);
        g.m_280509_(cx - 7, cy - 5, cx - 3, cy - 2, color);
        g.m_280509_(cx - 7, cy + 3, cx - 3, cy + 6, color);
        g.m_280509_(cx - 11, cy - 1, cx - 8, cy + 2, RED);
    }

    private static void drawBladeIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 8, cy + 6, cx - 5, cy + 9, color);
        g.m_280509_(cx - 5, cy + 3, cx - 2, cy + 6, color);
        g.m_280509_(cx - 2, cy, cx + 1, cy + 3, color);
        g.m_280509_(cx + 1, cy - 3, cx + 4, cy, color);
        g.m_280509_(cx + 4, cy - 8, cx + 7, cy - 3, color);
    }

    private static void drawLaserIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 10, cy - 1, cx + 11, cy + 2, color);
        g.m_280509_(cx + 4, cy - 5, cx + 9, cy - 3, color);
        g.m_280509_(cx + 4, cy + 4, cx + 9, cy + 6, color);
        g.m_280509_(cx - 8, cy - 6, cx - 6, cy + 7, color);
        g.m_280509_(cx - 3, cy - 3, cx, cy + 4, WHITE);
    }

    private static void drawNuclearIcon(GuiGraphics g, int cx, int cy, int color) {
        drawRing(g, cx, cy, 11, 13, 1.0F, color, 32);
        g.m_280509_(cx - 2, cy - 10, cx + 3, cy - 2, color);
        g.m_280509_(cx - 9, cy + 4, cx - 2, cy + 8, color);
        g.m_280509_(cx + 3, cy + 4, cx + 10, cy + 8, color);
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, RED);
    }

    private static void drawFlightAssistIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 2, cy - 10, cx + 3, cy + 8, color);
        g.m_280509_(cx - 8, cy - 2, cx + 9, cy + 2, color);
        g.m_280509_(cx - 5, cy + 8, cx - 1, cy + 11, color);
        g.m_280509_(cx + 1, cy + 8, cx + 5, cy + 11, color);
    }

    private static void drawShieldIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 8, cy - 8, cx + 9, cy - 4, color);
        g.m_280509_(cx - 8, cy - 4, cx - 5, cy + 4, color);
        g.m_280509_(cx + 6, cy - 4, cx + 9, cy + 4, color);
        g.m_280509_(cx - 5, cy + 4, cx + 6, cy + 8, color);
        g.m_280509_(cx - 2, cy + 8, cx + 3, cy + 11, color);
    }

    private static void drawGuardIcon(GuiGraphics g, int cx, int cy, int color) {
        g.m_280509_(cx - 10, cy - 8, cx - 7, cy + 9, color);
        g.m_280509_(cx + 7, cy - 8, cx + 10, cy + 9, color);
        g.m_280509_(cx - 7, cy - 8, cx - 2, cy - 5, color);
        g.m_280509_(cx + 2, cy - 8, cx + 7, cy - 5, color);
        g.m_280509_(cx - 7, cy + 6, cx - 2, cy + 9, color);
        g.m_280509_(cx + 2, cy + 6, cx + 7, cy + 9, color);
    }

    private static void drawRadarIcon(GuiGraphics g, int cx, int cy, int color) {
        drawRing(g, cx, cy, 4, 5, 1.0F, color, 18);
        drawRing(g, cx, cy, 9, 10, 0.72F, color, 28);
        g.m_280509_(cx, cy - 9, cx + 2, cy + 1, color);
        g.m_280509_(cx, cy, cx + 8, cy + 2, color);
    }

    /**
     * Part glyphs centred on (cx, cy). The arms share one shape and the legs share another, so
     * they are told apart by position or colour only.
     */
    static void drawPartIcon(GuiGraphics g, int cx, int cy, Mark85Part part, int color) {
        switch (part) {
            case HELMET -> drawHelmetIcon(g, cx, cy, color);
            case CHEST -> g.m_280509_(cx - 7, cy - 8, cx + 8, cy + 8, color);
            case ARC_REACTOR -> drawArcIcon(g, cx, cy, 1.0F, color);
            case LEFT_ARM, RIGHT_ARM -> {
                g.m_280509_(cx - 3, cy - 9, cx + 4, cy + 9, color);
                g.m_280509_(cx - 5, cy + 5, cx + 6, cy + 9, color);
            }
            case LEFT_LEG, RIGHT_LEG -> {
                g.m_280509_(cx - 4, cy - 9, cx + 5, cy + 8, color);
                g.m_280509_(cx - 6, cy + 7, cx + 7, cy + 11, color);
            }
        }
    }

    /**
     * Full-suit glyph: the helmet icon moved up by 8, with a torso and two arms below it.
     */
    private static void drawFullSuitIcon(GuiGraphics g, int cx, int cy, int color) {
        drawPartIcon(g, cx, cy - 8, Mark85Part.HELMET, color);
        g.m_280509_(cx - 6, cy + 2, cx + 7, cy + 12, color);
        g.m_280509_(cx - 13, cy + 4, cx - 8, cy + 14, color);
        g.m_280509_(cx + 8, cy + 4, cx + 13, cy + 14, color);
    }

    /**
     * Four dots; the number lit is integrity × 4 rounded, with bounds 0 and 1 on integrity.
     * Integrity 0.6 gives 2.4, so two dots.
     */
    private static void drawIntegrityDots(GuiGraphics g, int x, int y, float integrity, int color) {
        int lit = Math.round(Mth.m_14036_(integrity, 0.0F, 1.0F) * 4.0F);
        for (int i = 0; i < 4; i++) {
            g.m_280509_(x + i * 5, y, x + i * 5 + 3, y + 3, i < lit ? color : 0x5533444C);
        }
    }

    /**
     * An undeployed part outside any mode reads DIM; otherwise the colour follows the part's
     * integrity ratio.
     */
    private static int partColor(ItemStack stack, Mark85Part part) {
        if (!Mark85Data.partDeployed(stack, part) && Mark85Data.mode(stack) == 0) {
            return DIM;
        }
        return partColor(Mark85Data.partRatio(stack, part));
    }

    /**
     * Zero or less is red, below 0.25 gold, below 0.55 cyan, and anything higher green. A ratio of
     * 0.3 is cyan.
     */
    private static int partColor(float ratio) {
        if (ratio <= 0.0F) return RED;
        if (ratio < 0.25F) return GOLD;
        if (ratio < 0.55F) return CYAN;
        return GREEN;
    }

    private static String shortPartName(Mark85Part part) {
        return Component.m_237115_("hud.ironmanmark85.part.short." + part.key()).getString();
    }

    /**
     * Fill fraction with bounds 0 and 1. A maximum of zero or less, or Integer.MAX_VALUE, counts
     * as full. Example: 250 of 1000 gives 0.25.
     */
    private static float ratio(int value, int max) {
        if (max <= 0 || max == Integer.MAX_VALUE) return 1.0F;
        return Mth.m_14036_((float) value / (float) max, 0.0F, 1.0F);
    }

    /**
     * Progress strictly between 0 and 1 maps linearly onto 0.35–1, so 0.5 gives 0.675; both
     * endpoints and any value outside them give 1.
     */
    private static float pulse(float progress) {
        if (progress <= 0.0F || progress >= 1.0F) return 1.0F;
        return 0.35F + progress * 0.65F;
    }

    /**
     * Panel body made of two PANEL areas offset by 4 px, which leaves the corners cut.
     */
    private static void miniPanel(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 4, y, x + w - 4, y + h, PANEL);
        g.m_280509_(x, y + 4, x + w, y + h - 4, PANEL);
        // Accent strokes at the top left and bottom right, at most 28 px from their corner. For w
        // = 184 the top stroke runs from x + 5 to x + 28.
        g.m_280509_(x + 5, y + 1, x + Math.min(w - 5, 28), y + 2, color);
        g.m_280509_(x + w - Math.min(w - 5, 28), y + h - 2, x + w - 5, y + h - 1, color);
    }

    /**
     * Dark track, then a fill of round(w × ratio) px from the left, with bounds 0 and 1 on ratio.
     * A 72 px bar at 0.5 fills 36 px; a zero fill draws only the track.
     */
    private static void drawMiniBar(GuiGraphics g, int x, int y, int w, int h, float ratio, int color) {
        g.m_280509_(x, y, x + w, y + h, 0x5518303B);
        // Rounding can light the whole bar slightly before ratio reaches 1: at w = 4, a ratio of
        // 0.9 already fills 4 px.
        int fill = Math.round(w * Mth.m_14036_(ratio, 0.0F, 1.0F));
        if (fill > 0) g.m_280509_(x, y, x + fill, y + h, color);
    }

    /**
     * Segmented arc starting at the top and running clockwise on screen. round(segments × ratio)
     * segments are lit, each with a 2 px mark at the inner radius.
     */
    private static void drawRing(GuiGraphics g, int cx, int cy, int inner, int outer, float ratio, int color, int segments) {
        // With 52 segments at ratio 0.5, 26 are lit.
        int active = Math.round(segments * Mth.m_14036_(ratio, 0.0F, 1.0F));
        for (int i = 0; i < active; i++) {
            double a = -Math.PI / 2.0D + i * (Math.PI * 2.0D / segments);
            int x1 = cx + (int) Math.round(Math.cos(a) * inner);
            int y1 = cy + (int) Math.round(Math.sin(a) * inner);
            int x2 = cx + (int) Math.round(Math.cos(a) * outer);
            int y2 = cy + (int) Math.round(Math.sin(a) * outer);
            g.m_280509_(x1, y1, x1 + 2, y1 + 2, color);
            // Only every third lit segment gets an outer dot. Segments 0, 3, … 24 give 9 dots for
            // the example above.
            if (i % 3 == 0) g.m_280509_(x2, y2, x2 + 1, y2 + 1, color);
        }
    }

    /**
     * Text that already fits is returned unchanged. Otherwise it is cut to the width left after
     * the three dots and the dots are added, so the result stays within width.
     */
    private static String trim(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) return text;
        String ellipsis = "...";
        int maxWidth = Math.max(0, width - font.m_92895_(ellipsis));
        return font.m_92834_(text, maxWidth) + ellipsis;
    }

    /**
     * Bottom inset for panels near the lower edge: 92 px while a chat screen is open, 24 px
     * otherwise.
     */
    private static int chatLift() {
        return chatOpen() ? 92 : 24;
    }

    private static boolean chatOpen() {
        return Minecraft.m_91087_().f_91080_ instanceof ChatScreen;
    }
}
