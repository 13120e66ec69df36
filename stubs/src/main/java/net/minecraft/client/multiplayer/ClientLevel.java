package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel. */
public class ClientLevel extends Level {
    /** The ids of the copies that follow the server's entities. */
    private final Set<Integer> followed = new HashSet<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    public void m_104639_(Entity entity) { entity.m_8119_(); }

    /** Time moves on, then every live entity ticks. */
    @Override
    public void tick() {
        super.tick();
        for (Entity entity : m_8583_()) if (!entity.m_213877_()) m_104639_(entity);
    }

    /**
     * Single player: the client copies follow the server level's entities, as the server's packets would bring them. Each entity
     * but the player's own gets a copy made from its type (same id and uuid) that takes its position, rotation and health; a copy
     * whose entity has left the server goes too.
     */
    public void follow(Level server, Entity own) {
        Set<Integer> live = new HashSet<>();
        for (Entity entity : server.m_8583_()) {
            if (entity.m_20148_().equals(own.m_20148_())) continue;
            live.add(entity.m_19879_());
            Entity copy = entities.get(entity.m_19879_());
            if (copy == null) {
                copy = entity.m_6095_().m_20615_(this);
                if (copy == null) continue;
                copy.setId(entity.m_19879_());
                copy.setUUID(entity.m_20148_());
                copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                if (!m_7967_(copy)) continue;
            }
            copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            copy.m_146922_(entity.m_146908_());
            copy.m_146926_(entity.m_146909_());
            if (copy instanceof LivingEntity living && entity instanceof LivingEntity original) living.m_21153_(original.m_21223_());
        }
        for (int id : List.copyOf(followed)) {
            Entity copy = entities.get(id);
            // Discarding it takes it out of this level.
            if (copy != null && !live.contains(id)) copy.m_146870_();
        }
        followed.clear();
        followed.addAll(live);
    }

    public Iterable<Entity> m_104735_() { return m_8583_(); }
    public Iterable<Entity> entitiesForRendering() { return m_104735_(); }

    public List<AbstractClientPlayer> m_6907_() {
        return m_8583_().stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }
}
