/*
 * Defines hostile zombie-based mobs whose stats and extras all come from one Profile constant
 * given to the constructor. createAttributes builds the attribute set for a profile. Every tick
 * keeps passive effects refreshed, and on the server it also lays a block trail, emits particles
 * and periodically pulses damage at the current target. Melee hits add profile-dependent fire
 * damage, electric damage and debuffs on top of the zombie attack. Profile derives several fields
 * from its raw arguments, so the tick and attack code can rely on normalized intervals and flags.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class IronVillainEntity extends Zombie {
    /**
     * Fixed for the entity's life; every behaviour below reads its numbers and flags from here.
     */
    private final Profile profile;

    public IronVillainEntity(EntityType<? extends Zombie> type, Level level, Profile profile) {
        super(type, level);
        this.profile = profile;
        // Kill experience comes from the profile instead of the zombie default.
        this.f_21364_ = profile.xpReward;
    }

    public static AttributeSupplier.Builder createAttributes(Profile profile) {
        // Starts from the stock zombie attributes and overrides seven of them with the profile's
        // values.
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, profile.maxHealth)
                .m_22268_(Attributes.f_22281_, profile.attackDamage)
                .m_22268_(Attributes.f_22279_, profile.speed)
                .m_22268_(Attributes.f_22284_, profile.armor)
                .m_22268_(Attributes.f_22285_, profile.toughness)
                .m_22268_(Attributes.f_22278_, profile.knockbackResistance)
                .m_22268_(Attributes.f_22277_, profile.followRange);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // These effects are reapplied every tick with durations far longer than a tick, so they
        // never run out; they are ambient and show no particles or icon.
        if (profile.fireResistant) {
            m_7292_(new MobEffectInstance(MobEffects.f_19607_, 160, 0, true, false, false));
        }
        // A regenLevel of -1 disables both regeneration and the emergency heal; 0 or more is used
        // as the effect amplifier.
        if (profile.regenLevel >= 0) {
            m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, profile.regenLevel, true, false, false));
        }
        if (profile.stealth) {
            m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, true, false, false));
        }
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Every 6 ticks, if the feet position is air and the block can survive there, that block
        // is placed with flag 3 (neighbour update plus client sync).
        if (profile.heatTrail && f_19797_ % 6 == 0) {
            BlockPos pos = m_20183_();
            if (serverLevel.m_8055_(pos).m_60795_() && Blocks.f_50083_.m_49966_().m_60710_(serverLevel, pos)) {
                serverLevel.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
            }
        }
        if (f_19797_ % profile.particleInterval == 0) {
            emitProfileParticles(serverLevel);
        }
        // Pulse timing uses the normalized offset: IRON_MONGER (interval 90, offset 10) pulses at
        // ticks 10, 100, 190 and so on.
        if (f_19797_ % profile.pulseInterval == profile.pulseOffset) {
            pulseNearbyTarget(serverLevel);
        }
        // Emergency self-heal when below 35% health
        if (f_19797_ % 10 == 0 && profile.regenLevel >= 0 && m_21223_() < m_21233_() * 0.35F) {
            m_5634_(profile.emergencyHeal);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The base attack result is returned unchanged, but the extras below are applied whether
        // or not that attack landed.
        boolean hurt = super.m_7327_(target);
        if (target instanceof LivingEntity living) {
            // Resetting the target's hurt cooldown lets this second damage call land in the same
            // tick as the normal hit instead of being swallowed by it.
            if (profile.fireDamage > 0.0F) {
                living.m_20254_(profile.fireSeconds);
                living.f_19802_ = 0;
                living.m_6469_(m_269291_().m_269333_(this), profile.fireDamage);
            }
            // A duration of 0 skips slowness or weakness; weakness always uses amplifier 0.
            if (profile.slowTicks > 0) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, profile.slowTicks, profile.slowAmplifier));
            }
            if (profile.weaknessTicks > 0) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, profile.weaknessTicks, 0));
            }
            // Electric damage resets the cooldown again, so a profile with both fire and electric
            // damage can deal three separate hits in one attack.
            if (profile.electricDamage > 0.0F) {
                living.f_19802_ = 0;
                living.m_6469_(m_269291_().m_269333_(this), profile.electricDamage);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12089_,
                        SoundSource.HOSTILE, 0.55F, 1.35F);
            }
        }
        return hurt;
    }

    @Override
    public boolean m_6060_() {
        // Fire-resistant profiles always report that they are not burning.
        return profile.fireResistant ? false : super.m_6060_();
    }

    /**
     * Comparing squared distances avoids a square root: a pulseRange of 7 allows targets up to 49
     * squared blocks away.
     */
    private void pulseNearbyTarget(ServerLevel level) {
        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_() || m_20280_(target) > profile.pulseRange * profile.pulseRange) {
            return;
        }
        target.m_6469_(m_269291_().m_269333_(this), profile.pulseDamage);
        // Electric takes precedence over fire, so CRIMSON_DYNAMO pulses shock and slow but never
        // ignite.
        if (profile.electricDamage > 0.0F) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 1));
            level.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + 1.0D,
                    target.m_20189_(), 24, 0.35D, 0.55D, 0.35D, 0.02D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12090_,
                    SoundSource.HOSTILE, 0.25F, 1.85F);
        } else if (profile.fireDamage > 0.0F) {
            target.m_20254_(profile.fireSeconds);
            level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + 0.8D,
                    target.m_20189_(), 18, 0.35D, 0.45D, 0.35D, 0.03D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 0.35F, 0.75F);
        } else {
            // Profiles with neither electric nor fire damage get only particles from a pulse.
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0D,
                    target.m_20189_(), 14, 0.35D, 0.45D, 0.35D, 0.02D);
        }
    }

    /**
     * Same precedence as the pulse: electric first, then fire or heat trail, then stealth, then a
     * default particle.
     */
    private void emitProfileParticles(ServerLevel level) {
        if (profile.electricDamage > 0.0F) {
            level.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                    8, 0.35D, 0.55D, 0.35D, 0.02D);
        } else if (profile.fireDamage > 0.0F || profile.heatTrail) {
            level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.35D, m_20189_(),
                    6, 0.25D, 0.25D, 0.25D, 0.025D);
        } else if (profile.stealth) {
            level.m_8767_(ParticleTypes.f_123760_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                    8, 0.25D, 0.45D, 0.25D, 0.05D);
        } else {
            level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.8D, m_20189_(),
                    4, 0.2D, 0.35D, 0.2D, 0.01D);
        }
    }

    @Override
    protected boolean m_5884_() {
        // Opts out of the zombie's sunlight burning.
        return false;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Excludes only itself; all other targets follow the base rules.
        return target != this && super.m_6779_(target);
    }

    @Override
    public AABB m_6921_() {
        // Enlarges the box returned by the base method by 0.5 on every side.
        return super.m_6921_().m_82400_(0.5D);
    }

    /**
     * Constants list their arguments in constructor order: the seven attributes, xp, three flags,
     * regenLevel, then the fire, electric, pulse, debuff, timing, heal, range and thermal values.
     */
    public enum Profile {
        IRON_MONGER(260.0D, 24.0D, 0.28D, 24.0D, 14.0D, 0.95D, 72.0D, 24, false, false, false, -1, 0.0F, 0, 0.0F, 0.0F, 0, 0, 0, 90, 10, 8.0F, 7.0D, 0.0F),
        WHIPLASH(150.0D, 18.0D, 0.35D, 10.0D, 6.0D, 0.55D, 80.0D, 18, false, true, false, -1, 0.0F, 0, 8.0F, 3.0F, 60, 1, 0, 55, 12, 6.0F, 10.0D, 0.0F),
        MANDARIN_AGENT(130.0D, 16.0D, 0.34D, 8.0D, 4.0D, 0.40D, 72.0D, 16, true, false, false, 1, 6.0F, 6, 0.0F, 0.0F, 30, 0, 0, 70, 5, 5.0F, 7.0D, 3.0F),
        HAMMER_DRONE(170.0D, 17.0D, 0.30D, 16.0D, 9.0D, 0.72D, 96.0D, 20, false, true, false, -1, 0.0F, 0, 6.0F, 4.0F, 45, 1, 0, 60, 0, 7.0F, 11.0D, 0.0F),
        GHOST_ASSASSIN(115.0D, 20.0D, 0.44D, 6.0D, 4.0D, 0.35D, 72.0D, 20, false, false, true, -1, 0.0F, 0, 0.0F, 0.0F, 80, 2, 80, 75, 8, 5.0F, 6.0D, 0.0F),
        TITANIUM_RAIDER(220.0D, 22.0D, 0.31D, 20.0D, 12.0D, 0.85D, 72.0D, 22, false, false, false, -1, 0.0F, 0, 0.0F, 0.0F, 50, 1, 50, 80, 17, 7.0F, 6.0D, 0.0F),
        CRIMSON_DYNAMO(240.0D, 23.0D, 0.30D, 22.0D, 13.0D, 0.90D, 88.0D, 24, true, true, false, -1, 5.0F, 5, 7.0F, 5.0F, 45, 1, 0, 55, 3, 9.0F, 10.0D, 0.0F),
        ARC_REAPER(165.0D, 19.0D, 0.37D, 12.0D, 8.0D, 0.60D, 96.0D, 24, false, true, false, 0, 0.0F, 0, 11.0F, 5.0F, 70, 1, 40, 45, 11, 8.0F, 12.0D, 4.0F),
        NANO_STALKER(145.0D, 18.0D, 0.42D, 8.0D, 6.0D, 0.45D, 88.0D, 22, false, false, true, 1, 0.0F, 0, 0.0F, 0.0F, 55, 1, 70, 65, 9, 6.0F, 7.0D, 5.0F),
        HEAT_RAVAGER(190.0D, 21.0D, 0.34D, 14.0D, 8.0D, 0.70D, 80.0D, 24, true, false, false, 2, 10.0F, 9, 0.0F, 0.0F, 35, 1, 0, 45, 4, 8.5F, 9.0D, 6.0F),
        SHOCK_TROOPER(155.0D, 17.0D, 0.36D, 11.0D, 6.0D, 0.55D, 90.0D, 20, false, true, false, -1, 0.0F, 0, 9.0F, 4.5F, 75, 1, 0, 38, 6, 7.0F, 11.0D, 0.0F),
        VOID_MECHANIC(135.0D, 15.0D, 0.33D, 9.0D, 6.0D, 0.50D, 72.0D, 18, false, false, true, 0, 0.0F, 0, 0.0F, 0.0F, 70, 2, 100, 80, 14, 4.0F, 6.0D, 3.5F);

        public final double maxHealth;
        public final double attackDamage;
        public final double speed;
        public final double armor;
        public final double toughness;
        public final double knockbackResistance;
        public final double followRange;
        public final int xpReward;
        public final boolean fireResistant;
        public final boolean electric;
        public final boolean stealth;
        /**
         * -1 means no regeneration effect and no emergency heal.
         */
        public final int regenLevel;
        public final float fireDamage;
        public final int fireSeconds;
        public final float electricDamage;
        public final float pulseDamage;
        public final int slowTicks;
        public final int slowAmplifier;
        public final int weaknessTicks;
        public final int pulseInterval;
        public final int pulseOffset;
        public final float emergencyHeal;
        public final double pulseRange;
        public final float thermalArmorDamage;
        /**
         * Derived rather than passed in: true only when the profile both deals fire damage and is
         * fire resistant, which holds for MANDARIN_AGENT, CRIMSON_DYNAMO and HEAT_RAVAGER.
         */
        public final boolean heatTrail;
        public final int particleInterval;

        Profile(double maxHealth, double attackDamage, double speed, double armor, double toughness,
                double knockbackResistance, double followRange, int xpReward, boolean fireResistant,
                boolean electric, boolean stealth, int regenLevel, float fireDamage, int fireSeconds,
                float electricDamage, float pulseDamage, int slowTicks, int slowAmplifier,
                int weaknessTicks, int pulseInterval, int pulseOffset, float emergencyHeal,
                double pulseRange, float thermalArmorDamage) {
            this.maxHealth = maxHealth;
            this.attackDamage = attackDamage;
            this.speed = speed;
            this.armor = armor;
            this.toughness = toughness;
            this.knockbackResistance = knockbackResistance;
            this.followRange = followRange;
            this.xpReward = xpReward;
            this.fireResistant = fireResistant;
            this.electric = electric;
            this.stealth = stealth;
            this.regenLevel = regenLevel;
            this.fireDamage = fireDamage;
            this.fireSeconds = fireSeconds;
            // An electric profile deals at least 1 electric damage, so the electric branches in
            // attack, pulse and particles apply to it.
            this.electricDamage = electric ? Math.max(electricDamage, 1.0F) : electricDamage;
            this.pulseDamage = pulseDamage;
            this.slowTicks = slowTicks;
            this.slowAmplifier = slowAmplifier;
            this.weaknessTicks = weaknessTicks;
            // Intervals below 20 ticks are raised to 20, which also keeps the modulo in the tick
            // away from zero.
            this.pulseInterval = Math.max(20, pulseInterval);
            // floorMod maps any offset, negative or too large, into 0 to interval-1, so the
            // equality in the tick can be met; an offset of -5 with interval 60 becomes 55.
            this.pulseOffset = Math.floorMod(pulseOffset, this.pulseInterval);
            this.emergencyHeal = emergencyHeal;
            this.pulseRange = pulseRange;
            this.thermalArmorDamage = thermalArmorDamage;
            this.heatTrail = fireDamage > 0.0F && fireResistant;
            // Electric or fire profiles emit particles every 8 ticks, the rest every 14.
            this.particleInterval = electric ? 8 : fireDamage > 0.0F ? 8 : 14;
        }
    }
}
