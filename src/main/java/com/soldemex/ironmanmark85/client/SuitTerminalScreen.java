/*
 * Builds and draws a client screen that lists suits from a server snapshot tag and sends terminal
 * actions back over Mark85Network. Snapshots arrive through receive, which either refreshes the
 * open screen or opens a new one. The selected suit's UUID, the list page, the player target index
 * and the tab persist across widget builds in m_7856_, and every widget reads the current snapshot
 * through selectedRow. m_86600_ counts calls and requests a new snapshot with action 0. m_88315_
 * draws the detail panel for the selected row on top of the widgets.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.IntrusionLogic;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalPacket;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalSnapshotPacket;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class SuitTerminalScreen extends Screen {
    private CompoundTag snapshot;
    /**
     * Starts at SuitTerminalPacket.WORN; m_7856_ replaces it with the first row's Entity UUID if
     * no row matches.
     */
    private UUID selected = SuitTerminalPacket.WORN;
    private int page, targetIndex, refreshTicks, tab;
    private EditBox name;
    /**
     * Set by the name box's responder and cleared by row, tab and target buttons and by Save;
     * while set, both the periodic request and the rebuild on incoming snapshots are skipped.
     */
    private boolean editingName;

    private SuitTerminalScreen(CompoundTag data) {
        super(tr("screen.ironmanmark85.terminal"));
        snapshot = data;
    }

    public static void receive(SuitTerminalSnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // An open terminal screen keeps its selection, page and tab and only swaps in the new
        // data; with no terminal open, a snapshot is acted on only when packet.open() is true and
        // is otherwise dropped.
        if (mc.f_91080_ instanceof SuitTerminalScreen screen) {
            screen.snapshot = packet.data();
            if (!screen.editingName) screen.m_232761_();
        } else if (packet.open()) {
            mc.m_91152_(new SuitTerminalScreen(packet.data()));
        }
    }

    private static Component tr(String key) { return Component.m_237115_(key); }
    /**
     * Scans the Suits list for the row whose Entity UUID equals selected, and returns a fresh
     * empty compound when none matches, which callers detect with m_128456_.
     */
    private CompoundTag selectedRow() {
        for (Tag tag : snapshot.m_128437_("Suits", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag)tag;
            if (row.m_128342_("Entity").equals(selected)) return row;
        }
        return new CompoundTag();
    }
    /**
     * Every request carries the current selection, so a button's action goes to the suit that is
     * selected when it is pressed.
     */
    private void send(int action, int arg, String text) {
        Mark85Network.CHANNEL.sendToServer(new SuitTerminalPacket(action, selected, arg, text));
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() {
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) { m_7379_(); return; }
        // Periodically ask the server for a fresh snapshot unless the user is typing a name
        if (++refreshTicks >= 40 && !editingName) { refreshTicks = 0; send(0, 0, ""); }
        if (name != null) name.m_94120_();
    }

    @Override protected void m_7856_() {
        int x = 12; int y = 40;
        // For a width of 300, listWidth is min(146, max(80, 100)) = 100 and colX = 124; the same
        // listWidth formula fixes detailX in m_88315_.
        int listWidth = Math.min(146, Math.max(80, f_96543_ / 3)); int colX = x + listWidth + 12;
        // For a height of 240, maxLines = max(1, 140 / 22) = 6 suit buttons per page.
        ListTag rows = snapshot.m_128437_("Suits", Tag.TAG_COMPOUND); int maxLines = Math.max(1, (f_96544_ - 100) / 22);
        if (selectedRow().m_128456_() && !rows.isEmpty()) selected = rows.m_128728_(0).m_128342_("Entity");
        // Cleared so the tick call does not reach a box from an earlier build when this build
        // creates none.
        name = null;
        // The page buttons move page without bounds; this clamp pulls it back, so with 13 rows and
        // 6 per page a page of 5 becomes 12 / 6 = 2, and -1 becomes 0.
        page = Math.max(0, Math.min(page, Math.max(0, (rows.size() - 1) / maxLines)));
        for (int index = page * maxLines; index < Math.min(rows.size(), (page + 1) * maxLines); index++) {
            CompoundTag row = rows.m_128728_(index); UUID id = row.m_128342_("Entity");
            // Labels are cut to the list width minus 12 pixels of padding.
            String label = f_96547_.m_92834_(row.m_128461_("Name"), listWidth - 12);
            m_142416_(Button.m_253074_(Component.m_237113_(label), button -> { selected = id; editingName = false; m_232761_(); })
                    .m_252987_(x, y + (index - page * maxLines) * 22, listWidth, 20).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> { page--; m_232761_(); }).m_252987_(x, f_96544_ - 42, 30, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> { page++; m_232761_(); }).m_252987_(x + 34, f_96544_ - 42, 30, 20).m_253136_());

        // Without a selected row only the suit list and page buttons exist.
        CompoundTag row = selectedRow(); if (row.m_128456_()) return;
        int actionWidth = Math.max(80, f_96543_ - colX - 14); int actionY = 108;
        m_142416_(Button.m_253074_(tr("screen.ironmanmark85.terminal_diagnostics"), button -> { tab = 0; editingName = false; m_232761_(); })
                .m_252987_(colX, 30, actionWidth / 3 - 2, 18).m_253136_());
        m_142416_(Button.m_253074_(tr("screen.ironmanmark85.terminal_controls"), button -> { tab = 1; editingName = false; m_232761_(); })
                .m_252987_(colX + actionWidth / 3, 30, actionWidth / 3 - 2, 18).m_253136_());
        Button cameraButton = Button.m_253074_(tr("camera.ironmanmark85.connect"), button -> SuitCameraView.request(selected))
                .m_252987_(colX + actionWidth * 2 / 3, 30, actionWidth / 3, 18).m_253136_();
        // The camera button is disabled while the selected suit is Worn or Separated.
        cameraButton.f_93623_ = !row.m_128471_("Worn") && !row.m_128471_("Separated");
        m_142416_(cameraButton);
        // Tab 0 shows diagnostics drawn in m_88315_, so no control widgets are added.
        if (tab == 0) return;

        for (SuitPowerMode mode : SuitPowerMode.values()) {
            final int arg = mode.ordinal();
            Component modeLabel = tr("power.ironmanmark85." + mode.name().toLowerCase(Locale.ROOT));
            Button modeButton = Button.m_253074_(Component.m_237113_(f_96547_.m_92834_(modeLabel.getString(), actionWidth / 2 - 10)),
                            button -> send(1, arg, "")).m_252987_(colX + arg % 2 * (actionWidth / 2), 64 + (arg / 2) * 22, actionWidth / 2 - 2, 20).m_253136_();
            modeButton.m_257544_(Tooltip.m_257550_(modeLabel));
            // The button for the suit's current PowerMode is disabled, so only a change can be
            // sent.
            modeButton.f_93623_ = row.m_128451_("PowerMode") != arg;
            m_142416_(modeButton);
        }
        m_142416_(Button.m_253074_(tr("screen.ironmanmark85.first_aid"), button -> send(2, 0, "")).m_252987_(colX, actionY, actionWidth / 2 - 2, 20).m_253136_());
        m_142416_(Button.m_253074_(tr("screen.ironmanmark85.quarantine"), button -> send(6, 0, "")).m_252987_(colX + actionWidth / 2, actionY, actionWidth / 2, 20).m_253136_());

        // Naming, parking and rescue assignment are offered only for a suit that is not Worn.
        if (!row.m_128471_("Worn")) {
            name = new EditBox(f_96547_, colX, actionY + 24, actionWidth - 46, 20, tr("screen.ironmanmark85.suit_name"));
            name.m_94199_(32);
            name.m_94144_(row.m_128461_("Name"));
            name.m_94151_(value -> editingName = true);
            m_142416_(name);
            // Sends action 3 with the box text, limited to 32 characters, and clears editingName
            // so refreshes resume.
            m_142416_(Button.m_253074_(tr("screen.ironmanmark85.save"), button -> { send(3, 0, name.m_94155_()); editingName = false; })
                    .m_252987_(colX + actionWidth - 42, actionY + 24, 42, 20).m_253136_());
            m_142416_(Button.m_253074_(tr("screen.ironmanmark85.park"), button -> send(4, 0, ""))
                    .m_252987_(colX, actionY + 46, actionWidth, 20).m_253136_());

            ListTag players = snapshot.m_128437_("Players", Tag.TAG_COMPOUND);
            if (!players.isEmpty()) {
                // floorMod wraps the index the target button keeps raising: with 3 players an
                // index of 3 becomes 0.
                targetIndex = Math.floorMod(targetIndex, players.size());
                CompoundTag target = players.m_128728_(targetIndex);
                m_142416_(Button.m_253074_(Component.m_237113_(f_96547_.m_92834_(target.m_128461_("Name"), actionWidth - 10)),
                                button -> { targetIndex++; editingName = false; m_232761_(); })
                        .m_252987_(colX, actionY + 68, actionWidth, 20).m_253136_());
                // Sends action 5 with the shown player's UUID as text; the lambda captures that
                // target tag from this build.
                m_142416_(Button.m_253074_(tr("screen.ironmanmark85.rescue_assign"),
                                button -> send(5, 0, target.m_128342_("UUID").toString()))
                        .m_252987_(colX, actionY + 90, actionWidth, 20).m_253136_());
            }
        }
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xD5091118);
        graphics.m_280509_(12, 29, f_96543_ - 12, 30, 0xFF6CD6DF);
        graphics.m_280614_(f_96547_, f_96539_, 12, 12, 0xFFE8F3F7, false);

        // Equals colX from m_7856_ (12 + listWidth + 12), keeping text aligned with the buttons.
        int detailX = 24 + Math.min(146, Math.max(80, f_96543_ / 3)); int detailY = 52;
        CompoundTag row = selectedRow();
        if (!row.m_128456_()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.m_128461_("Name"), f_96543_ - detailX - 12), detailX, detailY, 0xFFE8F3F7, false);
            if (tab == 0) {
                // A Capacity of 0 is treated as 1 to avoid dividing by zero; Energy 750 of
                // Capacity 1000 shows 75%.
                int capacity = Math.max(1, row.m_128451_("Capacity"));
                graphics.m_280056_(f_96547_, tr("hud.ironmanmark85.power").getString() + " " + Math.round(row.m_128451_("Energy") * 100.0F / capacity) + "%", detailX, detailY + 14, 0xFF6CD6DF, false);
                BlockPos position = BlockPos.m_122022_(row.m_128454_("Position"));
                graphics.m_280056_(f_96547_, position.m_123341_() + " / " + position.m_123342_() + " / " + position.m_123343_(), detailX, detailY + 28, 0xFF9EB4C0, false);
                // Stage indexes outside the Stage enum are clamped to its first or last value, so
                // a bad tag cannot throw.
                CompoundTag intrusion = row.m_128469_("SuitOS"); int stageIndex = Math.max(0, Math.min(IntrusionLogic.Stage.values().length - 1, intrusion.m_128451_("Stage")));
                Component status = tr("os.ironmanmark85." + IntrusionLogic.Stage.values()[stageIndex].name().toLowerCase(Locale.ROOT));
                // Stage index 2 is drawn in red, the other stages in cyan.
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(status.getString(), f_96543_ - detailX - 14), detailX, detailY + 42, stageIndex == 2 ? 0xFFFF655E : 0xFF6CD6DF, false);
                // Hovering the coordinates line, from detailY + 28 up to but not including detailY
                // + 39, shows the Dimension string as a tooltip.
                if (mouseX >= detailX && mouseY >= detailY + 28 && mouseY < detailY + 39)
                    graphics.m_280557_(f_96547_, Component.m_237113_(row.m_128461_("Dimension")), mouseX, mouseY);

                // Bars take the width left after the 66-pixel label column and margins, with a
                // floor of 16 pixels.
                int barWidth = Math.max(16, f_96543_ - detailX - 90); int lineY = detailY + 60;
                for (Mark85Part part : Mark85Part.values()) {
                    int barX = detailX + 66; int barY = lineY + part.ordinal() * 16;
                    // Integrity is clamped to 0..1; at 0.25 on a 200-pixel bar the fill is 50
                    // pixels and red, since it is below 0.3.
                    float integrity = Math.max(0.0F, Math.min(1.0F, row.m_128457_(part.key())));
                    graphics.m_280056_(f_96547_, f_96547_.m_92834_(part.label().getString(), 62), detailX, barY - 2, 0xFFB9D8E6, false);
                    graphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0xFF253541);
                    graphics.m_280509_(barX, barY, barX + Math.round(barWidth * integrity), barY + 6, integrity < 0.3F ? 0xFFFF655E : 0xFF78D1B3);
                    if (mouseX >= barX && mouseX < barX + barWidth && mouseY >= barY && mouseY < barY + 6)
                        graphics.m_280557_(f_96547_, Component.m_237113_(part.label().getString() + " " + Math.round(integrity * 100.0F) + "%"), mouseX, mouseY);
                }
            }
        }
        // Called last so the widgets are drawn over the backdrop and detail text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
