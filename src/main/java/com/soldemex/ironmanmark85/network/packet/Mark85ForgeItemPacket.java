/*
 * Asks the server to start a nanoforge job: an item id and a count travel from the client, and the
 * handler passes them with the sending player to Mark85ServerEvents.startNanoforge, deferred to
 * the main thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Mark85ForgeItemPacket(ResourceLocation itemId, int count) {
    public static void encode(Mark85ForgeItemPacket packet, FriendlyByteBuf buf) {
        // Field order on the wire is id then count; decode must read the same sequence or the two
        // values come back mismatched.
        buf.m_130085_(packet.itemId);
        buf.m_130130_(packet.count);
    }

    public static Mark85ForgeItemPacket decode(FriendlyByteBuf buf) {
        return new Mark85ForgeItemPacket(buf.m_130281_(), buf.m_130242_());
    }

    public static void handle(Mark85ForgeItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                Mark85ServerEvents.startNanoforge(player, packet.itemId, packet.count);
            }
        });
        context.setPacketHandled(true);
    }
}
