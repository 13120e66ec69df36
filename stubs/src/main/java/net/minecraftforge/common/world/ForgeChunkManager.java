package net.minecraftforge.common.world;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for the host class net.minecraftforge.common.world.ForgeChunkManager. */
public class ForgeChunkManager {
    public static final Set<List<Object>> TICKETS = new HashSet<>();

    /**
     * Only records the ticket in a set and loads no chunk.
     */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        List<Object> ticket = List.of(level, modId, owner, chunkX, chunkZ, ticking);
        return add ? TICKETS.add(ticket) : TICKETS.remove(ticket);
    }
}
