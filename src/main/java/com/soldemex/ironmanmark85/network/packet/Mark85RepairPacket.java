/*
 * Sends a repair request to the server as two ints, a mode and a part index; the handler turns the
 * index into a Mark85Part via byIndex and calls Mark85ServerEvents.repair for the sending player.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Mark85RepairPacket(int mode, int partIndex) {
    /**
     * Named values for mode; handle passes mode through to repair exactly as received.
     */
    public static final int USE_STOCK = 0;
    public static final int TRANSFER = 1;

    public static void encode(Mark85RepairPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.mode);
        buf.m_130130_(packet.partIndex);
    }

    public static Mark85RepairPacket decode(FriendlyByteBuf buf) {
        return new Mark85RepairPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(Mark85RepairPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // When getSender returns null, the request is ignored.
            ServerPlayer player = context.getSender();
            if (player != null) {
                Mark85ServerEvents.repair(player, packet.mode, Mark85Part.byIndex(packet.partIndex));
            }
        });
        context.setPacketHandled(true);
    }
}
