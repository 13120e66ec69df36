/*
 * Requests a beam shot from the server: the client sends which hand fired and how many ticks it
 * was charged, and the handler calls Mark85ServerEvents.fireBeam for the sending player on the
 * main thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Mark85BeamPacket(boolean rightHand, int chargeTicks) {
    public static void encode(Mark85BeamPacket packet, FriendlyByteBuf buf) {
        // The hand flag is written before the charge count, and decode reads them in that same
        // order.
        buf.writeBoolean(packet.rightHand);
        buf.m_130130_(packet.chargeTicks);
    }

    public static Mark85BeamPacket decode(FriendlyByteBuf buf) {
        return new Mark85BeamPacket(buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(Mark85BeamPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Mark85ServerEvents.fireBeam(player, packet.rightHand, packet.chargeTicks);
            }
        });
        context.setPacketHandled(true);
    }
}
