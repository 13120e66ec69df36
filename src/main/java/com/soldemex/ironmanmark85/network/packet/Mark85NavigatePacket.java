package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to auto-fly the sender's suit to a block position, or, when player is set, to
 * that online player; the coordinates are then unused.
 */
public record Mark85NavigatePacket(int x, int y, int z, UUID player) {
    /**
     * The all-zero UUID stands for no player, as in HomePacket, so a position request encodes the
     * same way as a player request.
     */
    private static final UUID NO_PLAYER = new UUID(0L, 0L);

    public Mark85NavigatePacket(int x, int y, int z) {
        // A position request carries NO_PLAYER, so both kinds of request share one wire layout.
        this(x, y, z, NO_PLAYER);
    }

    public static void encode(Mark85NavigatePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.x);
        buf.m_130130_(packet.y);
        buf.m_130130_(packet.z);
        // The UUID is always written, never optional, so decode can always read it.
        buf.m_130077_(packet.player);
    }

    public static Mark85NavigatePacket decode(FriendlyByteBuf buf) {
        // Decode order must match encode: x, y, z, then the player id.
        return new Mark85NavigatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130259_());
    }

    public static void handle(Mark85NavigatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The route is written into the worn suit and the target looked up among the server's
        // players, so both wait for the server thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // Any id other than NO_PLAYER is a player request; a player not online makes
            // navigateToPlayer do nothing.
            if (NO_PLAYER.equals(packet.player)) {
                Mark85ServerEvents.setNavigationTarget(player, packet.x, packet.y, packet.z);
            } else {
                Mark85ServerEvents.navigateToPlayer(player, packet.player);
            }
        });
        context.setPacketHandled(true);
    }
}
