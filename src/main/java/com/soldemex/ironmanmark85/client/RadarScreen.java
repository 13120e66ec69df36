/*
 * Client-side tactical radar screen, driven by an NBT snapshot that the server pushes through
 * receive. Each frame reads that snapshot to draw a top-down contact plot, a detail panel with a
 * 3D preview of the target, a scrollable suit roster, three command buttons and an optional
 * missile bar. Ticks, clicks and closing send a RadarPacket carrying an action code plus the
 * current Home id, target and selected suits. The view state (target, selection and scroll) lives
 * on the screen instance, so it survives snapshot refreshes while the screen stays open.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * 战术雷达全息平板：浏览盔甲、调度无人机、选择追踪目标以及载入核导弹。
 */
public final class RadarScreen extends Screen {
    /**
     * Latest server snapshot, replaced whole by receive and read fresh by every draw and click.
     */
    private CompoundTag data;
    /**
     * Focused contact id; NONE means nothing is chosen, so contact() returns an empty tag unless a
     * contact carries that id.
     */
    private UUID target = RadarPacket.NONE;
    /**
     * Selected roster entity ids in click order, capped at 16 when adding and pruned each frame to
     * ids still listed under Suits.
     */
    private final Set<UUID> selected = new LinkedHashSet<>();
    /**
     * Screen tick counter that drives both the polling cadence and the sweep angle.
     */
    private int ticks;
    /**
     * Index of the first visible roster row; the mouse wheel may push it out of range, and render
     * clamps it back.
     */
    private int scroll;
    /**
     * Cached preview entity and the contact id it was built for, so a new entity is made only when
     * that id changes.
     */
    private LivingEntity preview;
    private UUID previewId;

