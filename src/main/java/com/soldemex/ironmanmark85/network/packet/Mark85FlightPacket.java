package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Flight input sent every tick while the suit flies or drives a remote Mark 7: forward and strafe
 * are -1, 0 or 1 (strafe positive to the left, as the movement keys give it), up and down are the
 * jump and sneak keys, brake is passed to the remote Mark 7 and boost is the sprint key.
 */
public record Mark85FlightPacket(float forward, float strafe, boolean up, boolean down, boolean brake, boolean boost) {
    public static void encode(Mark85FlightPacket packet, FriendlyByteBuf buf) {
        // Two floats, then four booleans, in a fixed order; decode reads them back the same way,
        // so a change on one side must be made on the other too.
        buf.writeFloat(packet.forward);
        buf.writeFloat(packet.strafe);
        buf.writeBoolean(packet.up);
        buf.writeBoolean(packet.down);
        buf.writeBoolean(packet.brake);
        buf.writeBoolean(packet.boost);
    }

    public static Mark85FlightPacket decode(FriendlyByteBuf buf) {
        // Reads in the order encode writes: the two axes, then up, down, brake and boost.
        return new Mark85FlightPacket(buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(Mark85FlightPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Flight moves the player, so it runs on the server thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet without a sending player is ignored inside the task.
            if (player != null) {
                Mark85ServerEvents.applyFlightInput(player, packet);
            }
        });
        // Marked handled at once; the flight itself runs later, when the server thread takes up
        // the queued work.
        context.setPacketHandled(true);
    }
}
