/*
 * A Zombie subclass with raised attribute values that runs extra logic only on the server. Every
 * 20 ticks it refreshes two effects, every 8 ticks it may place a block at its feet and emits
 * particles, and every 5 ticks it heals while below m_21233_. A successful melee hit also applies
 * m_20254_(10) to the victim and plays a sound, unless m_20072_ is true.
 */
package com.soldemex.ironmanmark85.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class ExtremisEntity extends Zombie {
    public ExtremisEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        f_21364_ = 16;
    }

    /**
     * Each m_22268_ call overrides the matching default inherited from the Zombie builder.
     */
    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 180.0)
                .m_22268_(Attributes.f_22281_, 22.0)
                .m_22268_(Attributes.f_22279_, 0.39)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22285_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.82)
                .m_22268_(Attributes.f_22277_, 96.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client copy runs only the base tick.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (f_19797_ % 20 == 0) {
            // The durations of 60 and 40 both exceed the 20-tick refresh interval, so neither
            // effect lapses between renewals.
            m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, true, false, false));
            m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, true, false, false));
        }
        if (f_19797_ % 8 == 0 && !m_20072_()) {
            BlockPos pos = m_20183_();
            // The block is placed only when the game rule is on, the current state passes m_60795_
            // and the default state passes m_60710_, and flag 3 is used for the world update.
            if (level.m_46469_().m_46207_(GameRules.f_46132_) && level.m_8055_(pos).m_60795_() && Blocks.f_50083_.m_49966_().m_60710_(level, pos)) level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
            level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.15, m_20189_(), 3, 0.28, 0.10, 0.28, 0.035);
        }
        // Healing is 1.0 while m_20072_ holds, 6.0 below 45% of the maximum and 3.0 otherwise;
        // with a maximum of 180, any value under 81 heals 6 every 5 ticks.
        if (f_19797_ % 5 == 0 && m_21223_() < m_21233_()) m_5634_(m_20072_() ? 1.0F : m_21223_() < m_21233_() * 0.45F ? 6.0F : 3.0F);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The extra effects run only when the base attack reports a hit on a living entity.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living && !m_20072_()) {
            living.m_20254_(10);
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.65F, 0.85F);
        }
        return hit;
    }

    /**
     * All three overrides return false unconditionally.
     */
    @Override protected boolean m_5884_() { return false; }
    @Override protected boolean m_7593_() { return false; }
    @Override public boolean m_6060_() { return false; }
}
