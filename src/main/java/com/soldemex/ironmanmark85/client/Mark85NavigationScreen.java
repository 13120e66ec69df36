/*
 * Lets the player choose an auto-flight destination either as typed X/Y/Z coordinates or as
 * another listed player's name, then sends the choice to the server and closes. Button handlers
 * and submit check the input first. Any rejected entry sets invalid instead, and the render method
 * then shows a red message.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.HomePacket;
import com.soldemex.ironmanmark85.network.packet.Mark85NavigatePacket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class Mark85NavigationScreen extends Screen {
    private EditBox xBox, yBox, zBox, playerBox;
    /**
     * Set by any rejected coordinate or player entry; nothing in this class clears it again.
     */
    private boolean invalid;

    @Override public boolean m_7043_() { return false; }

    public Mark85NavigationScreen() { super(Component.m_237115_("screen.ironmanmark85.navigation")); }

    @Override
    protected void m_7856_() {
        Player player = Minecraft.m_91087_().f_91074_;
        // Fields sit 50 px above centre: on a 240-high screen y is 70, so the buttons fall at 102,
        // 126 and 150 and the player row at 176.
        int cx = f_96543_ / 2, y = f_96544_ / 2 - 50;
        // Without a local player the fields fall back to 0, 80, 0; otherwise each holds that
        // coordinate passed through m_14107_.
        xBox = field(cx - 92, y, player == null ? 0 : Mth.m_14107_(player.m_20185_()));
        yBox = field(cx - 26, y, player == null ? 80 : Mth.m_14107_(player.m_20186_()));
        zBox = field(cx + 40, y, player == null ? 0 : Mth.m_14107_(player.m_20189_()));
        m_142416_(xBox); m_142416_(yBox); m_142416_(zBox);

        m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.navigation.auto_flight"), button -> submit())
                .m_252987_(cx - 72, y + 32, 144, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(cx - 72, y + 80, 144, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("home.ironmanmark85.return"), button -> {
            Mark85Network.CHANNEL.sendToServer(new HomePacket(new UUID(0L, 0L), 4));
            m_7379_();
        }).m_252987_(cx - 72, y + 56, 144, 20).m_253136_());

        m_264313_(xBox);
        playerBox = new EditBox(f_96547_, cx - 92, y + 106, 108, 18, Component.m_237115_("screen.ironmanmark85.navigation.player"));
        playerBox.m_94199_(16);
        playerBox.m_257771_(Component.m_237115_("screen.ironmanmark85.navigation.player"));
        m_142416_(playerBox);
        m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.navigation.go"), button -> {
            if (f_96541_.m_91403_() == null) return;
            // Compares trimmed text with listed names ignoring case and drops the local player's
            // own entry; a null local player rejects every entry, so the lookup misses.
            Optional<PlayerInfo> target = f_96541_.m_91403_().m_105142_().stream()
                    .filter(p -> p.m_105312_().getName().equalsIgnoreCase(playerBox.m_94155_().trim()))
                    .filter(p -> f_96541_.f_91074_ != null && !p.m_105312_().getId().equals(f_96541_.f_91074_.m_20148_()))
                    .findFirst();
            if (target.isEmpty()) { invalid = true; return; }
            Mark85Network.CHANNEL.sendToServer(new Mark85NavigatePacket(0, 0, 0, target.get().m_105312_().getId()));
            m_7379_();
        }).m_252987_(cx + 22, y + 106, 72, 18).m_253136_());
    }

    private EditBox field(int x, int y, int value) {
        EditBox box = new EditBox(f_96547_, x, y, 54, 18, Component.m_237119_());
        // Accepts an optional minus and at most eight digits, so values never overflow an int;
        // empty text or a lone minus also pass here and make parseInt throw in submit.
        box.m_94153_(text -> text.matches("-?\\d{0,8}"));
        box.m_94144_(Integer.toString(value));
        return box;
    }

    private void submit() {
        try {
            int x = Integer.parseInt(xBox.m_94155_()), y = Integer.parseInt(yBox.m_94155_()), z = Integer.parseInt(zBox.m_94155_());
            // A missing level, a y below m_141937_ or at or above m_151558_, or a position failing
            // the m_61937_ check all mark the input invalid.
            if (f_96541_.f_91073_ == null || y < f_96541_.f_91073_.m_141937_() || y >= f_96541_.f_91073_.m_151558_()
                    || !f_96541_.f_91073_.m_6857_().m_61937_(new BlockPos(x, y, z))) { invalid = true; return; }
            Mark85Network.CHANNEL.sendToServer(new Mark85NavigatePacket(x, y, z)); m_7379_();
        } catch (NumberFormatException ignored) { invalid = true; }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // These two key codes run the same submission as the auto-flight button and consume the
        // key.
        if (keyCode == 257 || keyCode == 335) { submit(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // On a 240-high screen y is 34: the panel spans 24 to 212, axis labels sit at 56 above the
        // fields at 70, and the error line at 196.
        int cx = f_96543_ / 2, y = f_96544_ / 2 - 86;
        graphics.m_280509_(cx - 120, y - 10, cx + 120, y + 178, 0xC8040A12);
        graphics.m_280509_(cx - 120, y - 10, cx + 120, y - 8, 0xFF37E9FF);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.ironmanmark85.navigation.title"), cx, y + 2, 0xFFEAFBFF);
        graphics.m_280056_(f_96547_, "X", cx - 92, y + 22, 0xFF37E9FF, false);
        graphics.m_280056_(f_96547_, "Y", cx - 26, y + 22, 0xFF37E9FF, false);
        graphics.m_280056_(f_96547_, "Z", cx + 40, y + 22, 0xFF37E9FF, false);
        if (invalid) graphics.m_280653_(f_96547_, Component.m_237115_("screen.ironmanmark85.navigation.invalid"), cx, y + 162, 0xFFFF6A70);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
