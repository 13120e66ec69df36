package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The entity the client's visor has locked on, by its id; -1 clears the lock. The server keeps it
 * as the target the player's missiles home on.
 */
public record Mark85LockTargetPacket(int entityId) {
    public static void encode(Mark85LockTargetPacket packet, FriendlyByteBuf buf) {
        // A varint carries -1 as well, in five bytes.
        buf.m_130130_(packet.entityId);
    }

    public static Mark85LockTargetPacket decode(FriendlyByteBuf buf) {
        // Read with the varint call that matches encode, so every id comes back as sent, -1
        // included.
        return new Mark85LockTargetPacket(buf.m_130242_());
    }

    public static void handle(Mark85LockTargetPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The id is resolved on the server thread, where the player's level can be read.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // setLockTarget validates the id; one naming no other living entity clears the
                // lock just as -1 does.
                Mark85ServerEvents.setLockTarget(player, packet.entityId);
            }
        });
        context.setPacketHandled(true);
    }
}
