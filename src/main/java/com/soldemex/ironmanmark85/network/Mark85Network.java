/*
 * Builds the mod's single Forge network channel and registers every packet type on it. Each
 * registerMessage call takes the next id from a static counter, so the order of the calls defines
 * the ids that both sides must share, and register has to run before any packet is sent.
 * Server-bound request packets sit beside their nested client-bound replies, and the final nine
 * types carry no direction restriction.
 */
package com.soldemex.ironmanmark85.network;

import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.network.packet.DroneSupportPacket;
import com.soldemex.ironmanmark85.network.packet.ForcedSuitStatePacket;
import com.soldemex.ironmanmark85.network.packet.HomePacket;
import com.soldemex.ironmanmark85.network.packet.IronSpiderWebInputPacket;
import com.soldemex.ironmanmark85.network.packet.Mark42PlayerDeployPacket;
import com.soldemex.ironmanmark85.network.packet.Mark42WearerStatusPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85BeamPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85FlightPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ForgeItemPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85LockTargetPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85NavigatePacket;
import com.soldemex.ironmanmark85.network.packet.Mark85RepairPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85TargetDeployPacket;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.soldemex.ironmanmark85.network.packet.SuitCameraPacket;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalPacket;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalSnapshotPacket;
import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;
import com.soldemex.ironmanmark85.network.packet.TemporalStatePacket;
import com.soldemex.ironmanmark85.network.packet.TimeStopStatePacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Mark85Network {
    /**
     * Client and server accept only an exact match of this string, so any change to the packet
     * list or its order calls for a new value here to keep mismatched peers from connecting.
     */
    private static final String PROTOCOL_VERSION = "20";

    /**
     * The supplier announces the local version; the first predicate is applied on the client and
     * the second on the server, and a mismatch refuses the connection.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("ironmanmark85", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version));

    /**
     * The counter is never reset, so ids start at 0 only on the first register call, and a second
     * call would continue numbering from where the first stopped.
     */
    private static int nextPacketId;

    private Mark85Network() {
    }

    /**
     * Twenty-seven registrations take ids 0 to 26 in call order, so inserting a line shifts every
     * id after it.
     */
    public static void register() {
        // The optional direction limits where a packet is accepted: PLAY_TO_SERVER packets are
        // taken only from clients, and PLAY_TO_CLIENT packets only from the server.
        CHANNEL.registerMessage(nextPacketId++, DroneSupportPacket.class, DroneSupportPacket::encode, DroneSupportPacket::decode, DroneSupportPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The radar group uses three ids: Warning (1) and Snapshot (3) go to the client, and the
        // request (2) goes to the server.
        CHANNEL.registerMessage(nextPacketId++, RadarPacket.Warning.class, RadarPacket.Warning::encode, RadarPacket.Warning::decode, RadarPacket.Warning::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, RadarPacket.class, RadarPacket::encode, RadarPacket::decode, RadarPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, RadarPacket.Snapshot.class, RadarPacket.Snapshot::encode, RadarPacket.Snapshot::decode, RadarPacket.Snapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Camera requests travel to the server, and the nested Frame comes back to the client on
        // the next id.
        CHANNEL.registerMessage(nextPacketId++, SuitCameraPacket.class, SuitCameraPacket::encode, SuitCameraPacket::decode, SuitCameraPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, SuitCameraPacket.Frame.class, SuitCameraPacket.Frame::encode, SuitCameraPacket.Frame::decode, SuitCameraPacket.Frame::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Time-stop and temporal state are pushed to clients, while TemporalControl is carried the
        // other way.
        CHANNEL.registerMessage(nextPacketId++, TimeStopStatePacket.class, TimeStopStatePacket::encode, TimeStopStatePacket::decode, TimeStopStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, TemporalStatePacket.class, TemporalStatePacket::encode, TemporalStatePacket::decode, TemporalStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, TemporalControlPacket.class, TemporalControlPacket::encode, TemporalControlPacket::decode, TemporalControlPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, ForcedSuitStatePacket.class, ForcedSuitStatePacket::encode, ForcedSuitStatePacket::decode, ForcedSuitStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Home follows the radar layout, with Notice and Snapshot sent to the client on either
        // side of the server-bound request.
        CHANNEL.registerMessage(nextPacketId++, HomePacket.Notice.class, HomePacket.Notice::encode, HomePacket.Notice::decode, HomePacket.Notice::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, HomePacket.class, HomePacket::encode, HomePacket::decode, HomePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, HomePacket.Snapshot.class, HomePacket.Snapshot::encode, HomePacket.Snapshot::decode, HomePacket.Snapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Terminal input goes to the server, and its snapshot returns as a separate class on its
        // own id rather than as a nested one.
        CHANNEL.registerMessage(nextPacketId++, SuitTerminalPacket.class, SuitTerminalPacket::encode, SuitTerminalPacket::decode, SuitTerminalPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, SuitTerminalSnapshotPacket.class, SuitTerminalSnapshotPacket::encode, SuitTerminalSnapshotPacket::decode, SuitTerminalSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Mark42 status is sent to the client, and deploy requests go to the server.
        CHANNEL.registerMessage(nextPacketId++, Mark42WearerStatusPacket.class, Mark42WearerStatusPacket::encode, Mark42WearerStatusPacket::decode, Mark42WearerStatusPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, Mark42PlayerDeployPacket.class, Mark42PlayerDeployPacket::encode, Mark42PlayerDeployPacket::decode, Mark42PlayerDeployPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // This is the last registration with a declared direction; the registrations after it have
        // none.
        CHANNEL.registerMessage(nextPacketId++, BeamVisualPacket.class, BeamVisualPacket::encode, BeamVisualPacket::decode, BeamVisualPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The remaining nine registrations pass no direction, so the channel accepts them
        // travelling either way.
        CHANNEL.registerMessage(nextPacketId++, Mark85ActionPacket.class, Mark85ActionPacket::encode, Mark85ActionPacket::decode, Mark85ActionPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85BeamPacket.class, Mark85BeamPacket::encode, Mark85BeamPacket::decode, Mark85BeamPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85RepairPacket.class, Mark85RepairPacket::encode, Mark85RepairPacket::decode, Mark85RepairPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85FlightPacket.class, Mark85FlightPacket::encode, Mark85FlightPacket::decode, Mark85FlightPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85ForgeItemPacket.class, Mark85ForgeItemPacket::encode, Mark85ForgeItemPacket::decode, Mark85ForgeItemPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85TargetDeployPacket.class, Mark85TargetDeployPacket::encode, Mark85TargetDeployPacket::decode, Mark85TargetDeployPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85LockTargetPacket.class, Mark85LockTargetPacket::encode, Mark85LockTargetPacket::decode, Mark85LockTargetPacket::handle);
        CHANNEL.registerMessage(nextPacketId++, Mark85NavigatePacket.class, Mark85NavigatePacket::encode, Mark85NavigatePacket::decode, Mark85NavigatePacket::handle);
        // This is the last id, 26, so a packet appended after this line takes 27 without shifting
        // any earlier id.
        CHANNEL.registerMessage(nextPacketId++, IronSpiderWebInputPacket.class, IronSpiderWebInputPacket::encode, IronSpiderWebInputPacket::decode, IronSpiderWebInputPacket::handle);
    }
}
