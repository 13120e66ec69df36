/*
 * Sends the time-stop owner and the set of exempt ids to clients, where
 * TemporalPlayback.receiveStop applies them on the client thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.TemporalPlayback;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TimeStopStatePacket(UUID owner, Set<UUID> exemptions)
{
	public static void encode(TimeStopStatePacket packet, FriendlyByteBuf buf)
	{
		// A boolean goes ahead of the owner so that a null owner can travel. With no owner only
		// false is written, and decode then yields null.
		buf.writeBoolean(packet.owner!=null);
		if(packet.owner!=null) buf.m_130077_(packet.owner);
		buf.m_236828_(packet.exemptions, (writer, id)->writer.m_130077_(id));
	}

	public static TimeStopStatePacket decode(FriendlyByteBuf buf)
	{
		return new TimeStopStatePacket(buf.readBoolean()?buf.m_130259_():null,
				Set.copyOf(buf.m_236838_(HashSet::new, FriendlyByteBuf::m_130259_)));
	}

	public static void handle(TimeStopStatePacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()->()->TemporalPlayback.receiveStop(packet)));
		context.setPacketHandled(true);
	}
}
