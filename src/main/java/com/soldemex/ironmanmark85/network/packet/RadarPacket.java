/*
 * Carries radar traffic. The outer record is a client command holding an action number, a home
 * UUID, a target UUID and up to 16 suit UUIDs, and it goes to RadarService.act on the server.
 * Snapshot carries radar tag data to RadarScreen, serialized field by field through
 * RadarSnapshotCodec. Warning carries a point and a tick count to NuclearWarningOverlay. Both
 * client-bound handlers run on the main thread behind unsafeRunWhenOn(Dist.CLIENT).
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.NuclearWarningOverlay;
import com.soldemex.ironmanmark85.client.RadarScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RadarPacket(int action, java.util.UUID home, java.util.UUID target,
                          List<java.util.UUID> suits) {
    public static final java.util.UUID NONE = new java.util.UUID(0, 0);
    /**
     * Command numbers run from 0 to 7. decode does not check the action against them, so
     * RadarService.act receives whatever number was sent.
     */
    public static final int OPEN = 0, REFRESH = 1, DISPATCH = 2, RETURN = 3, CLOSE = 4,
            NUCLEAR = 5, MONITOR = 6, LOAD = 7;
    public static void encode(RadarPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.action); buffer.m_130077_(packet.home);
        // The suit count is written before the UUIDs so decode knows how many to read.
        buffer.m_130077_(packet.target); buffer.m_130130_(packet.suits.size());
        for (var suit : packet.suits) buffer.m_130077_(suit);
    }
    public static RadarPacket decode(FriendlyByteBuf buffer) {
        int action = buffer.m_130242_();
        var home = buffer.m_130259_(); var target = buffer.m_130259_();
        int count = buffer.m_130242_();
        // A negative count, or one above 16, makes decoding throw before the loop runs.
        if (count < 0 || count > 16) throw new IllegalArgumentException("Invalid radar command");
        var suits = new ArrayList<java.util.UUID>();
        for (int i = 0; i < count; i++) suits.add(buffer.m_130259_());
        return new RadarPacket(action, home, target, List.copyOf(suits));
    }
    public static void handle(RadarPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null) {
                com.soldemex.ironmanmark85.server.RadarService.act(context.getSender(), packet);
            }
        });
        context.setPacketHandled(true);
    }
    public record Snapshot(CompoundTag data, boolean open) {
        public static void encode(Snapshot s, FriendlyByteBuf b) {
            // The data goes through RadarSnapshotCodec rather than a whole-tag write, so only its
            // fixed fields cross the wire and every list arrives capped.
            RadarSnapshotCodec.write(b, s.data); b.writeBoolean(s.open);
        }
        public static Snapshot decode(FriendlyByteBuf b) {
            return new Snapshot(RadarSnapshotCodec.read(b), b.readBoolean());
        }
        public static void handle(Snapshot s, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context c = source.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    RadarScreen.receive(s)));
            c.setPacketHandled(true);
        }
    }
    public record Warning(Vec3 point, int ticks) {
        public static void encode(Warning w, FriendlyByteBuf b) {
            b.writeDouble(w.point.f_82479_); b.writeDouble(w.point.f_82480_); b.writeDouble(w.point.f_82481_);
            b.m_130130_(w.ticks);
        }
        public static Warning decode(FriendlyByteBuf b) {
            return new Warning(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    Math.max(0, Math.min(600, b.m_130242_())));
        }
        public static void handle(Warning w, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context c = source.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    NuclearWarningOverlay.receive(w)));
            c.setPacketHandled(true);
        }
    }
}
