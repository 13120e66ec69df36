package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl; there is no client, so it keeps the last packets sent. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    public final Deque<Packet<?>> sent = new ArrayDeque<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; }

    public void m_9829_(Packet<?> packet) {
        if (sent.size() == 256) sent.removeFirst();
        sent.addLast(packet);
    }
}
