/*
 * Carries a terminal command from a client to the server, where SuitTerminalService.act applies it
 * for the sending player. The action field holds one of the codes declared below, suit names the
 * target, and value and text are its arguments.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.SuitTerminalService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SuitTerminalPacket(int action, UUID suit, int value, String text)
{
	public static final UUID WORN=new UUID(0, 0);
	public static final int REFRESH=0;
	public static final int MODE=1;
	public static final int AID=2;
	public static final int NAME=3;
	public static final int PARK=4;
	public static final int RESCUE=5;
	public static final int QUARANTINE=6;

	public static void encode(SuitTerminalPacket packet, FriendlyByteBuf buf)
	{
		// The order here must mirror decode: action, suit, value, then text, with the same bound
		// of 64 passed on both sides.
		buf.m_130130_(packet.action);
		buf.m_130077_(packet.suit);
		buf.m_130130_(packet.value);
		buf.m_130072_(packet.text, 64);
	}

	public static SuitTerminalPacket decode(FriendlyByteBuf buf)
	{
		return new SuitTerminalPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), buf.m_130136_(64));
	}

	public static void handle(SuitTerminalPacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		// This runs on the main thread, and only when a sending player exists.
		context.enqueueWork(()->
		{
			if(context.getSender()!=null) SuitTerminalService.act(context.getSender(), packet);
		});
		context.setPacketHandled(true);
	}
}
