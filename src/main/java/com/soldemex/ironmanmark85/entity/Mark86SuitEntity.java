/*
 * Models a detached suit part as a mob whose part bitmask, durability, broken flag, called flag
 * and adaptation level are kept in synced entity data. Each server tick advances learning of the
 * damage type being adapted to and fills in durability on first use. It then flies toward a called
 * target, holds a parked spot, or falls as a loose part. Incoming damage is scaled by adaptation,
 * wears the primary part's durability, and marks any part but the arc reactor broken instead of
 * letting health run out. Save and load mirror these values in NBT.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Part;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Mark86SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> ADAPTATION_LEVEL =
            SynchedEntityData.m_135353_(Mark86SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * One bit per Mark85Part ordinal; setPartMask drops any bit outside allPartsMask.
     */
    private static final EntityDataAccessor<Integer> PART_MASK =
            SynchedEntityData.m_135353_(Mark86SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CALLED =
            SynchedEntityData.m_135353_(Mark86SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BROKEN =
            SynchedEntityData.m_135353_(Mark86SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Starts at -1 as an unset marker, so the first tick or setPartMask replaces it with the
     * maximum for the primary part.
     */
    private static final EntityDataAccessor<Integer> PART_DURABILITY =
            SynchedEntityData.m_135353_(Mark86SuitEntity.class, EntityDataSerializers.f_135028_);

    // 免疫・適応されたダメージタイプを記録
    private final Set<String> adaptedDamageTypes = new HashSet<>();
    /**
     * Counts ticks spent on currentAdaptingType; at 80 that type counts as learned.
     */
    private int adaptationTicks = 0;
    /**
     * Null while nothing is being learned; set by the first hit of a type not yet adapted.
     */
    private String currentAdaptingType = null;
    private UUID targetUuid;
    private UUID ownerUuid;
    private int requestedMask;
    private int entryTicks;
    private int collisionSoundCooldown;
    private int repairTicks;
    private int launchDelay;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private Vec3 smoothedTarget;
    private Vec3 curveControl;
    private boolean cannonLaunch;

    public Mark86SuitEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 160.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22284_, 50.0D)
                .m_22268_(Attributes.f_22285_, 28.0D)
                .m_22268_(Attributes.f_22278_, 0.99D);
    }

    /**
     * The bit index is the enum ordinal, so saved masks depend on the enum order; ordinal 3 gives
     * 0b1000.
     */
    public static int maskFor(Mark85Part part) {
        return 1 << part.ordinal();
    }

    public static int allPartsMask() {
        int mask = 0;
        for (Mark85Part part : Mark85Part.values()) {
            mask |= maskFor(part);
        }
        return mask;
    }

    public boolean hasPart(Mark85Part part) {
        return (this.getPartMask() & maskFor(part)) != 0;
    }

    public int getPartMask() {
        return this.f_19804_.m_135370_(PART_MASK);
    }

    public void setPartMask(int mask) {
        // Durability gets its maximum here only while it still holds the -1 marker, so an existing
        // value is kept even if the primary part changes.
        this.f_19804_.m_135381_(PART_MASK, mask & allPartsMask());
        if (this.partDurability() < 0) {
            this.setPartDurability(maxDurabilityFor(this.primaryPart()));
        }
    }

    public boolean isCalled() {
        return this.f_19804_.m_135370_(CALLED);
    }

    public boolean isBroken() {
        return this.f_19804_.m_135370_(BROKEN);
    }

    /**
     * Breaking zeroes durability; unbreaking refills it to the maximum only when it is zero or
     * less, so a part with durability left keeps it.
     */
    public void setBroken(boolean value) {
        this.f_19804_.m_135381_(BROKEN, value);
        if (value) {
            this.f_19804_.m_135381_(PART_DURABILITY, 0);
        } else if (this.partDurability() <= 0) {
            this.f_19804_.m_135381_(PART_DURABILITY, maxDurabilityFor(this.primaryPart()));
        }
    }

    public int partDurability() {
        return this.f_19804_.m_135370_(PART_DURABILITY);
    }

    /**
     * Clamps into 0..max for the current primary part and derives BROKEN from the result; zero
     * breaks every part except the arc reactor. With max 120, a value of -5 stores 0 and sets
     * broken.
     */
    public void setPartDurability(int value) {
        int max = maxDurabilityFor(this.primaryPart());
        int clamped = Mth.m_14045_(value, 0, max);
        this.f_19804_.m_135381_(PART_DURABILITY, clamped);
        this.f_19804_.m_135381_(BROKEN, clamped <= 0 && this.primaryPart() != Mark85Part.ARC_REACTOR);
    }

    public int getAdaptationLevel() {
        return this.f_19804_.m_135370_(ADAPTATION_LEVEL);
    }

    public void setAdaptationLevel(int level) {
        this.f_19804_.m_135381_(ADAPTATION_LEVEL, Mth.m_14045_(level, 0, 100));
    }

    /**
     * Returns the lowest-ordinal part whose bit is set, falling back to CHEST for an empty mask.
     */
    private Mark85Part primaryPart() {
        int mask = this.getPartMask();
        for (Mark85Part part : Mark85Part.values()) {
            if ((mask & maskFor(part)) != 0) {
                return part;
            }
        }
        return Mark85Part.CHEST;
    }

    private static int maxDurabilityFor(Mark85Part part) {
        // Scales the part's durability by 12 and rounds, never below 1, so the clamp always has a
        // positive upper bound; 7.5 gives 90.
        return Math.max(1, (int) Math.round(part.maxDurability() * 12.0D));
    }

    public void setOwner(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    public UUID ownerUuid() {
        return this.ownerUuid;
    }

    /**
     * An unowned suit accepts any non-null controller, an owned one only its owner; isOwnedBy
     * instead returns false while there is no owner.
     */
    public boolean canBeControlledBy(UUID controller) {
        return controller != null && (this.ownerUuid == null || this.ownerUuid.equals(controller));
    }

    public boolean isOwnedBy(UUID owner) {
        return owner != null && owner.equals(this.ownerUuid);
    }

    /**
     * A mask of 0 asks for every part the suit still has; otherwise the request is narrowed to
     * parts present, so mask 0b0110 with 0b0011 available yields 0b0010. A refused controller or
     * an empty result changes nothing. The first successful caller becomes owner, and the parking
     * and curve vectors are reset before the call starts.
     */
    public void callTo(LivingEntity target, int mask, UUID controller) {
        if (!this.canBeControlledBy(controller)) {
            return;
        }

        int available = this.getPartMask();
        int wanted = mask == 0 ? available : (mask & available);
        if (wanted == 0) {
            return;
        }

        if (this.ownerUuid == null) {
            this.ownerUuid = controller;
        }
        this.targetUuid = target.m_20148_();
        this.requestedMask = wanted;
        this.entryTicks = 0;
        this.launchDelay = 28;
        this.cannonLaunch = true;
        this.parkedCenter = null;
        this.parkedOffset = null;
        this.smoothedTarget = null;
        this.curveControl = null;
        this.f_19804_.m_135381_(CALLED, true);
        this.m_20242_(true);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11932_, SoundSource.HOSTILE, 0.78F, 1.62F);
    }

    /**
     * Initial synced values: all parts present, not called, not broken, durability -1 until the
     * first tick fills it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ADAPTATION_LEVEL, 0);
        this.f_19804_.m_135372_(PART_MASK, allPartsMask());
        this.f_19804_.m_135372_(CALLED, false);
        this.f_19804_.m_135372_(BROKEN, false);
        this.f_19804_.m_135372_(PART_DURABILITY, -1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }

        if (this.currentAdaptingType != null) {
            this.adaptationTicks++;
            // The level grows linearly; 40 ticks gives 40*100/80 = 50.
            this.setAdaptationLevel(this.adaptationTicks * 100 / 80);
            // Once learned, later hits of this type are cut to a quarter in m_6469_.
            if (this.adaptationTicks >= 80) {
                this.adaptedDamageTypes.add(this.currentAdaptingType);
                this.currentAdaptingType = null;
                this.adaptationTicks = 0;
                this.setAdaptationLevel(100);
            }
        } else {
            this.setAdaptationLevel(100);
        }

        // Replaces the -1 default with the full value for the current primary part.
        if (this.partDurability() < 0) {
            this.setPartDurability(maxDurabilityFor(this.primaryPart()));
        }

        if (this.collisionSoundCooldown > 0) {
            this.collisionSoundCooldown--;
        }

        // The target is looked up among level entities, then through a second lookup on the
        // level's server; if neither yields a living entity, the call ends.
        if (this.targetUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            Entity targetEntity = serverLevel.m_8791_(this.targetUuid);
            if (targetEntity == null) {
                targetEntity = serverLevel.m_7654_().m_6846_().m_11259_(this.targetUuid);
            }

            // While the target lives, flying replaces parking and loose-part movement for this
            // tick.
            if (targetEntity instanceof LivingEntity target && target.m_6084_()) {
                this.flyTo(target);
                return;
            }

            this.clearCall();
        }

        if (this.parkedCenter != null && this.parkedOffset != null) {
            this.holdParkedPosition();
            return;
        }

        // A suit with no parts left goes to m_146870_ instead of being simulated.
        if (this.getPartMask() == 0) {
            this.m_146870_();
            return;
        }

        this.tickLoosePartPhysics();
    }

    private void flyTo(LivingEntity target) {
        Vec3 targetPos = target.m_146892_();
        Vec3 currentPos = this.m_20182_();
        Vec3 direction = targetPos.m_82546_(currentPos).m_82541_();
        double distance = currentPos.m_82554_(targetPos);

        // Within 1.5 blocks it attaches; otherwise speed grows with distance up to 2.8, so 10
        // blocks gives 10*0.15+0.5 = 2.0, and past about 15.3 blocks the cap applies.
        if (distance < 1.5D) {
            this.attachTo(target);
        } else {
            double speed = Math.min(2.8D, distance * 0.15D + 0.5D);
            Vec3 motion = direction.m_82490_(speed);
            this.m_20256_(motion);
            this.f_19864_ = true;

            // The sound plays only when f_19797_ is a multiple of 5.
            if (this.f_19797_ % 5 == 0) {
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11932_, SoundSource.HOSTILE, 0.3F, 1.2F);
            }
        }
    }

    private void attachTo(LivingEntity target) {
        this.clearCall();
        this.m_146870_();
    }

    /**
     * Parking vectors are left untouched, so a parked suit keeps holding its position after a call
     * ends.
     */
    private void clearCall() {
        this.targetUuid = null;
        this.requestedMask = 0;
        this.f_19804_.m_135381_(CALLED, false);
        this.m_20242_(false);
    }


    private void holdParkedPosition() {
        Vec3 wanted = this.parkedCenter.m_82549_(this.parkedOffset);
        Vec3 delta = wanted.m_82546_(this.m_20182_());
        // A squared distance over 144 means more than 12 blocks away, so it snaps to the spot and
        // stops rather than chasing.
        if (delta.m_82556_() > 144.0D) {
            this.m_6034_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        // Keeps 54% of the previous velocity and adds 34% of the remaining gap, a damped pull;
        // from rest and 2 blocks off this gives 0.68 per tick, and any speed above 2.35 is scaled
        // down to 2.35.
        Vec3 motion = this.m_20184_().m_82490_(0.54D).m_82549_(delta.m_82490_(0.34D));
        if (motion.m_82553_() > 2.35D) {
            motion = motion.m_82541_().m_82490_(2.35D);
        }
        this.m_20256_(motion);
        this.f_19864_ = true;
    }

    private void tickLoosePartPhysics() {
        this.m_20242_(false);
        Vec3 motion = this.m_20184_();
        // Applies 2% drag and a 0.05 downward pull each tick.
        motion = motion.m_82490_(0.98D).m_82520_(0.0D, -0.05D, 0.0D);
        this.m_20256_(motion);
        this.f_19864_ = true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // 戦闘を開始したらすぐ飛行追従を解除し、破損度テストに移る。
        this.clearCall();
        this.m_20242_(false);

        String damageTypeName = source.m_19385_();
        // These two type keys skip all scaling below and reach the base handler at the full
        // amount.
        if ("outOfWorld".equals(damageTypeName) || "genericKill".equals(damageTypeName)) {
            return super.m_6469_(source, amount);
        }

        // すでに適応済みのダメージタイプは大幅に軽減
        if (this.adaptedDamageTypes.contains(damageTypeName)) {
            amount *= 0.25F;
        } else if (this.currentAdaptingType == null) {
            // まだ適応していない: 適応を開始
            this.currentAdaptingType = damageTypeName;
            this.adaptationTicks = 0;
            amount *= 0.65F; // 初回ヒットは通るがダメージ減少
        } else if (this.currentAdaptingType.equals(damageTypeName)) {
            // 適応中に同じダメージ: 適応の経過に応じてダメージを増やす
            amount *= 0.65F + (float) this.adaptationTicks * 0.1F / 80.0F;
        } else {
            // 適応中に異なるダメージタイプ: ダメージを軽減
            amount *= 0.45F;
        }

        // テスト用：HPは残し、部位ごとの破損度と各部位寿命ゲージを削る。
        amount *= 0.03F;

        // For a first hit of 20 from a new type: 20*0.65 = 13, then *0.03 = 0.39. Durability loss
        // is max(1, round(0.39*0.08*max/m_21233_())), which for a max of 120 and a divisor of 160
        // rounds to 0, so the floor of 1 applies. An arc reactor primary part loses no durability.
        if (this.primaryPart() != Mark85Part.ARC_REACTOR) {
            int partDamage = Math.max(1, Math.round(amount * 0.08F * maxDurabilityFor(this.primaryPart()) / this.m_21233_()));
            this.setPartDurability(this.partDurability() - partDamage);
        }

        // A part other than the arc reactor never dies here: once broken, or when the scaled hit
        // would take m_21223_ to 0.5 or below, m_21153_ gets 1.0, the part is marked broken and
        // true is returned without the base handler.
        if (this.primaryPart() != Mark85Part.ARC_REACTOR && (this.isBroken() || this.m_21223_() - amount * 0.08F <= 0.5F)) {
            this.m_21153_(1.0F);
            this.setBroken(true);
            return true;
        }

        // Otherwise the base handler receives only 8% of the already reduced amount.
        return super.m_6469_(source, amount * 0.08F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("PartMask", this.getPartMask());
        tag.m_128405_("RequestedMask", this.requestedMask);
        tag.m_128379_("Broken", this.isBroken());
        tag.m_128405_("PartDurability", this.partDurability());
        CompoundTag adaptedTag = new CompoundTag();
        // Learned types are stored as AdaptedType0, AdaptedType1 and so on in set iteration order;
        // loading reads every key back, so the numbering carries no meaning. An empty set writes
        // no sub-tag.
        int index = 0;
        for (String type : this.adaptedDamageTypes) {
            adaptedTag.m_128359_("AdaptedType" + index, type);
            index++;
        }
        if (!adaptedTag.m_128456_()) {
            tag.m_128365_("AdaptedDamageTypes", adaptedTag);
        }
        tag.m_128405_("AdaptationLevel", this.getAdaptationLevel());
        // Progress is saved only while a type is being learned.
        if (this.currentAdaptingType != null) {
            tag.m_128359_("CurrentAdaptingType", this.currentAdaptingType);
            tag.m_128405_("AdaptationTicks", this.adaptationTicks);
        }
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            tag.m_128362_("Target", this.targetUuid);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The mask is restored first because the durability clamp and broken flag below depend on
        // the primary part; a missing key means all parts.
        this.setPartMask(tag.m_128441_("PartMask") ? tag.m_128451_("PartMask") : allPartsMask());
        this.requestedMask = tag.m_128451_("RequestedMask");
        // 3, 10 and 8 are the NBT tag ids for int, compound and string.
        if (tag.m_128425_("PartDurability", 3)) {
            this.setPartDurability(tag.m_128451_("PartDurability"));
        }
        // Runs after durability, so a saved true zeroes it, and a saved false refills it only when
        // it is zero or less.
        this.setBroken(tag.m_128471_("Broken"));
        this.adaptedDamageTypes.clear();
        if (tag.m_128425_("AdaptedDamageTypes", 10)) {
            CompoundTag adaptedTag = tag.m_128469_("AdaptedDamageTypes");
            for (String key : adaptedTag.m_128431_()) {
                this.adaptedDamageTypes.add(adaptedTag.m_128461_(key));
            }
        }
        // The next tick recomputes this from adaptationTicks or resets it to 100.
        this.setAdaptationLevel(tag.m_128451_("AdaptationLevel"));
        if (tag.m_128425_("CurrentAdaptingType", 8)) {
            this.currentAdaptingType = tag.m_128461_("CurrentAdaptingType");
            this.adaptationTicks = tag.m_128451_("AdaptationTicks");
        }
        if (tag.m_128403_("Owner")) {
            this.ownerUuid = tag.m_128342_("Owner");
        }
        // A saved target resumes the call: CALLED and the m_20242_ flag are set again, and the
        // next tick looks the target up.
        if (tag.m_128403_("Target")) {
            this.targetUuid = tag.m_128342_("Target");
            this.f_19804_.m_135381_(CALLED, true);
            this.m_20242_(true);
        }
    }
}
