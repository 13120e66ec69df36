/*
 * A homing missile driven entirely from a ServerLevel: each call to m_8119_ resolves its owner and
 * target from stored UUIDs, picks a new target when needed, steers toward it, sweeps the next step
 * for blocks and valid entities, and detonates on the first hit, on a collision flag, or when its
 * life counter passes its limit. A launch clearance height can force a straight climb before
 * homing begins, and the nuclear form adds obstacle avoidance, periodic warnings, a longer life
 * and its own blast path. The nuclear field and the NUCLEAR synced value are set together by
 * configure, configureNuclear and the tag reader. isValidTarget filters each search and damage
 * loop in this class, sparing the owner and the owner's own suits and drones.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.server.HomeDefenseService;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import com.soldemex.ironmanmark85.server.WeaponDestruction;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Mark85HomingMissileEntity extends Entity {
    /**
     * Life limit for the ordinary form, counted in m_8119_ calls; life is incremented before the
     * check `life > maxLife`, so detonation happens on the 96th call (221st for the nuclear limit
     * of 220).
     */
    private static final int MAX_LIFE = 95;
    /**
     * Synced copy of the nuclear flag; isNuclear reads this rather than the field, so every writer
     * of the field also sets this value.
     */
    private static final EntityDataAccessor<Boolean> NUCLEAR =
            SynchedEntityData.m_135353_(Mark85HomingMissileEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Owner and target are kept as UUIDs and looked up in the level on every update, which is what
     * lets them be written to and read back from the tag.
     */
    private UUID ownerUuid;
    private UUID targetUuid;
    /**
     * Default also used when a read tag has no "Damage" entry.
     */
    private float damage = 16.0F;
    private int life;
    private boolean nuclear = false;
    /**
     * Set on the first detonate call so that a later detonate or m_6469_ call does nothing.
     */
    private boolean detonating = false;
    /**
     * NaN means no climb phase; a finite value is a Y height the missile climbs to before homing,
     * after which it is reset to NaN.
     */
    private double launchClearance = Double.NaN;

    /**
     * Gives the missile an upward start: the climb branch in m_8119_ forces a straight-up
     * direction until m_20186_() reaches clearance, and (0, 1.6, 0) is passed to m_20334_.
     */
    public void homeLaunch(double clearance) {
        this.launchClearance = clearance;
        m_20334_(0, 1.6, 0);
    }

    public Mark85HomingMissileEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = false;
    }

    /**
     * A null target is allowed; the first update then searches for one with findNewTarget.
     */
    public void configure(ServerPlayer owner, LivingEntity target, float damage) {
        this.ownerUuid = owner.m_20148_();
        this.targetUuid = target == null ? null : target.m_20148_();
        this.damage = damage;
        this.nuclear = false;
        this.f_19804_.m_135381_(NUCLEAR, false);
    }

    /**
     * Same as configure but marks the missile nuclear, which gives it the 220 life limit, obstacle
     * avoidance, warnings every 20 updates and the nuclear detonation path.
     */
    public void configureNuclear(ServerPlayer owner, LivingEntity target, float damage) {
        this.ownerUuid = owner.m_20148_();
        this.targetUuid = target == null ? null : target.m_20148_();
        this.damage = damage;
        this.nuclear = true;
        this.f_19804_.m_135381_(NUCLEAR, true);
    }

    public boolean isNuclear() {
        return this.f_19804_.m_135370_(NUCLEAR);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(NUCLEAR, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Nothing runs when f_46443_ is set; a level that is not a ServerLevel discards the
        // missile.
        if (m_9236_().f_46443_) return;
        if (!(m_9236_() instanceof ServerLevel level)) { m_146870_(); return; }

        life++;
        Entity owner = ownerUuid == null ? null : level.m_8791_(ownerUuid);
        LivingEntity target = targetUuid == null ? null : living(level.m_8791_(targetUuid));

        // Every 20th update, HomeDefenseService.warn gets the target position and 40.
        if (nuclear && target != null && life % 20 == 0) {
            HomeDefenseService.warn(level, target.m_20182_(), 40);
        }

        // A dead, removed or otherwise rejected target is replaced, and targetUuid is overwritten
        // so later updates use the new one, or null when nothing qualifies.
        if (!isValidTarget(owner, target)) {
            target = findNewTarget(level, owner);
            targetUuid = target == null ? null : target.m_20148_();
        }

        Vec3 oldVelocity = m_20184_();
        // Below a squared speed of 0.0025 (speed 0.05) the missile starts from its facing
        // direction at 0.72 instead, so steering has a direction to work from.
        if (oldVelocity.m_82556_() < 0.0025D) {
            oldVelocity = Vec3.m_82498_(m_146909_(), m_146908_()).m_82490_(0.72D);
        }

        Vec3 desired = target == null
                ? oldVelocity.m_82541_()
                : target.m_146892_().m_82546_(m_20182_()).m_82541_();

        // Climb straight up until the launch clearance height is reached, then start homing.
        if (Double.isFinite(launchClearance)) {
            // Once the height is reached the clearance becomes NaN, so the climb never resumes
            // even if the missile later drops below it.
            if (m_20186_() < launchClearance) desired = new Vec3(0, 1, 0);
            else launchClearance = Double.NaN;
        }

        if (nuclear) desired = avoidObstacles(level, desired);

        // Without a target the distance term uses 18. Example: life 10, distance 20 gives 0.74 +
        // 0.18 + 0.36 = 1.28, inside the [0.72, 2.18] clamp.
        double distance = target == null ? 18.0D : target.m_146892_().m_82554_(m_20182_());
        double targetSpeed = Mth.m_14008_(0.74D + life * 0.018D + distance * 0.018D, 0.72D, 2.18D);
        Vec3 wantedVelocity = desired.m_82490_(targetSpeed);
        // Each update closes 24% of the gap to the wanted velocity (14% without a target),
        // subtracts drag that grows with speed squared and adds a 0.002 downward pull. At speed 1,
        // drag is 0.018 + 0.004 = 0.022.
        double drag = 0.018D + oldVelocity.m_82556_() * 0.004D;
        Vec3 nextVelocity = oldVelocity
                .m_82549_(wantedVelocity.m_82546_(oldVelocity).m_82490_(target == null ? 0.14D : 0.24D))
                .m_82549_(oldVelocity.m_82490_(-drag))
                .m_82520_(0, -0.002D, 0);

        // Hard cap on step length after steering, since steering and drag alone can exceed 2.25.
        if (nextVelocity.m_82553_() > 2.25D) nextVelocity = nextVelocity.m_82541_().m_82490_(2.25D);

        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(nextVelocity);
        // Both sweeps cover the segment from the current position to the next one; the entity
        // sweep widens the box along the path and by 0.5, and accepts only valid targets.
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, from, to,
                m_20191_().m_82369_(nextVelocity).m_82400_(0.5D),
                e -> e instanceof LivingEntity living && isValidTarget(owner, living));

        // An entity hit wins when no block is in the way or when it is at least as close as the
        // block hit, compared by squared distance.
        if (entityHit != null && (blockHit.m_6662_() != HitResult.Type.BLOCK
                || from.m_82557_(entityHit.m_82450_()) <= from.m_82557_(blockHit.m_82450_()))) {
            detonate(level, entityHit.m_82450_(), owner);
            return;
        }
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            detonate(level, blockHit.m_82450_(), owner);
            return;
        }

        // Movement happens only when neither sweep hit; m_6478_ can still set f_19862_ or
        // f_19863_, which cause detonation below.
        m_20256_(nextVelocity);
        m_6478_(MoverType.SELF, nextVelocity);
        updateRotation(nextVelocity);
        spawnTrail(level, nextVelocity);

        // After moving, any valid target within 0.62 of the box is treated as a direct hit and the
        // blast is centred on its m_146892_ position.
        LivingEntity direct = findDirectHit(level, owner);
        int maxLife = nuclear ? 220 : MAX_LIFE;
        if (direct != null) detonate(level, direct.m_146892_(), owner);
        else if (f_19862_ || f_19863_ || life > maxLife) detonate(level, m_20182_(), owner);
    }

    /**
     * Owner, target and LaunchClearance are written only when present or finite, so a NaN
     * clearance is restored as absence.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
        if (targetUuid != null) tag.m_128362_("Target", targetUuid);
        tag.m_128350_("Damage", damage); tag.m_128405_("Life", life); tag.m_128379_("Nuclear", isNuclear());
        if (Double.isFinite(launchClearance)) tag.m_128347_("LaunchClearance", launchClearance);
    }

    /**
     * Missing entries fall back to 16 damage and a NaN clearance; the synced flag is reset from
     * the read field so isNuclear agrees with it.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) ownerUuid = tag.m_128342_("Owner");
        if (tag.m_128403_("Target")) targetUuid = tag.m_128342_("Target");
        damage = tag.m_128441_("Damage") ? tag.m_128457_("Damage") : 16.0F;
        life = tag.m_128451_("Life"); nuclear = tag.m_128471_("Nuclear");
        launchClearance = tag.m_128441_("LaunchClearance") ? tag.m_128459_("LaunchClearance") : Double.NaN;
        this.f_19804_.m_135381_(NUCLEAR, nuclear);
    }

    /**
     * Any damage detonates the missile at its position, with source.m_7639_() acting as owner for
     * the damage source and the target filter; it always returns true.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (!detonating && !m_213877_() && !m_9236_().f_46443_ && m_9236_() instanceof ServerLevel level) {
            detonate(level, m_20182_(), source.m_7639_());
        }
        return true;
    }

    private void updateRotation(Vec3 velocity) {
        double horizontal = velocity.m_165924_();
        // Yaw comes from the horizontal components and pitch from the vertical component against
        // the horizontal length, both turned into degrees by 57.2957763671875.
        m_146922_((float)(Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.2957763671875D));
        m_146926_((float)(Mth.m_14136_(velocity.f_82480_, horizontal) * 57.2957763671875D));
        this.f_19859_ = m_146908_(); this.f_19860_ = m_146909_();
    }

    /**
     * Looks ahead max(10, speed × 8). A clear path keeps the desired direction; otherwise eight
     * offsets are tried: up, two sideways turns with lift, a stronger up, and four axis nudges.
     * Score is clear distance plus twice the alignment with the desired direction, so a candidate
     * clear for 10 with alignment 0.7 (11.4) beats one blocked at 6 with alignment 0.95 (7.9).
     * Because bestScore starts at -Double.MAX_VALUE, a blocked path always returns one of the
     * candidates.
     */
    private Vec3 avoidObstacles(ServerLevel level, Vec3 desired) {
        double lookAhead = Math.max(10.0D, m_20184_().m_82553_() * 8.0D);
        BlockHitResult direct = level.m_45547_(new ClipContext(m_20182_(), m_20182_().m_82549_(desired.m_82490_(lookAhead)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (direct.m_6662_() != HitResult.Type.BLOCK) return desired;

        Vec3 best = desired; double bestScore = -Double.MAX_VALUE;
        Vec3[] offsets = {new Vec3(0,1.5,0), new Vec3(-desired.f_82481_,0.6,desired.f_82479_),
                new Vec3(desired.f_82481_,0.6,-desired.f_82479_), new Vec3(0,3,0),
                new Vec3(2,0.3,0), new Vec3(-2,0.3,0), new Vec3(0,0.3,2), new Vec3(0,0.3,-2)};
        for (Vec3 offset : offsets) {
            Vec3 candidate = desired.m_82549_(offset).m_82541_();
            BlockHitResult hit = level.m_45547_(new ClipContext(m_20182_(), m_20182_().m_82549_(candidate.m_82490_(lookAhead)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            double clearance = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82554_(m_20182_()) : lookAhead;
            double score = clearance + candidate.m_82526_(desired) * 2.0D;
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    private void spawnTrail(ServerLevel level, Vec3 velocity) {
        // A zero back vector when nearly stopped makes all trail particles land on the missile's
        // position.
        Vec3 back = velocity.m_82556_() > 0.001D ? velocity.m_82541_().m_82490_(-1.0D) : Vec3.f_82478_;
        // Particles are spaced 0.13 apart behind the missile; the first uses f_123744_ and the
        // rest f_123762_, the nuclear form adds f_175830_ at positions 2 and 4, and every third
        // life value adds one f_123810_ at 0.22 back.
        int count = isNuclear() ? 5 : 3;
        for (int i = 1; i <= count; i++) {
            Vec3 p = m_20182_().m_82549_(back.m_82490_(0.13D * i));
            level.m_8767_(i == 1 ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                    p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.018,0.018,0.018, i == 1 ? 0.008 : 0.004);
            if (isNuclear() && i % 2 == 0) {
                level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.025,0.025,0.025, 0.015);
            }
        }
        if (life % 3 == 0) {
            Vec3 p = m_20182_().m_82549_(back.m_82490_(0.22D));
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.015,0.015,0.015, 0);
        }
    }

    private LivingEntity findDirectHit(ServerLevel level, Entity owner) {
        // Returns the first valid entity m_6443_ yields, not the nearest.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(0.62D), e -> isValidTarget(owner, e))) return entity;
        return null;
    }

    /**
     * Searches a box of 28 around the missile but drops candidates closer than 0.1 or farther than
     * 42. Score is alignment × 2.4 − distance × 0.025, less 0.55 when a player owner's m_142582_
     * is false, and alignment must exceed 0.16. Example: alignment 0.9 at distance 20 scores 2.16
     * − 0.5 = 1.66.
     */
    private LivingEntity findNewTarget(ServerLevel level, Entity owner) {
        Vec3 velocity = m_20184_();
        Vec3 forward = velocity.m_82556_() > 0.001D ? velocity.m_82541_() : Vec3.m_82498_(m_146909_(), m_146908_());
        AABB area = m_20191_().m_82400_(28.0D);
        LivingEntity best = null; double bestScore = -999.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, area, e -> isValidTarget(owner, e))) {
            Vec3 to = candidate.m_146892_().m_82546_(m_20182_());
            double d = to.m_82553_();
            if (d < 0.1D || d > 42.0D) continue;
            double alignment = to.m_82541_().m_82526_(forward);
            double score = alignment * 2.4D - d * 0.025D;
            if (owner instanceof Player p && !p.m_142582_(candidate)) score -= 0.55D;
            if (score > bestScore && alignment > 0.16D) { bestScore = score; best = candidate; }
        }
        return best;
    }

    /**
     * A player owner gets m_269075_ as the damage source, and any other owner, including null,
     * gets m_269264_.
     */
    private void detonate(ServerLevel level, Vec3 pos, Entity owner) {
        if (detonating || m_213877_()) return; detonating = true;
        DamageSource source = owner instanceof Player p ? level.m_269111_().m_269075_(p) : level.m_269111_().m_269264_();

        // The nuclear form is discarded and handed to Mark85ServerEvents with the stored damage;
        // none of the ordinary damage, block damage or particles below run for it.
        if (isNuclear()) {
            m_146870_();
            Mark85ServerEvents.detonateNuclearMissile(level, pos, owner, source, damage);
            return;
        }

        // Distance is floored at 0.35 and damage at 4. With the default 16: at 0.35 it is 16 ×
        // (1.18 − 0.096) ≈ 17.35, and at 3.65 it is 16 × 0.18 = 2.88, raised to 4.
        AABB area = new AABB(pos, pos).m_82400_(3.15D);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, e -> isValidTarget(owner, e))) {
            double d = Math.max(0.35D, entity.m_20182_().m_82554_(pos));
            float scaled = (float) Math.max(4.0D, damage * (1.18D - d / 3.65D));
            entity.m_6469_(source, scaled);
            // Knockback pushes 0.72 away and 0.2 up, and is skipped for an entity exactly at the
            // blast point, where there is no direction.
            Vec3 pushDirection = entity.m_20182_().m_82546_(pos);
            if (pushDirection.m_82556_() > 0.001D) {
                entity.m_20256_(entity.m_20184_().m_82549_(pushDirection.m_82541_().m_82490_(0.72D)).m_82520_(0, 0.2, 0));
                entity.f_19864_ = true;
            }
        }

        if (nuclear) {
            detonateNuclear(level, pos, owner, source);
        }
        
        // WeaponDestruction.enqueue receives the blast position with 2.0 and 12.
        m_146870_();
        WeaponDestruction.enqueue(level, pos, 2.0D, 12);
        
        level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.22,0.18,0.22, 0);
        level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, 1.12,0.62,1.12, 0.085);
        level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 16, 1.4,0.7,1.4, 0.07);
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, 0.95,0.65,0.95, 0.18);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.05F, 0.78F);
    }
    
    /**
     * Damage is floored at 8 and uses 65% of base damage, fading to zero at 18.5. With damage 100:
     * 61.5 at distance 1 and 29.9 at distance 10. Knockback is 1.2 outward plus 0.35 up.
     */
    private void detonateNuclear(ServerLevel level, Vec3 pos, Entity owner, DamageSource source) {
        // 1. Large area damage
        AABB largeArea = new AABB(pos, pos).m_82400_(18.5D);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, largeArea, e -> isValidTarget(owner, e))) {
            double d = Math.max(1.0D, entity.m_20182_().m_82554_(pos));
            // 基礎ダメージの65%を距離で減衰させる
            float scaled = (float) Math.max(8.0D, damage * 0.65D * (1.0D - d / 18.5D));
            entity.m_6469_(source, scaled);
            Vec3 pushDirection = entity.m_20182_().m_82546_(pos);
            if (pushDirection.m_82556_() > 0.001D) {
                entity.m_20256_(entity.m_20184_().m_82549_(pushDirection.m_82541_().m_82490_(1.2D)).m_82520_(0, 0.35D, 0));
                entity.f_19864_ = true;
            }
        }

        // 2. Radiation zone
        Mark85ServerEvents.addNuclearZone(pos);
        
        // 3. Visual effects
        for (int i = 0; i < 120; i++) {
            // Distance is drawn uniformly, so particles cluster toward the centre of the
            // 100-radius disc, spread 25 above and below.
            double angle = Math.random() * Math.PI * 2;
            double dist = Math.random() * 100;
            double y = (Math.random() - 0.5) * 50;
            Vec3 p = pos.m_82520_(Math.cos(angle) * dist, y, Math.sin(angle) * dist);
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.15D);
        }

        // 4. System error on valid non-player targets in range
        AABB empArea = new AABB(pos, pos).m_82400_(500.0D);
        // m_45976_ takes no filter here, so isValidTarget is applied inside the loop over the 500
        // box.
        for (LivingEntity living : level.m_45976_(LivingEntity.class, empArea)) {
            if (isValidTarget(owner, living)) {
                if (living instanceof Player) continue; // プレイヤーは麻痺させない
                applyMark42SystemError(living, source);
            }
        }
        
        // 5. Radioactive fallout visual
        spawnRadiationEffect(level, pos);
    }

    /**
     * Only Mark7SuitEntity targets are affected, receiving f_19599_ with duration 220, amplifier 2
     * and three true flags; other types pass through unchanged.
     */
    private void applyMark42SystemError(LivingEntity target, DamageSource source) {
        if (target instanceof Mark7SuitEntity mark7) {
            mark7.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 220, 2, true, true, true));
        }
    }

    private void spawnRadiationEffect(ServerLevel level, Vec3 pos) {
        // Radiation particles scattered around the blast
        for (int i = 0; i < 60; i++) {
            double angle = Math.random() * Math.PI * 2;
            // Sixty particles scattered up to 500 out and 100 above or below the blast.
            double dist = Math.random() * 500;
            double y = (Math.random() - 0.5) * 200;
            Vec3 p = pos.m_82520_(Math.cos(angle) * dist, y, Math.sin(angle) * dist);
            level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.08D);
        }
    }

    /**
     * Returns null for a missing, non-living or m_6084_-false entity, which makes m_8119_ look for
     * a new target.
     */
    private static LivingEntity living(Entity entity) { return entity instanceof LivingEntity l && l.m_6084_() ? l : null; }
    /**
     * Rejects null, the owner itself, entities with m_6084_ false or m_5833_ true, Mark7 and
     * Mark86 suits and HomeDrones owned by ownerUuid, and, for a player owner, anything whose
     * m_7307_ is true against that player. When the owner cannot be found, only the UUID ownership
     * checks still protect the owner's entities.
     */
    private boolean isValidTarget(Entity owner, LivingEntity target) {
        return target != null && target.m_6084_() && !target.m_5833_() && target != owner
                && !(target instanceof Mark7SuitEntity suit && suit.isOwnedBy(ownerUuid))
                && !(target instanceof Mark86SuitEntity suit && suit.isOwnedBy(ownerUuid))
                && !(target instanceof HomeDroneEntity drone && drone.owned(ownerUuid))
                && !(owner instanceof Player p && target.m_7307_(p));
    }
}
