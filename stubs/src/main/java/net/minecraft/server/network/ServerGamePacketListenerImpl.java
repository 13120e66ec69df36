package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl; there is no client, so it keeps the last packets sent. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    public final Deque<Packet<?>> sent = new ArrayDeque<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; }

    /** The player's move packet from its client: the player goes where its client put it. */
    public void m_7185_(Vec3 position, float yaw, float pitch) { f_9743_.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch); }

    public void m_9829_(Packet<?> packet) {
        // Only the last 256 stay; the host sends packets out.
        if (sent.size() == 256) sent.removeFirst();
        sent.addLast(packet);
    }
}