    private RadarScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("radar.ironmanmark85." + key, args);
    }

    public static void receive(RadarPacket.Snapshot snapshot) {
        Minecraft mc = Minecraft.m_91087_();
        // An open radar only swaps its data, keeping target, selection and scroll; otherwise a
        // screen opens only when the snapshot asks for it.
        if (mc.f_91080_ instanceof RadarScreen s) s.data = snapshot.data();
        else if (snapshot.open()) mc.m_91152_(new RadarScreen(snapshot.data()));
    }

    /**
     * Returning false keeps the game running behind the tablet.
     */
    @Override public boolean m_7043_() { return false; }
    /**
     * Radar side in pixels: the smaller of height minus 96 and 53% of width minus 16, floored at
     * 80; at 854x480 that is min(384, 436) = 384.
     */
    private int size() { return Math.max(80, Math.min(f_96544_ - 96, (int) (f_96543_ * 0.53) - 16)); }
    private int right() { return size() + 25; }
    /**
     * Roster top sits 14 px below mid-height, kept between 120 and height minus 82; at 480 high it
     * is 254.
     */
    private int rosterY() { return Math.min(Math.max(120, f_96544_ / 2 + 14), f_96544_ - 82); }

    private void send(int action) {
        // The selection is copied so the packet does not share the mutable set.
        Mark85Network.CHANNEL.sendToServer(new RadarPacket(
                action, data.m_128342_("Home"), target, List.copyOf(selected)));
    }

    @Override
    public void m_86600_() {
        // Without a local player the screen closes itself, which also sends action 4.
        if (f_96541_.f_91074_ == null) { m_7379_(); return; }
        // Every tenth tick sends action 1, which at 20 ticks per second is twice a second.
        if (++ticks % 10 == 0) send(1);
    }

    @Override
    public void m_7379_() {
        send(4);
        super.m_7379_();
    }

    private int color(CompoundTag c) {
        // Kinds 1 to 3 get fixed colours; any other value falls to the gold default.
        return switch (c.m_128451_("Kind")) {
            case 1 -> 0xFFFF526B;
            case 2 -> 0xFF66D5B0;
            case 3 -> 0xFFFF263B;
            default -> 0xFFDDC977;
        };
    }

    /**
     * Linear scan by id; no match yields an empty tag, so callers test isEmpty rather than null.
     */
    private CompoundTag contact() {
        for (var t : data.m_128437_("Contacts", 10)) {
            CompoundTag c = (CompoundTag) t;
            if (c.m_128342_("Id").equals(target)) return c;
        }
        return new CompoundTag();
    }

    /**
     * Half the radar width spans Range blocks, so with size 384 and Range 64 a contact 32 blocks
     * east lands at 12 + 192 + 96 = 300.
     */
    private float px(CompoundTag c) {
        return 12f + size() / 2f + (float) ((c.m_128459_("X") - data.m_128459_("X")) * size() / (data.m_128451_("Range") * 2f));
    }

    private float py(CompoundTag c) {
        // Z maps downward from a 35 px top, so negative Z (north) is drawn upward under the N
        // label.
        return 35f + size() / 2f + (float) ((c.m_128459_("Z") - data.m_128459_("Z")) * size() / (data.m_128451_("Range") * 2f));
    }

    private String fit(String text, int width) {
        // Width is floored at 1 so narrow layouts never pass zero or a negative width to the font.
        return this.f_96547_.m_92834_(text, Math.max(1, width));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF008121A);
        int s = size();
        int x = right(), w = this.f_96543_ - x - 12;
        float cx = 12f + s / 2f, cy = 35f + s / 2f;
        g.m_280614_(this.f_96547_, this.f_96539_, 12, 12, 0xFFE7F9FF, false);
        g.m_280056_(this.f_96547_, data.m_128451_("Range") + " m", this.f_96543_ - 50, 12, 0xFF7DCBDF, false);
        // Four rings at one to four eighths of the side; the outer one touches the plot edge.
        for (int i = 1; i <= 4; i++) HolographicInk.arc(g, cx, cy, s * i / 8f, s * i / 8f, 0f, 360f, 0.7f, 0x554AA4BC);
        HolographicInk.line(g, cx, 35f, cx, 35 + s, 0.7f, 0x554AA4BC);
        HolographicInk.line(g, 12f, cy, 12 + s, cy, 0.7f, 0x554AA4BC);
        // The sweep turns 2 degrees per tick, and partial smooths it between ticks.
        float angle = (ticks + partial) * 2f;
        double rad = Math.toRadians(angle);
        HolographicInk.line(g, cx, cy, cx + (float) Math.cos(rad) * s / 2f,
                cy + (float) Math.sin(rad) * s / 2f, 1f, 0xAA65EECD);
        g.m_280056_(this.f_96547_, "N", (int) cx - 3, 28, 0xFF74CADB, false);
        CompoundTag hovered = null;
        for (var t : data.m_128437_("Contacts", 10)) {
            CompoundTag c = (CompoundTag) t;
            float X = px(c), Y = py(c);
            int color = color(c);
            boolean chosen = c.m_128342_("Id").equals(target);
            // The radius only sizes the rotating ring; the dot itself is always 3x3.
            float r = chosen ? 6f : (c.m_128451_("Kind") == 3 ? 4f : 2f);
            if (c.m_128451_("Kind") == 3 || chosen) {
                HolographicInk.arc(g, X, Y, r + 2f, r + 2f, angle, 280f, 1f, color);
            }
            g.m_280509_((int) X - 1, (int) Y - 1, (int) X + 2, (int) Y + 2, color);
            if (chosen) HolographicInk.brackets(g, X, Y, 15f, 15f, color);
            // The hover test uses 6 px, and the last contact in the list wins when dots overlap.
            if (Math.hypot(mx - X, my - Y) < 6) hovered = c;
        }
        HolographicInk.brackets(g, cx, cy, 6f, 6f, 0xFFBAF9F0);
        String legend = tr("legend").getString();
        g.m_280056_(this.f_96547_, fit(legend, s), 12, 40 + s, 0xFFB2CBD3, false);
        g.m_280509_(x - 8, 33, x - 7, this.f_96544_ - 29, 0xFF355362);
        // The panel shows a prompt with no target, a countdown while Wait is positive (Wait 30
        // shows 1.5 s), or full details.
        CompoundTag c = contact();
        if (c.m_128456_()) g.m_280056_(this.f_96547_, fit(tr("select").getString(), w),
                x, 39, 0xFF89B6C6, false);
        else if (c.m_128451_("Wait") > 0) g.m_280614_(this.f_96547_, tr("scanning",
                String.format(Locale.ROOT, "%.1f", c.m_128451_("Wait") / 20f)), x, 39, 0xFFEBCC79, false);
        else {
            g.m_280056_(this.f_96547_, fit(c.m_128461_("Name"), w), x, 37, color(c), false);
            // Distance includes Y, unlike the plot, which uses only X and Z.
            double distance = Math.sqrt(Math.pow(c.m_128459_("X") - data.m_128459_("X"), 2)
                    + Math.pow(c.m_128459_("Y") - data.m_128459_("Y"), 2)
                    + Math.pow(c.m_128459_("Z") - data.m_128459_("Z"), 2));
            g.m_280056_(this.f_96547_, Math.round(distance) + " m  "
                    + Math.round(c.m_128457_("Health")) + " / " + Math.round(c.m_128457_("MaxHealth")),
                    x, 50, 0xFFDCEDF2, false);
            if (c.m_128441_("Aggro")) g.m_280056_(this.f_96547_, fit(tr("aggro",
                    c.m_128461_("Aggro")).getString(), w), x, 62, 0xFFFF6B7C, false);
            renderPreview(g, c, x + w / 2, Math.min(rosterY() - 25, 148), mx, my);
        }
        int top = rosterY();
        // Rows are 28 px tall and fill down to height minus 54, at least one; at 480 high with top
        // 254 that gives 6 rows.
        int rows = Math.max(1, (this.f_96544_ - 54 - top) / 28);
        g.m_280614_(this.f_96547_, tr("suits"), x, top - 13, 0xFF8CE8E5, false);
        ListTag suits = data.m_128437_("Suits", 10);
        // Clamping keeps scroll between zero and the index that shows a full last page.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, suits.size() - rows)));
        HashSet<UUID> valid = new HashSet<>();
        for (var t : suits) valid.add(((CompoundTag) t).m_128342_("Entity"));
        // Selections whose suit left the roster are dropped, so packets name only listed ids.
        selected.retainAll(valid);
        for (int i = scroll; i < Math.min(suits.size(), scroll + rows); i++) {
            CompoundTag row = suits.m_128728_(i);
            int y = top + (i - scroll) * 28;
            boolean checked = selected.contains(row.m_128342_("Entity"));
            if (checked) g.m_280509_(x - 2, y - 2, this.f_96543_ - 10, y + 24, 0x66327878);
            String label = (checked ? "[x] " : "[ ] ") + row.m_128461_("Name") + " "
                    + Math.round(row.m_128451_("Energy") * 100f / Math.max(1, row.m_128451_("Capacity"))) + "%";
            boolean drone = row.m_128471_("Drone");
            boolean active = row.m_128471_("Active");
            // Drone rows leave 26 px for the camera icon.
            g.m_280056_(this.f_96547_, fit(label, w - (drone ? 26 : 0)), x, y, checked ? 0xFFC5FFEC : 0xFF91ADBE, false);
            if (drone) {
                // Active drones report Mode and inactive ones report Status; unknown values read
                // as monitoring or stored.
                String state = active ? switch (row.m_128451_("Mode")) {
                    case 2 -> "returning";
                    case 1 -> "attacking";
                    default -> "monitoring";
                } : switch (row.m_128451_("Status")) {
                    case 2 -> "rebuilding";
                    case 1 -> "linking";
                    default -> "stored";
                };
                int stateColor = active ? 0xFF70F5BB
                        : row.m_128451_("Status") == 2 ? 0xFFFFAB60 : 0xFF91ADBE;
                g.m_280056_(this.f_96547_, fit(tr("drone_state." + state).getString(), w - 26),
                        x, y + 12, stateColor, false);
                // The icon box starts at width minus 35, matching the camera column tested in the
                // click handler.
                int bx = this.f_96543_ - 33;
                int by = y + 2;
                int ink = active ? 0xFF8EEBE6 : 0xFF48616B;
                g.m_280509_(bx - 2, by - 2, bx + 21, by + 19, 0xFF152D38);
                HolographicInk.line(g, bx + 2, by + 3, bx + 13, by + 3, 1f, ink);
                HolographicInk.line(g, bx + 2, by + 12, bx + 13, by + 12, 1f, ink);
                HolographicInk.line(g, bx + 2, by + 3, bx + 2, by + 12, 1f, ink);
                HolographicInk.line(g, bx + 13, by + 3, bx + 13, by + 12, 1f, ink);
                HolographicInk.line(g, bx + 13, by + 6, bx + 18, by + 3, 1f, ink);
                HolographicInk.line(g, bx + 18, by + 3, bx + 18, by + 12, 1f, ink);
                HolographicInk.line(g, bx + 18, by + 12, bx + 13, by + 9, 1f, ink);
                if (mx >= bx - 2 && mx < bx + 21 && my >= by - 2 && my < by + 19) {
                    g.m_280557_(this.f_96547_, tr(active ? "camera" : "camera_unavailable"), mx, my);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // Three equal buttons share width minus 24, with each label centred at one sixth of
            // that span.
            int bx = 12 + i * (this.f_96543_ - 24) / 3;
            g.m_280509_(bx, this.f_96544_ - 46, bx + (this.f_96543_ - 24) / 3 - 3, this.f_96544_ - 28, 0xFF27474C);
            g.m_280653_(this.f_96547_, tr(i == 0 ? "dispatch"
                    : i == 1 ? "monitor" : "return"), bx + (this.f_96543_ - 24) / 6, this.f_96544_ - 41, 0xFFAAF6DE);
        }
        // The missile bar appears only while the snapshot's Home id is set.
        if (!data.m_128342_("Home").equals(RadarPacket.NONE)) {
            g.m_280509_(12, this.f_96544_ - 24, this.f_96543_ - 12, this.f_96544_ - 7, 0xFF4F1722);
            g.m_280653_(this.f_96547_, tr("nuclear", data.m_128451_("Missiles")),
                    this.f_96543_ / 2, this.f_96544_ - 19, 0xFFFFB6BC);
            if (my >= this.f_96544_ - 24 && my < this.f_96544_ - 7) {
                g.m_280557_(this.f_96547_, tr("load_missile"), mx, my);
            }
        }
        // A contact's name stays hidden while its Wait countdown runs.
        if (hovered != null) g.m_280557_(this.f_96547_, Component.m_237113_(hovered.m_128451_("Wait") > 0
                ? tr("scanning_short").getString() : hovered.m_128461_("Name")), mx, my);
        super.m_88315_(g, mx, my, partial);
        // The warning overlay is drawn after the widgets so it sits on top.
        NuclearWarningOverlay.render(g, this.f_96543_, this.f_96544_);
    }

    private void renderPreview(GuiGraphics g, CompoundTag row, int x, int y, int mx, int my) {
        // Preview entities need the client level, so nothing is built or drawn without one.
        if (f_96541_.f_91073_ == null) return;
        if (!row.m_128342_("Id").equals(previewId)) {
            previewId = row.m_128342_("Id");
            preview = null;
            // Players are previewed as a RemotePlayer built from the contact id and Name; other
            // contacts are created from the registry entry named by Type.
            if (row.m_128471_("Player")) {
                preview = new RemotePlayer(f_96541_.f_91073_,
                        new GameProfile(previewId, row.m_128461_("Name")));
            } else {
                EntityType<?> type = BuiltInRegistries.f_256780_
                        .m_7745_(ResourceLocation.m_135820_(row.m_128461_("Type")));
                Entity e = type.m_20615_(f_96541_.f_91073_);
                if (e instanceof LivingEntity l) preview = l;
            }
            if (preview != null) {
                preview.m_20242_(true);
                for (var t : row.m_128437_("Gear", 10)) {
                    CompoundTag gear = (CompoundTag) t;
                    int i = gear.m_128451_("Slot");
                    // Slot is an EquipmentSlot ordinal, and out-of-range values are skipped.
                    if (i >= 0 && i < EquipmentSlot.values().length) {
                        preview.m_8061_(EquipmentSlot.values()[i],
                                ItemStack.m_41712_(gear.m_128469_("Item")));
                    }
                }
            }
        }
        if (preview == null) return;
        // Wide mobs use 1.4 times their width as height, floored at 0.5, so a flat entity is not
        // scaled up without limit.
        float h = Math.max(0.5f, Math.max(preview.m_20206_(), preview.m_20205_() * 1.4f));
        // Scale fills the space above y minus 76, capped at 29; with y 148 and height 1.8 that
        // gives 40, capped to 29.
        int scale = (int) Math.min(29f, (y - 76) / h);
        // Below 8 px per block the model is too small, so it is skipped.
        if (scale < 8) return;
        // The mouse offsets from a point 35 px above the feet turn the model toward the cursor.
        InventoryScreen.m_274545_(g, x, y, scale, x - mx,
                y - 35 - my, preview);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only left and right buttons are handled; others go to the superclass.
        if (button != 0 && button != 1) return super.m_6375_(mx, my, button);
        if (my >= this.f_96544_ - 46 && my < this.f_96544_ - 28) {
            // Clicks left of x 12 give a negative index, which counts as the first button; on
            // width 854, x 500 gives 1 and sends 6.
            int index = (int) ((mx - 12) * 3 / (this.f_96543_ - 24));
            send(index <= 0 ? 2 : index == 1 ? 6 : 3);
            return true;
        }
        if (my >= this.f_96544_ - 24 && my < this.f_96544_ - 7
                && !data.m_128342_("Home").equals(RadarPacket.NONE)) {
            // On the missile bar, left click sends 5 and right click sends 7.
            send(button == 1 ? 7 : 5);
            return true;
        }
        for (var t : data.m_128437_("Contacts", 10)) {
            CompoundTag c = (CompoundTag) t;
            // Clicks use a 7 px radius, one pixel wider than hover.
            if (Math.hypot(mx - px(c), my - py(c)) < 7) {
                target = c.m_128342_("Id");
                // The target is set before sending, so a right click's action 2 already carries
                // the new target.
                if (button == 1) send(2);
                return true;
            }
        }
        if (mx >= right() && my >= rosterY() && my < this.f_96544_ - 54) {
            // Index counts 28 px rows from the roster top, offset by scroll.
            int i = scroll + (int) (my - rosterY()) / 28;
            ListTag rows = data.m_128437_("Suits", 10);
            if (i < rows.size()) {
                CompoundTag row = rows.m_128728_(i);
                UUID id = row.m_128342_("Entity");
                // A right click or a click in the camera column on a drone row opens its camera
                // only when it is active with a Camera id; otherwise the click is consumed.
                if ((button == 1 || mx >= this.f_96543_ - 35) && row.m_128471_("Drone")) {
                    if (row.m_128471_("Active") && row.m_128403_("Camera")) {
                        SuitCameraView.request(row.m_128342_("Camera"));
                    }
                    return true;
                }
                // A click toggles the suit: it is removed if present, otherwise added only while
                // fewer than 16 are selected.
                if (!selected.remove(id) && selected.size() < 16) selected.add(id);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Over the right panel each wheel notch moves one row, and wheeling up lowers scroll;
        // render clamps the result.
        if (x >= right()) {
            scroll -= (int) Math.signum(delta);
            return true;
        }
        return super.m_6050_(x, y, delta);
    }
}
