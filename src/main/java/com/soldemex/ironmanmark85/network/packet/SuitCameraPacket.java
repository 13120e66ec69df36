/*
 * Carries suit-camera traffic in both directions. The outer record takes a client request, an
 * action code and a suit id, to the server, where SuitCameraService.act handles it. The nested
 * Frame record brings an active flag and tag data back to the client for SuitCameraView.receive.
 * Each encode writes fields in declaration order and the matching decode reads them back in that
 * same order, so the two must change together.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.SuitCameraView;
import com.soldemex.ironmanmark85.server.SuitCameraService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SuitCameraPacket(int action, UUID suit)
{
	public static void encode(SuitCameraPacket packet, FriendlyByteBuf buf)
	{
		buf.m_130130_(packet.action);
		buf.m_130077_(packet.suit);
	}

	public static SuitCameraPacket decode(FriendlyByteBuf buf)
	{
		return new SuitCameraPacket(buf.m_130242_(), buf.m_130259_());
	}

	public static void handle(SuitCameraPacket packet, Supplier<NetworkEvent.Context> source)
	{
		NetworkEvent.Context context=source.get();
		// Work is queued onto the main thread instead of running on the network thread, and a
		// request with no sending player is dropped.
		context.enqueueWork(()->
		{
			if(context.getSender()!=null) SuitCameraService.act(context.getSender(), packet);
		});
		context.setPacketHandled(true);
	}

	public record Frame(boolean active, CompoundTag data)
	{
		public static void encode(Frame frame, FriendlyByteBuf buf)
		{
			buf.writeBoolean(frame.active);
			buf.m_130079_(frame.data);
		}

		public static Frame decode(FriendlyByteBuf buf)
		{
			boolean active=buf.readBoolean();
			CompoundTag data=buf.m_130260_();
			// A missing tag fails the whole packet here, so the view never receives a frame
			// without data.
			if(data==null) throw new IllegalArgumentException("Invalid camera frame");
			return new Frame(active, data);
		}

		public static void handle(Frame frame, Supplier<NetworkEvent.Context> source)
		{
			NetworkEvent.Context context=source.get();
			// DistExecutor reaches the client-only view class only on the client, so a dedicated
			// server never touches it.
			context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()->()->SuitCameraView.receive(frame)));
			context.setPacketHandled(true);
		}
	}
}
