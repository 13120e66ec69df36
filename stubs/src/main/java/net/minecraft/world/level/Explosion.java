package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** Stand-in for the host class net.minecraft.world.level.Explosion. Plain: every non-air block in the sphere is hit. */
public class Explosion {
    public final Level level;
    public final Entity source;
    public final double x, y, z;
    public final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /**
     * Ignores fire and interaction, and skips blast resistance and entity damage.
     */
    public void m_46061_() {
        toBlow.clear();
        for (long key : level.blocks.keySet()) {
            BlockPos pos = BlockPos.m_122022_(key);
            double dx = pos.m_123341_() + 0.5 - x, dy = pos.m_123342_() + 0.5 - y, dz = pos.m_123343_() + 0.5 - z;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) toBlow.add(pos);
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this));
    }

    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    public LivingEntity m_252906_() {
        // The host also credits the owner of primed TNT or a projectile.
        return source instanceof LivingEntity living ? living : null;
    }

    /** Stand-in for the host class net.minecraft.world.level.Explosion.BlockInteraction. */
    public enum BlockInteraction { DESTROY }
}
