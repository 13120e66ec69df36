package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.world.entity.projectile.ProjectileUtil. */
public class ProjectileUtil {
    /** The entity in the box (other than the shooter) whose slightly grown box the segment from-to meets first, or null. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        EntityHitResult best = null;
        double nearest = Double.MAX_VALUE;
        for (Entity entity : level.m_6249_(shooter, box, filter)) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (hit.isPresent() && from.m_82557_(hit.get()) < nearest) {
                nearest = from.m_82557_(hit.get());
                best = new EntityHitResult(entity, hit.get());
            }
        }
        return best;
    }
}
