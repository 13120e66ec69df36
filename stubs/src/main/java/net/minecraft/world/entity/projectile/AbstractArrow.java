package net.minecraft.world.entity.projectile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.world.entity.projectile.AbstractArrow. */
public abstract class AbstractArrow extends Projectile {
    private boolean crit;
    private double damage = 2;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public void m_36762_(boolean crit) { this.crit = crit; }

    public void m_36781_(double damage) { this.damage = damage; }

    /** Flies along its motion; the first living entity on the way, other than its shooter, takes the damage times the speed, rounded up, and the arrow is gone. */
    @Override
    public void m_8119_() {
        Vec3 motion = m_20184_();
        for (Entity hit : m_9236_().m_6249_(this, m_20191_().m_82369_(motion), e -> e instanceof LivingEntity && e != m_19749_() && e.m_6084_())) {
            // Crit adds no extra damage here, unlike Minecraft's random bonus; speed 3 times
            // damage 2 gives 6.
            hit.m_6469_(new DamageSource(Registry.of(Registries.f_268580_).m_246971_(DamageTypes.ARROW), this, m_19749_()), (float) Math.ceil(motion.m_82553_() * damage));
            m_146870_();
            return;
        }
        super.m_8119_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("crit", crit);
        tag.m_128347_("damage", damage);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        crit = tag.m_128471_("crit");
        damage = tag.m_128459_("damage");
    }
}
