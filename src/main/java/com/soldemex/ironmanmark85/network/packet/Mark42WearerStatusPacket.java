/*
 * Sends the server's roster of wearer entries to the client, where Mark42DeploymentScreen.receive
 * takes the whole packet on the main thread. Each Entry holds a player UUID, an int mask and an
 * owned flag. On the wire the roster is a count followed by the entries in list order.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.Mark42DeploymentScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Compact roster of wearers for the Mark 42 deployment radial.
 */
public record Mark42WearerStatusPacket(List<Entry> entries) {
    /**
     * This field order matches the per-entry order that encode writes and decode reads.
     */
    public record Entry(UUID player, int mask, boolean owned) {}

    public static void encode(Mark42WearerStatusPacket packet, net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.m_130077_(entry.player); buf.m_130130_(entry.mask); buf.writeBoolean(entry.owned);
        }
    }

    public static Mark42WearerStatusPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // A count below zero or above 256 makes decoding throw before any entry is read, so a bad
        // count cannot drive a huge loop.
        if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid deployment roster size");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.m_130259_(), buf.m_130242_(), buf.readBoolean()));
        }
        // List.copyOf gives the packet an unmodifiable list.
        return new Mark42WearerStatusPacket(List.copyOf(entries));
    }

    public static void handle(Mark42WearerStatusPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Mark42DeploymentScreen.receive(packet)));
        context.setPacketHandled(true);
    }
}
