/*
 * Screen opened by attacking with the time stone; it asks for a number of seconds and a self flag,
 * sends them in a TemporalControlPacket with first value 1 and closes. m_7856_ builds the widgets,
 * m_7043_ returns false, and m_88315_ draws the title and the seconds label above the widgets.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TimeStoneScreen extends Screen {
    public TimeStoneScreen() { super(Component.m_237115_("screen.ironmanmark85.temporal")); }

    @Override protected void m_7856_() {
        // Widgets sit in a 220-wide column centred horizontally, starting 48 above the middle.
        int x = f_96543_ / 2 - 110, y = f_96544_ / 2 - 48;
        EditBox seconds = new EditBox(f_96547_, x, y, 220, 20, Component.m_237115_("screen.ironmanmark85.temporal_seconds"));
        seconds.m_94199_(3);
        // The box may be empty or hold one to three digits, so parseInt below fails only on an
        // empty box, which is ignored.
        seconds.m_94153_(value -> value.isEmpty() || value.matches("[0-9]{1,3}"));
        seconds.m_94144_("30");
        m_142416_(seconds);
        Checkbox self = new Checkbox(x, y + 28, 220, 20, Component.m_237115_("screen.ironmanmark85.temporal_self"), true);
        m_142416_(self);
        m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.temporal_reserve"), button -> {
            int value;
            try { value = Integer.parseInt(seconds.m_94155_()); }
            catch (NumberFormatException ignored) { return; }
            // Only 1 to 120 is accepted although the box allows up to 999; an out-of-range value
            // recolours the box and keeps the screen open.
            if (value < 1 || value > 120) {
                seconds.m_94202_(0xFF5555);
                return;
            }
            // The checkbox, ticked by default, is sent as the boolean.
            Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(1, value, self.m_93840_()));
            m_7379_();
        }).m_252987_(x, y + 58, 220, 20).m_253136_());
        m_264313_(seconds);
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Title is drawn 82 above the middle and the label 65 above, over the column.
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 82, 0x75F0B2);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.ironmanmark85.temporal_seconds"), f_96543_ / 2, f_96544_ / 2 - 65, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }
}
