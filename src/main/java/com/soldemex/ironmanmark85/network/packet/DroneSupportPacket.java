/*
 * A client request for drone support from the server. decode rebuilds count and assist, and handle
 * passes them unchanged to HomeDefenseService.support for the sending player on the main thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.HomeDefenseService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DroneSupportPacket(int count, boolean assist) {
    public static void encode(DroneSupportPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.count); buffer.writeBoolean(packet.assist);
    }
    public static DroneSupportPacket decode(FriendlyByteBuf buffer) {
        return new DroneSupportPacket(buffer.m_130242_(), buffer.readBoolean());
    }
    public static void handle(DroneSupportPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            // getSender is null when the packet did not arrive from a player connection on the
            // server, so such a packet is dropped without effect.
            if (context.getSender() != null) {
                HomeDefenseService.support(context.getSender(), packet.count, packet.assist);
            }
        });
        context.setPacketHandled(true);
    }
}
