package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.projectile.AbstractArrow. */
public abstract class AbstractArrow extends Projectile {
    private boolean crit;
    private double damage = 2;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public void m_36762_(boolean crit) { this.crit = crit; }

    public void m_36781_(double damage) { this.damage = damage; }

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
