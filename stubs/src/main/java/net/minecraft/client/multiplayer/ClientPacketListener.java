package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener: the connection's online player list. */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public Collection<PlayerInfo> m_105142_() { return players.values(); }
}
