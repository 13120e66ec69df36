/*
 * Screen where the player picks a drone count and toggles assist or escort, then sends both to the
 * server in a DroneSupportPacket and closes. The count and assist fields hold the choice between
 * clicks; the init override builds the buttons around the screen centre and the render override
 * draws the title and current count above them.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.DroneSupportPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DroneRequestScreen extends Screen {
    /**
     * Starts at 2; the minus and plus buttons keep it within 1 to 10.
     */
    private int count = 2;
    private boolean assist = true;

    public DroneRequestScreen() {
        super(Component.m_237115_("drone.ironmanmark85.request"));
    }

    private Component tr(String key, Object... args) {
        return Component.m_237110_("drone.ironmanmark85." + key, args);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    protected void m_7856_() {
        // Every button is placed relative to the screen centre, so the layout follows the window
        // size each time init runs.
        int x = f_96543_ / 2;
        int y = f_96544_ / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> count = Math.max(1, count - 1))
                .m_252987_(x - 70, y - 12, 24, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> count = Math.min(10, count + 1))
                .m_252987_(x + 46, y - 12, 24, 20)
                .m_253136_());
        // The initial label is read from the field, so a rebuilt button shows the current choice
        // rather than resetting it.
        m_142416_(Button.m_253074_(tr(assist ? "assist" : "escort"), b -> {
            assist = !assist;
            // The button text is not re-evaluated on its own, so the label is replaced after every
            // toggle.
            b.m_93666_(tr(assist ? "assist" : "escort"));
        }).m_252987_(x - 70, y + 16, 140, 20).m_253136_());
        m_142416_(Button.m_253074_(tr("send"), b -> {
            // Sends the values as they stand at click time, then closes the screen.
            Mark85Network.CHANNEL.sendToServer(new DroneSupportPacket(count, assist));
            m_7379_();
        }).m_252987_(x - 70, y + 42, 140, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 43, 0xFFA6EDEE);
        g.m_280653_(f_96547_, tr("count", count), f_96543_ / 2, f_96544_ / 2 - 6, 0xFFFFFFFF);
        super.m_88315_(g, mx, my, partial);
    }
}
