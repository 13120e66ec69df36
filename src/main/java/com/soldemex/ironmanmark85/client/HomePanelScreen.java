/*
 * Client-side control panel for one home, built from a CompoundTag snapshot that the server sends.
 * receive opens a new screen, refreshes the open one when the snapshot's Id matches, or closes it
 * when the snapshot is flagged Deleted. Every button sends a HomePacket carrying the home's Id and
 * a numeric action code, plus a name for guest actions. The screen never edits its data and only
 * shows the next snapshot. It has two layouts: a placement view when Placement is set, and a main
 * view that switches between a device list and a paged guest list. A static notice deadline,
 * measured in player ticks, is shared by every instance.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.HomePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class HomePanelScreen extends Screen {
    /**
     * Latest snapshot for this home. A refresh replaces it as a whole rather than merging into it.
     */
    private CompoundTag data;
    private int left;
    private int top;
    private int panelWidth;
    /**
     * Only switches the delete button's label. Action 3 is sent on every click, before and after
     * the switch.
     */
    private boolean confirmDelete;
    private boolean permissions;
    /**
     * Zero-based guest page, three guests per page. The arrow buttons can push it out of range,
     * and the next layout pulls it back.
     */
    private int guestPage;
    private EditBox visitor;
    /**
     * Static, so the deadline outlives any one screen. It is compared against the local player's
     * tick counter.
     */
    private static int noticeUntil;

    /**
     * Clamps the duration into 0..200 ticks. For example, counter 1000 with ticks 500 gives a
     * deadline of 1200. If there is no local player, the call does nothing.
     */
    public static void notice(int ticks) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) noticeUntil = player.f_19797_ + Math.max(0, Math.min(200, ticks));
    }

    /**
     * With deadline 1200, counter 1100 is active and counter 1200 is not. A counter far below the
     * deadline also fails the 200 check.
     */
    public static boolean noticeActive() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // deadlines further ahead than the 200-tick cap are ignored
        return player != null && noticeUntil > player.f_19797_ && noticeUntil - player.f_19797_ <= 200;
    }

    private HomePanelScreen(CompoundTag data) {
        super(Component.m_237115_("home.ironmanmark85.panel"));
        this.data = data.m_6426_();
    }

    /**
     * Deleted is checked first, so a deleted snapshot can never open a screen. Both other branches
     * compare Ids, so a snapshot for a different home leaves the open panel alone.
     */
    public static void receive(HomePacket.Snapshot packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (packet.data().m_128471_("Deleted")) {
            if (minecraft.f_91080_ instanceof HomePanelScreen current
                    && current.data.m_128342_("Id").equals(packet.data().m_128342_("Id"))) current.m_7379_();
        } else if (packet.open()) {
            minecraft.m_91152_(new HomePanelScreen(packet.data()));
        } else if (minecraft.f_91080_ instanceof HomePanelScreen current
                && current.data.m_128342_("Id").equals(packet.data().m_128342_("Id"))) {
            current.data = packet.data().m_6426_();
            current.m_232761_();
        }
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        // Width is capped at 350 with an 8px margin on each side, and the 224-tall panel is
        // centred with top at least 4. A 300-wide window gives panelWidth 284 and left 8.
        panelWidth = Math.min(350, f_96543_ - 16); left = (f_96543_ - panelWidth) / 2; top = Math.max(4, (f_96544_ - 224) / 2);
        // The placement view returns early and holds only the force and close buttons.
        if (data.m_128471_("Placement")) {
            Button force = m_142416_(Button.m_253074_(Component.m_237115_("home.ironmanmark85.force"),
                            button -> send(7)).m_252987_(left + 12, top + 166, panelWidth - 24, 22).m_253136_());
            // The force button is always added but is gated by ForceAllowed.
            force.f_93623_ = data.m_128471_("ForceAllowed");
            button("close", left + 12, top + 197, this::m_7379_); return;
        }
        // The right column of 112-wide buttons ends 10px inside the panel's right edge.
        int buttonLeft = left + panelWidth - 122;
        if (!permissions) m_142416_(Button.m_253074_(Component.m_237115_("home.ironmanmark85.install_equipment"),
                        button -> send(9)).m_252987_(left + 10, top + 165, Math.max(60, panelWidth - 152), 18).m_253136_());
        // The label names the view a click switches to. Flipping permissions changes which widgets
        // exist, so the layout is rebuilt.
        m_142416_(Button.m_253074_(Component.m_237115_(permissions ? "screen.ironmanmark85.terminal_diagnostics"
                        : "home.ironmanmark85.guests"), button -> {
            permissions = !permissions; m_232761_();
        }).m_252987_(left + 10, top + 39, Math.max(60, panelWidth - 152), 18).m_253136_());
        if (permissions) {
            visitor = new EditBox(f_96547_, left + 10, top + 63, Math.max(60, panelWidth - 152), 18,
                    Component.m_237115_("home.ironmanmark85.visitor"));
            visitor.m_94199_(36); m_142416_(visitor);
            // Sends action 5 with the box text exactly as typed.
            m_142416_(Button.m_253074_(Component.m_237115_("home.ironmanmark85.allow"),
                    button -> guest(5, visitor.m_94155_())).m_252987_(left + 10, top + 87, Math.max(60, panelWidth - 152), 20).m_253136_());
            int y = top + 117, index = 0;
            // Caps the page at the last non-empty one. With 7 guests that is (7-1)/3 = 2, and with
            // 0 guests it is 0.
            guestPage = Math.max(0, Math.min(guestPage, Math.max(0, (data.m_128437_("GuestList", 10).size() - 1) / 3)));
            for (var value : data.m_128437_("GuestList", 10)) {
                // Skips the earlier pages' entries. Rows sit at top+117, +137 and +157; the next
                // would be +177, which is past +174, so at most three rows are drawn.
                if (index++ < guestPage * 3) continue; if (y > top + 174) break;
                CompoundTag guest = (CompoundTag) value;
                // Removal (action 6) is keyed by the guest's Id, not the shown name.
                m_142416_(Button.m_253074_(Component.m_237113_(guest.m_128461_("Name") + "  x"),
                        button -> guest(6, guest.m_128342_("Id").toString())).m_252987_(left + 10, y, Math.max(60, panelWidth - 152), 18).m_253136_());
                y += 20;
            }
            m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> { guestPage--; m_232761_(); })
                    .m_252987_(left + 10, top + 177, 24, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> { guestPage++; m_232761_(); })
                    .m_252987_(left + 38, top + 177, 24, 18).m_253136_());
        }
        // Action codes here: 1 security, 2 defense, 4 return (which also closes the screen), 0
        // refresh. Elsewhere: 3 delete, 7 force, 8 repair toggle, 9 install.
        button("security", buttonLeft, top + 60, () -> send(1));
        button("defense", buttonLeft, top + 85, () -> send(2));
        button("return", buttonLeft, top + 110, () -> { send(4); m_7379_(); });
        button("refresh", buttonLeft, top + 135, () -> send(0));
        m_142416_(Button.m_253074_(Component.m_237115_(data.m_128471_("SelfRepair")
                ? "home.ironmanmark85.repairs_on" : "home.ironmanmark85.repairs_off"), button -> send(8))
                .m_252987_(buttonLeft, top + 157, 112, 16).m_253136_());
        button(confirmDelete ? "delete_confirm" : "delete", buttonLeft, top + 174, () -> {
            confirmDelete = true; send(3); m_232761_();
        });
        button("close", buttonLeft, top + 199, this::m_7379_);
    }

    private void button(String key, int x, int y, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237115_("home.ironmanmark85." + key),
                button -> action.run()).m_252987_(x, y, 112, 20).m_253136_());
    }
    private void send(int action) { Mark85Network.CHANNEL.sendToServer(new HomePacket(data.m_128342_("Id"), action)); }
    private void guest(int action, String name) {
        Mark85Network.CHANNEL.sendToServer(new HomePacket(data.m_128342_("Id"), action, name));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The panel is 224 tall with a 2px accent bar along its top.
        m_280273_(g);
        g.m_280509_(left, top, left + panelWidth, top + 224, 0xEE0A1117);
        g.m_280509_(left, top, left + panelWidth, top + 2, 0xFF53DDD3);
        if (data.m_128471_("Placement")) {
            g.m_280614_(f_96547_, Component.m_237115_("home.ironmanmark85.site_title"),
                    left + 12, top + 14, 0xFFFFBE61, false);
            // Reason supplies the suffix of the translation key.
            g.m_280554_(f_96547_, Component.m_237115_("home.ironmanmark85.site." + data.m_128461_("Reason")),
                    left + 12, top + 42, panelWidth - 24, 0xFFE6EDF4);
            g.m_280554_(f_96547_, Component.m_237115_(data.m_128471_("ForceAllowed")
                            ? "home.ironmanmark85.force_warning" : "home.ironmanmark85.force_protected"),
                    left + 12, top + 99, panelWidth - 24, 0xFF96B3C4);
            // Widgets are drawn after the background so the buttons sit on top.
            super.m_88315_(g, mouseX, mouseY, partial); return;
        }
        g.m_280614_(f_96547_, f_96539_, left + 10, top + 10, 0xFFF2F7FC, false);
        BlockPos origin = BlockPos.m_122022_(data.m_128454_("Origin"));
        g.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237110_("home.ironmanmark85.status",
                        data.m_128451_("Integrity"), data.m_128451_("Power")).getString(), panelWidth - 20),
                left + 10, top + 25, 0xFF67E9BF, false);
        int right = left + panelWidth - 132;
        int y = top + 61;
        // Device rows are 11px apart, starting at top+61 and stopping past top+153, so at most 9
        // are drawn. Names are trimmed to the space left of the button column, but never below
        // 40px.
        if (!permissions) for (var value : data.m_128437_("Devices", 10)) {
            if (y > top + 153) break; CompoundTag device = (CompoundTag) value;
            boolean online = device.m_128471_("Online");
            g.m_280509_(left + 10, y + 2, left + 14, y + 6, online ? 0xFF64EAB0 : 0xFFFF6068);
            String name = Component.m_237115_("block.ironmanmark85." + device.m_128461_("Id")).getString();
            g.m_280056_(f_96547_, f_96547_.m_92834_(name, Math.max(40, right - left - 27)), left + 20, y, 0xFFD5E8EF, false);
            y += 11;
        }
        if (!permissions) g.m_280056_(f_96547_, f_96547_.m_92834_(Component.m_237110_("home.ironmanmark85.repairs",
                data.m_128451_("RepairedBlocks")).getString(), Math.max(40, right - left - 17)),
                left + 10, top + 185, 0xFF67E9BF, false);
        g.m_280614_(f_96547_, Component.m_237110_("home.ironmanmark85.roster", data.m_128451_("Suits"),
                data.m_128451_("Guests")), left + 10, top + 197, 0xFF96B3C4, false);
        // An active alert replaces the origin coordinates line.
        if (data.m_128471_("Alert")) g.m_280614_(f_96547_, Component.m_237115_("home.ironmanmark85.alert"),
                left + 10, top + 211, 0xFFFF6068, false);
        else g.m_280056_(f_96547_, f_96547_.m_92834_(origin.m_123341_() + " / " + origin.m_123342_() + " / " + origin.m_123343_(),
                Math.max(40, panelWidth - 142)), left + 10, top + 211, 0xFF96B3C4, false);
        // Two 6px indicators above the button column light up when Security and Defense are set.
        g.m_280509_(left + panelWidth - 120, top + 43, left + panelWidth - 114, top + 49,
                data.m_128471_("Security") ? 0xFF67E9BF : 0xFF96B3C4);
        g.m_280509_(left + panelWidth - 105, top + 43, left + panelWidth - 99, top + 49,
                data.m_128471_("Defense") ? 0xFF67E9BF : 0xFF96B3C4);
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
