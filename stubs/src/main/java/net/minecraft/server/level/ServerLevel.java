package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Stand-in for the host class net.minecraft.server.level.ServerLevel. It joins its server's levels when constructed. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        server.levels.add(this);
    }

    public MinecraftServer m_7654_() { return server; }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : m_8583_()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Every player here tracks every entity: each starts being seen by the players already present, and a joining player sees them all. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        for (Entity other : m_8583_()) {
            if (other == entity) continue;
            if (other instanceof ServerPlayer player) track(player, entity);
            if (entity instanceof ServerPlayer player) track(player, other);
        }
        return true;
    }

    private static void track(ServerPlayer player, Entity entity) {
        entity.m_6457_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    public void m_8647_(Entity entity) { entity.m_8119_(); }

    /** There is no client to show particles to. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /** Time moves on, then every live entity ticks. */
    @Override
    public void tick() {
        super.tick();
        for (Entity entity : m_8583_()) if (!entity.m_213877_()) m_8647_(entity);
    }
}
