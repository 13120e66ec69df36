package com.soldemex.ironmanmark85.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class Mark85NetworkTest {
    @Test
    void packetArrivesDecodedAtItsHandler() throws Exception {
        Launcher.boot(false);
        Launcher.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TIME_STONE.get()));
        // Action 1 with 5 seconds reaches WorldRewind.reserve only if both fields decode as sent.
        Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(1, 5, false));
        assertTrue(Launcher.player.f_8906_.sent.stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket chat
                && chat.content().getString().equals("message.ironmanmark85.time_reserved")));
    }
}
