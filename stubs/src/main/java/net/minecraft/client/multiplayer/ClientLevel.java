package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    public void m_104639_(Entity entity) { entity.m_8119_(); }

    /** Time moves on, then every live entity ticks. */
    @Override
    public void tick() {
        super.tick();
        for (Entity entity : m_8583_()) if (!entity.m_213877_()) m_104639_(entity);
    }

    public Iterable<Entity> m_104735_() { return m_8583_(); }
    public Iterable<Entity> entitiesForRendering() { return m_104735_(); }

    public List<AbstractClientPlayer> m_6907_() {
        return m_8583_().stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }
}
