/*
 * Tells the server to deploy toward a target: the client sends a target id and a wheel index, and
 * the handler hands both, with the sending player, to Mark85ServerEvents.handleTargetDeploy on the
 * main thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Mark85TargetDeployPacket(int targetId, int wheelIndex) {
    public static void encode(Mark85TargetDeployPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.targetId);
        buf.m_130130_(packet.wheelIndex);
    }

    public static Mark85TargetDeployPacket decode(FriendlyByteBuf buf) {
        return new Mark85TargetDeployPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(Mark85TargetDeployPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Mark85ServerEvents.handleTargetDeploy(player, packet.targetId, packet.wheelIndex);
            }
        });
        // The packet is marked handled right after queueing, while the deploy itself runs later on
        // the main thread.
        context.setPacketHandled(true);
    }
}
