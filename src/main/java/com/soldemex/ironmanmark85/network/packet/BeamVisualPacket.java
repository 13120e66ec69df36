/*
 * Carries a beam's start point, end point, weapon id and charge to the client, where handle passes
 * it to BeamTraceRenderer.add. Negative weapon ids from -106 to -101 stand for stones:
 * stoneVisualId builds them and stone reverses them. encode and decode must keep the same field
 * order: start, end, weapon, charge.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.render.BeamTraceRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BeamVisualPacket(Vec3 start, Vec3 end, int weapon, float charge) {
    /**
     * Weapon ids -101..-106 select a stone visual (stones 1..6) instead of
     * an armor weapon.
     */
    public static int stoneVisualId(int stone) {
        // The stone is clamped to 1..6 first, so stone 9 gives -106 and stone 0 gives -101.
        return -100 - Math.max(1, Math.min(6, stone));
    }

    public int stone() {
        // Reverses stoneVisualId, so weapon -103 yields 3. Any id outside -106..-101, including
        // ordinary weapon ids, yields 0.
        return weapon <= -101 && weapon >= -106 ? -100 - weapon : 0;
    }

    public static void encode(BeamVisualPacket value, FriendlyByteBuf buffer) {
        buffer.writeDouble(value.start.f_82479_); buffer.writeDouble(value.start.f_82480_); buffer.writeDouble(value.start.f_82481_);
        buffer.writeDouble(value.end.f_82479_); buffer.writeDouble(value.end.f_82480_); buffer.writeDouble(value.end.f_82481_);
        buffer.m_130130_(value.weapon); buffer.writeFloat(value.charge);
    }
    public static BeamVisualPacket decode(FriendlyByteBuf buffer) {
        return new BeamVisualPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.m_130242_(), buffer.readFloat());
    }
    public static void handle(BeamVisualPacket value, Supplier<NetworkEvent.Context> context) {
        // enqueueWork defers the call to the main thread. unsafeRunWhenOn(Dist.CLIENT) runs the
        // renderer call only on the client, so a dedicated server never loads the client renderer
        // class.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeamTraceRenderer.add(value)));
        context.get().setPacketHandled(true);
    }
}
