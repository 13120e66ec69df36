package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.world.damagesource.DamageSource. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct, causing;
    private final Vec3 position;

    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }

    private DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    public Entity m_7639_() { return causing; }

    public Entity m_7640_() { return direct; }

    public Vec3 m_7270_() { return position != null ? position : direct != null ? direct.m_20182_() : null; }

    public String m_19385_() { return type.value().msgId(); }

    public boolean m_269533_(TagKey<DamageType> tag) { return type.value().tags().contains(tag); }
}
