/*
 * Sends a terminal roster as tag data from the server to the client, along with an open flag, and
 * hands both to SuitTerminalScreen.receive on the client thread.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.SuitTerminalScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SuitTerminalSnapshotPacket(CompoundTag data, boolean open)
{
	public static void encode(SuitTerminalSnapshotPacket packet, FriendlyByteBuf buf)
	{
		buf.m_130079_(packet.data);
		buf.writeBoolean(packet.open);
	}

	public static SuitTerminalSnapshotPacket decode(FriendlyByteBuf buf)
	{
		CompoundTag data=buf.m_130260_();
		// Decode rejects the whole packet when the tag is missing or when the Suits or Players
		// entries hold more than 128 items. For example, a roster of 129 suits throws instead of
		// reaching the screen. The tag is read before the flag, matching encode.
		if(data==null||data.m_128437_("Suits", 10).size()>128||data.m_128437_("Players", 10).size()>128)
			throw new IllegalArgumentException("Invalid terminal roster");
		return new SuitTerminalSnapshotPacket(data, buf.readBoolean());
	}

	public static void handle(SuitTerminalSnapshotPacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()->()->SuitTerminalScreen.receive(packet)));
		context.setPacketHandled(true);
	}
}
