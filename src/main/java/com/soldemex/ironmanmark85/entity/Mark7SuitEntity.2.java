package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitOwnership;
import com.soldemex.ironmanmark85.registry.ModEntities;
import java.util.EnumMap;
import java.util.Optional;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> CALLED =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);

    private int emergencyApproachTicks;
    private UUID targetUuid;
    private UUID rescueTarget;
    private UUID assemblyId;

    private CompoundTag storedCircuits = new CompoundTag();

    private int autonomousEnergy = 120000;
    private UUID ownerUuid;
    private int requestedMask;
    private int entryTicks;
    private int closeAttachTicks;
    private int phaseTicks;
    private int launchDelay;
    private int entryCooldownTicks;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private Vec3 smoothedTarget;
    private Vec3 previousDockPosition;
    private Vec3 previousDockTarget;
    private Vec3 curveControl;
    private boolean splitting;
    private boolean cannonLaunch;
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

    public UUID ownerUuid() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(OWNER_ID).orElse(null) : ownerUuid;
    }

    public boolean isCalledTo(UUID target) {
        return target != null && target.equals(targetUuid) && isCalled();
    }

    public boolean canBeControlledBy(UUID controller) {
        return SuitOwnership.matches(ownerUuid, controller);
    }

    public boolean isOwnedBy(UUID owner) {
        return SuitOwnership.matches(ownerUuid(), owner);
    }

    public void becomeStandalone(UUID owner) {
        setOwner(owner);
        targetUuid = null;
        requestedMask = 0;
        parkedCenter = null;
        parkedOffset = null;
        smoothedTarget = null;
        previousDockTarget = null;
        previousDockPosition = null;
        curveControl = null;
        clearRouteCache();
        closeAttachTicks = 0;
        entryTicks = 0;
        setPartMask(allPartsMask());
        ensureDurabilityMap();
        syncStandaloneHealthFromDurabilities();
        setSuitState(Mark7SuitState.FULLY_EQUIPPED);
        f_19804_.m_135381_(CALLED, false);
        f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        m_20242_(false);
        entryCooldownTicks = Math.max(entryCooldownTicks, 60);
    }

    public void callTo(ServerPlayer player, int mask) {
        callTo(player, mask, player.m_20148_());
    }

    public void callTo(LivingEntity target, int mask, UUID controller) {
        if (m_9236_().f_46443_
                || target == null
                || !target.m_6084_()
                || target instanceof Mark7SuitEntity
                || target instanceof Mark86SuitEntity
                || target.m_9236_() != this.m_9236_()
                || !canBeControlledBy(controller)) {
            return;
        }

        int available = getPartMask();
        // A zero mask means every part the suit holds; any other mask is narrowed to physical
        // parts and then to the parts actually present.
        int wanted = mask == 0 ? available : physicalSelection(mask) & available;
        if (wanted == 0) {
            return;
        }

        // An unowned suit is claimed by the first controller that calls it. An owned suit has
        // already passed canBeControlledBy above.
        if (ownerUuid == null) {
            setOwner(controller);
        }
        targetUuid = target.m_20148_();
        requestedMask = wanted;
        entryTicks = 0;
        closeAttachTicks = 0;
        phaseTicks = 0;
        entryCooldownTicks = 0;
        double callDistance = this.m_20270_(target);
        // The extra per-part delay is used only for a single loose part, where it is that part's
        // ordinal, so loose parts called together arrive staggered. A multi-part suit adds
        // nothing.
        int partDelay = physicalCount(available) > 1 ? 0 : primaryPart().ordinal();
        // Delay in ticks by distance: under 3.2 blocks none, under 7.5 blocks 3 plus the part
        // delay, otherwise 24 plus twice the part delay. A lone part with ordinal 2 at 10 blocks
        // waits 24 + 4 = 28 ticks.
        launchDelay = callDistance < 3.2d
                ? 0
                : callDistance < 7.5d
                ? 3 + partDelay
                : 24 + partDelay * 2;
        // A target at or below a quarter of max health, or one that has fallen more than 6 blocks,
        // gets the suit with no launch delay, whatever the distance.
        if (target.m_21223_() <= target.m_21233_() * 0.25F || target.f_19789_ > 6.0F) {
            launchDelay = 0;
        }
        cannonLaunch = callDistance >= 4.0d;
        parkedCenter = null;
        parkedOffset = null;
        smoothedTarget = null;
        // The approach curve starts from the current position and the primary part's attachment
        // point on the target.
        previousDockPosition = m_20182_();
        previousDockTarget = getAttachmentTarget(target, primaryPart());
        curveControl = null;
        clearRouteCache();
        f_19804_.m_135381_(CALLED, true);
        f_19804_.m_135381_(ASSEMBLY_PERCENT, 4);
        m_20242_(true);
        setSuitState(physicalCount(available) > 1 ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.HIGH_SPEED_APPROACH);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11932_, SoundSource.HOSTILE, 0.78F, 1.62F);
    }

    public int callSeparatedPartsTo(LivingEntity target, int mask, UUID controller) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)
                || target == null
                || !target.m_6084_()
                || target instanceof Mark7SuitEntity
                || target instanceof Mark86SuitEntity
                || target.m_9236_() != this.m_9236_()
                || !canBeControlledBy(controller)) {
            return 0;
        }
        int available = getPartMask();
        int wanted = mask == 0 ? available : physicalSelection(mask) & available;
        if (wanted == 0) {
            return 0;
        }
        // A single loose part cannot split, so it is called whole. The count returned is the
        // number of requested bits, not the number of pieces launched.
        if (physicalCount(available) <= 1) {
            callTo(target, wanted, controller);
            return Integer.bitCount(wanted);
        }

        if (ownerUuid == null) {
            setOwner(controller);
        }
        // The flag is set before any piece spawns and is cleared only if something remains. A
        // re-entrant call, or one after all parts have left and the entity is discarded, launches
        // nothing.
        if (splitting) {
            return 0;
        }
        splitting = true;
        ensureDurabilityMap();
        // Parts with no stored durability get one from the current health ratio, so every piece
        // gets a value before the copy below.
        applyHealthRatioToMissingDurabilities();
        Vec3 baseMotion = this.m_20184_();
        int launched = 0;
        int index = 0;
        for (Mark85Part part : Mark85Part.values()) {
            // Each part's physical bits are limited to what this suit still holds. Parts already
            // gone give 0 and are skipped.
            int bit = physicalMask(part) & available;
            if ((available & bit) == 0) {
                continue;
            }
            Mark7SuitEntity piece = ModEntities.MARK_7_SUIT.get().m_20615_(serverLevel);
            if (piece == null) {
                continue;
            }
            // Pieces spread evenly on a ring of radius 0.72, starting at -90 degrees, with 2π
            // divided by the total part count between them. Heights cycle through 0.28, 0.38 and
            // 0.48.
            double angle = -Math.PI / 2.0D + index * (2.0D * Math.PI / Mark85Part.values().length);
            Vec3 spread = new Vec3(Math.cos(angle) * 0.72D, 0.28D + (index % 3) * 0.10D, Math.sin(angle) * 0.72D);
            int durability = this.storedDurabilityForLoose(part);
            piece.setSuitVersion(this.suitVersion());
            piece.setPartMask(bit);
            piece.setOwner(this.ownerUuid);
            piece.setPartDurability(durability);
            piece.storedDurabilities.putAll(this.storedDurabilities);
            piece.assemblyId = this.assemblyId();
            piece.storedCircuits = this.storedCircuits.m_6426_();
            // The version is set again after the other copied state.
            piece.setSuitVersion(this.suitVersion());
            piece.m_6593_(this.m_7770_());
            piece.rescueTarget = this.rescueTarget;
            // Energy is split by this piece's share of the current mask. The split is subtracted
            // only after a successful spawn, so a failed spawn loses no energy and keeps its bit.
            piece.autonomousEnergy = AssemblyPower.share(this.autonomousEnergy, this.getPartMask(), bit);
            // A piece with no durability left is spawned broken. The arc reactor never is.
            if (durability <= 0 && part != Mark85Part.ARC_REACTOR) {
                piece.setBroken(true);
            }
            piece.m_7678_(this.m_20185_() + spread.f_82479_, this.m_20186_() + spread.f_82480_, this.m_20189_() + spread.f_82481_, this.m_146908_() + index * 14.0F, this.m_146909_());
            piece.m_20256_(baseMotion.m_82490_(0.46).m_82549_(spread.m_82490_(0.32)));
            if (!serverLevel.m_7967_(piece)) {
                continue;
            }
            this.autonomousEnergy -= piece.autonomousEnergy;
            this.setPartMask(this.getPartMask() & ~bit);
            if ((wanted & bit) != 0) {
                piece.callTo(target, bit, this.ownerUuid);
                double partDistance = piece.m_20270_(target);
                // Split pieces use a shorter schedule than a whole-suit call: the ring index in
                // the middle band, otherwise 8 plus twice the index. This overrides the delay
                // callTo just set.
                piece.launchDelay = partDistance < 3.2d ? 0 : partDistance < 7.5d ? index : 8 + index * 2;
                if (target.m_21223_() <= target.m_21233_() * 0.25F || target.f_19789_ > 6.0F) {
                    piece.launchDelay = 0;
                }
                // An emergency approach still running on the whole suit carries over to each
                // called piece and removes its delay.
                if (this.emergencyApproachTicks > 0) {
                    piece.emergencyApproachTicks = this.emergencyApproachTicks;
                    piece.launchDelay = 0;
                }
                piece.cannonLaunch = partDistance >= 4.0d;
                ++launched;
            } else {
                // Parts not requested stay hovering at their ring offset around this suit's
                // position.
                piece.setParked(this.m_20182_(), spread);
            }
            ++index;
        }
        serverLevel.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 0.82, this.m_20189_(), 18, 0.34, 0.36, 0.34, 0.05);
        serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 0.72F, 1.55F);
        // The source entity is removed once it has no parts left. Otherwise it stays as the
        // remainder and can be split again.
        if (this.getPartMask() == 0) {
            this.m_146870_();
        } else {
            this.splitting = false;
        }
        return launched;
    }

    public void setParked(Vec3 center, Vec3 offset) {
        parkedCenter = center;
        parkedOffset = offset;
        targetUuid = null;
        requestedMask = 0;
        closeAttachTicks = 0;
        smoothedTarget = null;
        curveControl = null;
        clearRouteCache();
        cannonLaunch = false;
        f_19804_.m_135381_(CALLED, false);
        // A complete standalone suit parks fully assembled. A loose part parks idle with 0%
        // assembly.
        f_19804_.m_135381_(ASSEMBLY_PERCENT, isStandaloneSuit() ? 100 : 0);
        setSuitState(isStandaloneSuit() ? Mark7SuitState.FULLY_EQUIPPED : Mark7SuitState.IDLE);
        m_20242_(true);
        if (isStandaloneSuit()) {
            entryCooldownTicks = Math.max(entryCooldownTicks, 60);
        }
    }

    public void remoteTo(Vec3 center, Vec3 offset) {
        setParked(center, offset);
        Vec3 wanted = center.m_82549_(offset);
        Vec3 delta = wanted.m_82546_(m_20182_());
        // If the target is more than 12 blocks away (squared distance over 144), the suit is
        // teleported and stopped instead of steered.
        if (delta.m_82556_() > 144.0D) {
            m_6034_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
            m_20256_(Vec3.f_82478_);
            return;
        }
        // The new velocity keeps 54% of the old one and adds 34% of the gap, capped at 2.35 blocks
        // per tick.
        Vec3 motion = m_20184_().m_82490_(0.54).m_82549_(delta.m_82490_(0.34));
        if (motion.m_82553_() > 2.35D) {
            motion = motion.m_82541_().m_82490_(2.35D);
        }
        m_20256_(motion);
        f_19864_ = true;
    }

    public void remoteDrive(Vec3 wish, boolean brake, float yaw, float pitch) {
        // Only a complete suit can be driven. A partial one ignores the input.
        if (getPartMask() != allPartsMask()) {
            return;
        }
        setSuitState(Mark7SuitState.REMOTE_CONTROL);
        targetUuid = null;
        requestedMask = 0;
        parkedCenter = null;
        parkedOffset = null;
        f_19804_.m_135381_(CALLED, false);
        f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        m_20242_(true);

        Vec3 motion = m_20184_();
        double speed = motion.m_82553_();
        // Drag grows with speed: 0.024·v + 0.018·v². At v = 2 that is 0.048 + 0.072 = 0.12 against
        // the direction of motion.
        Vec3 drag = speed > 0.001D ? motion.m_82541_().m_82490_(-(0.024D * speed + 0.018D * speed * speed)) : Vec3.f_82478_;
        Vec3 thrust = wish.m_82556_() > 0.001D ? wish.m_82541_().m_82490_(0.52D) : Vec3.f_82478_;
        // With no vertical input, hover damps vertical speed toward a slight rise, clamped to
        // between -0.08 and 0.10.
        double hover = Math.abs(wish.f_82480_) < 0.05D ? Mth.m_14008_(-motion.f_82480_ * 0.24D + 0.012D, -0.08D, 0.10D) : 0.0D;
        motion = motion.m_82549_(thrust).m_82549_(drag).m_82520_(0.0D, hover, 0.0D);
        // With no input at all, horizontal speed is damped by 0.84 and vertical speed by 0.74 each
        // tick.
        if (wish.m_82556_() < 0.001D) {
            motion = new Vec3(motion.f_82479_ * 0.84D, motion.f_82480_ * 0.74D, motion.f_82481_ * 0.84D);
        }
        if (brake) {
            motion = motion.m_82490_(0.58D);
        }
        // Braking scales the velocity by 0.58 and caps speed at 3.2 instead of 6.8.
        double limit = brake ? 3.2D : 6.8D;
        if (motion.m_82553_() > limit) {
            motion = motion.m_82541_().m_82490_(limit);
        }
        m_20256_(motion);
        m_146922_(yaw);
        m_146926_(Mth.m_14036_(pitch, -48.0F, 48.0F));
        f_19864_ = true;

        if (m_9236_() instanceof ServerLevel serverLevel && f_19797_ % 3 == 0) {
            Vec3 tail = m_20182_().m_82546_(horizontalLookFromYaw(m_146908_()).m_82490_(0.28D));
            serverLevel.m_8767_(ParticleTypes.f_175830_, tail.f_82479_, tail.f_82480_ + 0.82D, tail.f_82481_,
                    1, 0.10D, 0.10D, 0.10D, 0.01D);
        }
    }

    public void explodeInPlace() {
        // A complete suit breaks into pieces instead of being knocked about. It is discarded only
        // if every piece actually spawned.
        if (getPartMask() == allPartsMask()) {
            breakApart();
            if (getPartMask() == 0) {
                m_146870_();
            }
            return;
        }
        if (primaryPart() != Mark85Part.ARC_REACTOR) {
            setBroken(true);
        }
        clearCall();
        m_20242_(false);
        m_20256_(m_20184_().m_82520_((f_19796_.m_188500_() - 0.5D) * 0.38D, 0.24D + f_19796_.m_188500_() * 0.18D, (f_19796_.m_188500_() - 0.5D) * 0.38D));
        f_19864_ = true;
    }

    public void selfDestruct() {
        selfDestruct(ownerUuid);
    }

    public void selfDestruct(UUID protectedOwner) {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Blast power is 6.8 for a complete suit and 3.8 for a single part. The blast height
            // depends on which part it is.
            double y = m_20186_() + (getPartMask() == allPartsMask() ? 0.95D : partSparkHeight(primaryPart()));
            float power = getPartMask() == allPartsMask() ? 6.8F : 3.8F;
            serverLevel.m_8767_(ParticleTypes.f_123813_, m_20185_(), y, m_20189_(),
                    getPartMask() == allPartsMask() ? 4 : 1, 0.42D, 0.42D, 0.42D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123744_, m_20185_(), y, m_20189_(),
                    96, 1.4D, 0.92D, 1.4D, 0.16D);
            serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), y, m_20189_(),
                    110, 1.48D, 1.08D, 1.48D, 0.28D);
            serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), y, m_20189_(),
                    74, 1.55D, 0.86D, 1.55D, 0.10D);
            damageSelfDestructArea(serverLevel, m_20182_().m_82520_(0.0D, 0.80D, 0.0D), power, protectedOwner);
            serverLevel.m_6263_(null, m_20185_(), y, m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.35F, 0.72F);
            m_146870_();
        } else {
            m_146870_();
        }
    }

    public void electricShortCircuit(float intensity) {
        clearCall();
        m_20242_(false);
        setSuitState(Mark7SuitState.DAMAGED);
        if (getPartMask() == allPartsMask()) {
            ensureDurabilityMap();
            // Health never drops below 1 here. Break-up happens only once health falls to 8 or
            // less.
            m_21153_(Math.max(1.0F, m_21223_() - intensity * 8.0F));
            applyStandaloneHealthLossToDurabilities(intensity * 8.0F);
            syncStandaloneHealthFromDurabilities();
            if (m_21223_() <= 8.0F) {
                breakApart();
                if (getPartMask() == 0) {
                    m_146870_();
                }
                return;
            }
        } else if (primaryPart() != Mark85Part.ARC_REACTOR) {
            // A single part loses 3600 durability per unit of intensity. The arc reactor loses
            // none.
            setPartDurability(partDurability() - Math.round(3600.0F * intensity));
        }
        m_20256_(m_20184_().m_82520_((f_19796_.m_188500_() - 0.5D) * 0.36D, 0.18D + f_19796_.m_188500_() * 0.12D, (f_19796_.m_188500_() - 0.5D) * 0.36D));
        f_19864_ = true;
        if (m_9236_() instanceof ServerLevel serverLevel) {
            double y = m_20186_() + partSparkHeight(primaryPart());
            serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), y, m_20189_(),
                    22, 0.26D, 0.30D, 0.26D, 0.16D);
            serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), y, m_20189_(),
                    6, 0.16D, 0.16D, 0.16D, 0.02D);
        }
        playDamageSound(0.28F, 1.88F);
    }

    public void breakApart() {
        // The split guard and the empty-mask check stop recursion and keep a spent suit from
        // splitting again.
        if (!(m_9236_() instanceof ServerLevel serverLevel) || splitting || getPartMask() == 0) {
            return;
        }
        splitting = true;
        ensureDurabilityMap();
        applyHealthRatioToMissingDurabilities();
        int mask = getPartMask();
        // The ratio is clamped to at least 0.08, so parts with no stored durability never spawn at
        // zero. At 8% they still fall under the 18% line and are marked broken.
        float healthRatio = Mth.m_14036_(m_21223_() / m_21233_(), 0.08F, 1.0F);
        int index = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = physicalMask(part) & mask;
            if ((mask & bit) == 0) {
                continue;
            }
            Mark7SuitEntity piece = ModEntities.MARK_7_SUIT.get().m_20615_(serverLevel);
            if (piece == null) {
                continue;
            }
            double angle = -Math.PI / 2.0D + index * (2.0D * Math.PI / Mark85Part.values().length);
            Vec3 spread = new Vec3(Math.cos(angle) * 0.64D, 0.38D + (index % 3) * 0.08D, Math.sin(angle) * 0.64D);
            piece.setPartMask(bit);
            piece.setOwner(ownerUuid);
            piece.storedDurabilities.putAll(storedDurabilities);
            piece.assemblyId = assemblyId();
            piece.storedCircuits = storedCircuits.m_6426_();
            piece.setSuitVersion(suitVersion());
            piece.m_6593_(this.m_7770_());
            piece.rescueTarget = rescueTarget;
            piece.setPartDurability(storedDurabilities.containsKey(part)
                    ? storedDurabilityForLoose(part)
                    : Math.round(maxDurabilityFor(part) * healthRatio));
            // A non-reactor piece below 18% of its maximum durability spawns broken.
            if (piece.partDurability() < maxDurabilityFor(part) * 0.18 && part != Mark85Part.ARC_REACTOR) {
                piece.setBroken(true);
            }
            piece.m_7678_(
                    this.m_20185_() + spread.f_82479_,
                    this.m_20186_() + spread.f_82480_,
                    this.m_20189_() + spread.f_82481_,
                    this.m_146908_() + index * 16.0F,
                    this.m_146909_());
            piece.m_20256_(m_20184_().m_82490_(0.36D).m_82549_(spread.m_82490_(0.42D)));
            piece.autonomousEnergy = AssemblyPower.share(autonomousEnergy, getPartMask(), bit);
            if (serverLevel.m_7967_(piece)) {
                autonomousEnergy -= piece.autonomousEnergy;
                setPartMask(getPartMask() & ~bit);
                // The ring index advances only for pieces that spawned, so failed spawns leave no
                // gaps in the ring.
                ++index;
            }
        }
        splitting = false;
        if (getPartMask() != 0) {
            // A remainder that survives the split keeps at least 1 health and is marked damaged.
            m_21153_(Math.max(1.0F, m_21223_()));
            setSuitState(Mark7SuitState.DAMAGED);
        }
        serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.9D, m_20189_(),
                26, 0.48D, 0.58D, 0.48D, 0.08D);
        serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.9D, m_20189_(),
                18, 0.44D, 0.40D, 0.44D, 0.035D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.82F, 1.28F);
    }

}
