/*
 * Pushes the server's rewind state to clients: an active flag, two long positions called cursor
 * and started, the operator's id and includeSelf. TemporalPlayback.receive consumes these on the
 * client thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.TemporalPlayback;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TemporalStatePacket(boolean active, long cursor, long started, UUID operator, boolean includeSelf)
{
	public static void encode(TemporalStatePacket packet, FriendlyByteBuf buf)
	{
		// Encode and decode walk the five fields in the same order. Unlike the owner in
		// TimeStopStatePacket, operator has no presence flag, so a value is expected here.
		buf.writeBoolean(packet.active);
		buf.writeLong(packet.cursor);
		buf.writeLong(packet.started);
		buf.m_130077_(packet.operator);
		buf.writeBoolean(packet.includeSelf);
	}

	public static TemporalStatePacket decode(FriendlyByteBuf buf)
	{
		return new TemporalStatePacket(buf.readBoolean(), buf.readLong(), buf.readLong(), buf.m_130259_(), buf.readBoolean());
	}

	public static void handle(TemporalStatePacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()->()->TemporalPlayback.receive(packet)));
		context.setPacketHandled(true);
	}
}
