package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.event.level.ExplosionEvent. */
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    public static class Detonate extends ExplosionEvent {
        /**
         * Forge's Detonate also carries the list of entities the blast hits, which this stub
         * neither takes nor exposes.
         */
        public Detonate(Level level, Explosion explosion) { super(level, explosion); }

        public List<BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }
    }
}
