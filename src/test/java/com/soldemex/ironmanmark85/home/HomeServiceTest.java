/*
 * Exercises HomeService through the routes the game uses. A single @BeforeAll boots client and
 * server, places the owner at (3.5, 65, -4.5) and builds one home that every test shares. The
 * tests act through the /ironhome command line, a click on the panel screen, a visitor's block
 * break and plain server ticks. Because the home, level and owner are shared, a test that changes
 * the owner's position, the player list or the home's power sets them back or resets them at its
 * end.
 */
package com.soldemex.ironmanmark85.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.client.HomePanelScreen;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.HomePacket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** HomeService reached as the game reaches it: the /ironhome command line, the panel's packet, a break and the level tick. */
class HomeServiceTest {
    private static final BlockPos ORIGIN = HomeFixture.ORIGIN;
    /**
     * Static so that the one level, owner and home set up in placeCore are seen by all test
     * methods.
     */
    private static ServerLevel level;
    private static ServerPlayer owner;
    private static HomeSavedData.Home home;

    @BeforeAll
    static void placeCore() throws Exception {
        // Booted with the client as well, which the panel test needs in order to open and click a
        // screen.
        Launcher.boot(true);
        level = Launcher.level;
        owner = Launcher.player;
        owner.m_6034_(3.5D, 65.0D, -4.5D);
        home = HomeFixture.placeCore(owner);
    }

    @Test
    void ironhomeCommandAllowsAndDeniesAVisitor() {
        // This UUID belongs to no joined player; the command grants and revokes by UUID alone.
        UUID visitor = new UUID(7L, 8L);
        // One command is sent with a leading slash and one without, so both forms must reach the
        // command. The replies come back as raw translation keys.
        assertEquals(List.of("home.ironmanmark85.allowed"), Launcher.runCommand("/ironhome " + home.id + " allow " + visitor));
        assertTrue(home.guests.contains(visitor));
        assertEquals(List.of("home.ironmanmark85.rejected"), Launcher.runCommand("ironhome " + home.id + " deny " + visitor));
        assertFalse(home.guests.contains(visitor));
    }

    @Test
    void panelTogglesSecurityAndShowsIt() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.m_91087_();
        // The main hand is emptied so that the use goes to the block at the given position rather
        // than to a held item.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The block at ORIGIN offset by (3, 1, -6) is the panel, used on its south face.
        owner.gameMode.useItemOn(InteractionHand.MAIN_HAND, ORIGIN.m_7918_(3, 1, -6), Direction.SOUTH);
        assertTrue(minecraft.f_91080_ instanceof HomePanelScreen, "using the panel opens it on the client");
        boolean security = home.security;
        // The button is found by comparing its message with the raw key, matching how the command
        // replies above also show keys rather than text.
        AbstractWidget button = minecraft.f_91080_.children.stream()
                .filter(w -> w.message.getString().equals("home.ironmanmark85.security")).findFirst().orElseThrow();
        // The click lands one pixel inside the button's top-left corner, with mouse button 0.
        minecraft.mouseClick(button.x + 1, button.y + 1, 0);
        assertEquals(!security, home.security, "its security button toggles security");
        // The screen keeps the server's reply in a private CompoundTag field, read by reflection
        // to see that the reply reached the panel.
        Field data = HomePanelScreen.class.getDeclaredField("data");
        data.setAccessible(true);
        assertEquals(!security, ((CompoundTag) data.get(minecraft.f_91080_)).m_128471_("Security"), "the reply updates the panel");
        // The screen is cleared so later tests start with no screen open.
        minecraft.f_91080_ = null;
        Mark85Network.CHANNEL.sendToServer(new HomePacket(home.id, 1));
    }

    @Test
    void visitorCannotBreakASecuredHome() {
        // A second, separate player with its own profile is added to the server's player list, so
        // it counts as a present player who is not the owner.
        ServerPlayer visitor = new ServerPlayer(Launcher.server, level, new GameProfile(new UUID(3L, 4L), "Visitor"));
        Launcher.server.m_6846_().placeNewPlayer(visitor);
        visitor.m_6034_(0.5D, 65.0D, -12.5D);
        // The wall block is at (4, 65, -8).
        BlockPos wall = ORIGIN.m_7918_(4, 1, -8);
        assertTrue(home.security);
        // destroyBlock returns false here because the break is cancelled before the block is
        // removed.
        assertFalse(visitor.gameMode.destroyBlock(wall), "the break is cancelled");
        assertFalse(level.m_8055_(wall).m_60795_(), "the wall stands");
        assertEquals(visitor.m_20148_(), home.alertTarget, "the home is alerted to the visitor");
        // The visitor is removed so later tests see only the owner.
        Launcher.server.m_6846_().remove(visitor);
    }

    @Test
    void levelTickOpensTheDoorForTheOwnerWhilePowered() {
        BlockPos door = ORIGIN.m_7918_(0, 1, -8);
        // The owner stands one block from the door along z, close enough for it to open.
        owner.m_6034_(0.5D, 65.0D, -9.0D);
        int power = home.power;
        // Twenty server ticks make one second, so with starting power P the home must end at P -
        // 10.
        for (int i = 0; i < 20; i++) Launcher.server.tick();
        assertEquals(power - 10, home.power, "a powered second costs 10");
        assertTrue(level.m_8055_(door).m_61143_(HomeSystemBlock.OPEN), "the door opens for its owner");
        // Power at zero for another second must close the door that was opened above.
        home.power = 0;
        for (int i = 0; i < 20; i++) Launcher.server.tick();
        assertFalse(level.m_8055_(door).m_61143_(HomeSystemBlock.OPEN), "without power the doors shut");
        // Power is set high rather than back to its old value, and the owner returns to the spot
        // used at setup, so tests run after this one find a powered home and the owner in place.
        home.power = 1_000_000;
        owner.m_6034_(3.5D, 65.0D, -4.5D);
    }
}
