/*
 * Sends a time-control request from a client to the server and routes it by action to WorldRewind.
 * Action 0 goes to input, 1 goes to reserve with a count of seconds, and 2 goes to release;
 * includeSelf is passed to the first two.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.WorldRewind;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TemporalControlPacket(int action, int seconds, boolean includeSelf)
{
	public static void encode(TemporalControlPacket packet, FriendlyByteBuf buf)
	{
		buf.m_130130_(packet.action);
		buf.m_130130_(packet.seconds);
		buf.writeBoolean(packet.includeSelf);
	}

	public static TemporalControlPacket decode(FriendlyByteBuf buf)
	{
		return new TemporalControlPacket(buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
	}

	public static void handle(TemporalControlPacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		context.enqueueWork(()->
		{
			ServerPlayer player=context.getSender();
			if(player==null) return;
			// Any other action value matches no case and is ignored. The seconds field matters
			// only for action 1.
			switch(packet.action)
			{
				case 0 ->WorldRewind.input(player, packet.includeSelf);
				case 1 ->WorldRewind.reserve(player, packet.seconds, packet.includeSelf);
				case 2 ->WorldRewind.release(player);
			}
		});
		context.setPacketHandled(true);
	}
}
