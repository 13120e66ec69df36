/*
 * Sends a terminal MODE request for the worn suit and checks the result on both ends: the chest
 * suit's power mode and the terminal screen's snapshot. The suit is deployed and owned by the
 * player, and the terminal is used before the packet is sent, so that a screen is open to take the
 * reply.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldemex.ironmanmark85.client.SuitTerminalScreen;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A terminal packet reaches SuitTerminalService, and its snapshot reply reaches the open terminal screen. */
class SuitTerminalServiceTest {
    @Test
    void modeActionSetsTheWornSuitsPowerMode() throws Exception {
        Launcher.boot(true);
        ServerPlayer player = Launcher.player;
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setOwner(suit, player.m_20148_());
        ItemStack terminal = new ItemStack(ModItems.SUIT_TERMINAL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, terminal);
        terminal.m_41720_().m_7203_(Launcher.level, player, InteractionHand.MAIN_HAND);
        Mark85Network.CHANNEL.sendToServer(new SuitTerminalPacket(SuitTerminalPacket.MODE, SuitTerminalPacket.WORN,
                SuitPowerMode.DEFENSE.ordinal(), ""));
        // No ticks pass between the send and this check, so the test relies on the packet being
        // handled within sendToServer.
        assertEquals(SuitPowerMode.DEFENSE, SuitOperatingSystem.powerMode(suit), "the worn suit takes the mode");
        // The field is read by name through reflection, so renaming the private field breaks this
        // test only at run time.
        Field snapshot = SuitTerminalScreen.class.getDeclaredField("snapshot");
        snapshot.setAccessible(true);
        // Field.get throws before any assertion if the object passed to it is null or is not a
        // SuitTerminalScreen.
        CompoundTag worn = ((CompoundTag) snapshot.get(Minecraft.m_91087_().f_91080_)).m_128437_("Suits", 10).m_128728_(0);
        assertEquals(SuitPowerMode.DEFENSE.ordinal(), worn.m_128451_("PowerMode"), "the refreshed screen shows it");
    }
}
