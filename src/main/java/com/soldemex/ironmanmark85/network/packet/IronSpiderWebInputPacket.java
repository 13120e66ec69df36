/*
 * Carries the pressed state of two inputs, left and right, from a client to the server, where the
 * handler passes both flags to Mark85ServerEvents.handleIronSpiderWebInput for the sending player.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record IronSpiderWebInputPacket(boolean leftDown, boolean rightDown) {
    public static void encode(IronSpiderWebInputPacket packet, FriendlyByteBuf buf) {
        // Write order must match the read order in decode: left first, then right.
        buf.writeBoolean(packet.leftDown);
        buf.writeBoolean(packet.rightDown);
    }

    public static IronSpiderWebInputPacket decode(FriendlyByteBuf buf) {
        return new IronSpiderWebInputPacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(IronSpiderWebInputPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The game-state call is deferred to the main thread through enqueueWork rather than run
        // on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Mark85ServerEvents.handleIronSpiderWebInput(player, packet.leftDown, packet.rightDown);
            }
        });
        context.setPacketHandled(true);
    }
}
