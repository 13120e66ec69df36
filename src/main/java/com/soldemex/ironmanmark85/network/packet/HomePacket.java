/*
 * Carries home-panel traffic in both directions. The outer record is a client request naming a
 * home, an action number and a visitor name, and it runs on the server through HomeService.
 * Snapshot carries a home's tag data and an open flag to HomePanelScreen.receive. Notice carries a
 * tick count to HomePanelScreen.notice. Snapshot and Notice check or clamp what they read before
 * any client code sees it.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.HomePanelScreen;
import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeService;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HomePacket(java.util.UUID home, int action, String visitor) {
    /**
     * Requests that name no visitor send an empty visitor string.
     */
    public HomePacket(java.util.UUID home, int action) { this(home, action, ""); }
    public static void encode(HomePacket packet, FriendlyByteBuf buffer) {
        // The visitor string is written with a cap of 36 and decode reads it with the same cap, so
        // changing one without the other breaks decoding.
        buffer.m_130077_(packet.home); buffer.m_130130_(packet.action); buffer.m_130072_(packet.visitor, 36);
    }
    public static HomePacket decode(FriendlyByteBuf buffer) {
        return new HomePacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(36));
    }
    public static void handle(HomePacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null) {
                // The nil UUID together with action 4 goes to navigateNearest, which takes no home
                // id. Every other pairing, including action 4 with a real home, goes to
                // HomeService.action.
                if (packet.home.equals(new java.util.UUID(0, 0)) && packet.action == 4) {
                    HomeService.navigateNearest(context.getSender());
                } else {
                    HomeService.action(context.getSender(), packet.home, packet.action, packet.visitor);
                }
            }
        });
        context.setPacketHandled(true);
    }
    public record Snapshot(CompoundTag data, boolean open) {
        public static void encode(Snapshot snapshot, FriendlyByteBuf buffer) {
            buffer.m_130079_(snapshot.data); buffer.writeBoolean(snapshot.open);
        }
        public static Snapshot decode(FriendlyByteBuf buffer) {
            CompoundTag data = buffer.m_130260_();
            // Decoding throws and the snapshot is rejected if the tag is null, fails the Id check,
            // has more Devices entries than there are HomeDevice values, or has more than 128
            // GuestList entries.
            if (data == null || !data.m_128403_("Id") || data.m_128437_("Devices", 10).size() > HomeDevice.values().length
                    || data.m_128437_("GuestList", 10).size() > 128) {
                throw new IllegalArgumentException("Invalid home snapshot");
            }
            return new Snapshot(data, buffer.readBoolean());
        }
        public static void handle(Snapshot snapshot, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context context = source.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HomePanelScreen.receive(snapshot)));
            context.setPacketHandled(true);
        }
    }
    public record Notice(int ticks) {
        public static void encode(Notice notice, FriendlyByteBuf buffer) { buffer.m_130130_(notice.ticks); }
        /**
         * The tick count is clamped to 0..200, so 500 becomes 200 and -5 becomes 0.
         */
        public static Notice decode(FriendlyByteBuf buffer) { return new Notice(Math.max(0, Math.min(200, buffer.m_130242_()))); }
        public static void handle(Notice notice, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context context = source.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HomePanelScreen.notice(notice.ticks)));
            context.setPacketHandled(true);
        }
    }
}
