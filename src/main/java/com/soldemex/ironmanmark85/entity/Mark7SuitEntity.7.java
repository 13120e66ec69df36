package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Boolean> CALLED = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ENTRY_OPEN = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);

    private UUID targetUuid;
    private Vec3 rendezvousLanding;
    private UUID rescueTarget;
    private float rendezvousYaw;
    private boolean landingCommitted;
    private UUID assemblyId;

    private CompoundTag storedCircuits = new CompoundTag();

    private int autonomousEnergy = 120_000;
    private UUID ownerUuid;
    private int requestedMask;
    private int phaseTicks;
    private int launchDelay;
    private int entryCooldownTicks;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private Vec3 smoothedTarget;
    private Vec3 previousDockPosition;
    private Vec3 previousDockTarget;
    private Vec3 curveControl;
    private Vec3 cachedRouteWaypoint;
    private Vec3 cachedRouteDestination;
    private int routeCacheTicks;

    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    private boolean splitting;
    private boolean cannonLaunch;
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

    private void clearCall() {
        this.targetUuid = null;
        this.requestedMask = 0;
        this.smoothedTarget = null;
        this.previousDockTarget = null;
        this.previousDockPosition = null;
        this.curveControl = null;
        this.clearRouteCache();
        this.cannonLaunch = false;
        this.f_19804_.m_135381_(CALLED, false);
        if (this.suitState() != Mark7SuitState.REMOTE_CONTROL
                && this.suitState() != Mark7SuitState.FULLY_EQUIPPED) {
            this.setSuitState(this.isBroken() ? Mark7SuitState.DAMAGED : Mark7SuitState.IDLE);
        }
    }

    private void clearRouteCache() {
        this.routePoints.clear();
        this.cachedRouteWaypoint = null;
        this.cachedRouteDestination = null;
        this.routeCacheTicks = 0;
    }

    private void splitIntoSingleParts() {
        // The splitting flag keeps this from re-entering while loose parts spawn; a suit with no
        // parts has nothing to split, and only the server splits.
        if (!(this.m_9236_() instanceof ServerLevel level) || this.splitting || this.getPartMask() == 0) return;
        this.splitting = true;
        this.ensureDurabilityMap();
        // Durabilities must be filled in before any part leaves, because each loose part copies
        // the map and reads its own value from it.
        this.applyHealthRatioToMissingDurabilities();

        LivingEntity shouldFlyToTarget = null;
        if (this.targetUuid != null) {
            Entity direct = level.m_8791_(this.targetUuid);
            // Falls back to the player list when the target is not an entity in this level, so a
            // called split can still head for a player.
            if (direct == null) direct = level.m_7654_().m_6846_().m_11259_(this.targetUuid);
            if (direct instanceof LivingEntity living) shouldFlyToTarget = living;
        }

        // Snapshot of the mask before the loop; the live mask shrinks as each part spawns, but the
        // loop still walks every part that was present at the start.
        int fullMask = this.getPartMask();
        int launched = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = physicalMask(part) & fullMask;
            if ((fullMask & bit) == 0) continue;
            Mark7SuitEntity loose = ModEntities.MARK_7_SUIT.get().m_20615_(level);
            if (loose == null) continue;
            // Spread the loose parts in a ring around the suit.
            double angle = -Math.PI / 2.0D + launched * (Math.PI * 2.0D / Mark85Part.values().length);
            // The height cycles through three levels (0.28, 0.38, 0.48) so neighbouring parts do
            // not stack at the same height.
            Vec3 outward = new Vec3(Math.cos(angle) * 0.72D, 0.28D + (launched % 3) * 0.10D, Math.sin(angle) * 0.72D);
            loose.setPartMask(bit);
            loose.setOwner(this.ownerUuid);
            loose.setSuitVersion(this.suitVersion());
            loose.setPartDurability(this.storedDurabilityForLoose(part));
            loose.storedDurabilities.putAll(this.storedDurabilities);
            loose.assemblyId = this.assemblyId();
            loose.storedCircuits = this.storedCircuits.m_6426_();
            loose.setSuitVersion(this.suitVersion());
            loose.m_6593_(this.m_7770_());
            loose.rescueTarget = this.rescueTarget;
            loose.m_7678_(this.m_20185_() + outward.f_82479_, this.m_20186_() + outward.f_82480_, this.m_20189_() + outward.f_82481_,
                    this.m_146908_() + launched * 14.0F, this.m_146909_());
            loose.m_20256_(this.m_20184_().m_82490_(0.46D).m_82549_(outward.m_82490_(0.32D)));
            // Staggered by three ticks per launched part so the pieces do not all leave on the
            // same tick.
            loose.launchDelay = launched * 3;
            loose.cannonLaunch = false;
            // Energy is shared out against the current, shrinking mask. It is only deducted from
            // this suit after a successful spawn, so a failed spawn loses no energy.
            loose.autonomousEnergy = AssemblyPower.share(this.autonomousEnergy, this.getPartMask(), bit);
            if (level.m_7967_(loose)) {
                this.autonomousEnergy -= loose.autonomousEnergy;
                this.setPartMask(this.getPartMask() & ~bit);
                // A zero requested mask means the whole suit was called, so every part flies.
                // Otherwise only the requested bits fly to the target and the rest go idle.
                if (shouldFlyToTarget != null && (this.requestedMask == 0 || (this.requestedMask & bit) != 0)) {
                    loose.callTo(shouldFlyToTarget, bit, this.ownerUuid);
                    // Set again after callTo so that the stagger and the non-cannon launch win
                    // over whatever the call set up.
                    loose.launchDelay = launched * 3;
                    loose.cannonLaunch = false;
                } else {
                    loose.setSuitState(this.isBroken() ? Mark7SuitState.DAMAGED : Mark7SuitState.IDLE);
                }
                // Counts only parts that actually spawned, so a failed spawn leaves no gap in the
                // ring or the stagger.
                launched++;
            }
        }
        this.splitting = false;
        level.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 0.82D, this.m_20189_(),
                18, 0.34D, 0.36D, 0.34D, 0.05D);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11677_,
                SoundSource.HOSTILE, 0.72F, 1.55F);
    }

    /** Sends the fully assembled suit to a landing spot ahead of its owner so the owner can step into it. */
    public boolean beginRendezvous(ServerPlayer owner) {
        // The suit must be whole, not broken, not already called or remote-driven, owned by this
        // player and in the same dimension. An ongoing rendezvous counts as success below.
        if (this.m_9236_().f_46443_ || !this.canBeControlledBy(owner.m_20148_())
                || this.isBroken() || this.getPartMask() != allPartsMask()
                || this.suitState() == Mark7SuitState.REMOTE_CONTROL || this.targetUuid != null
                || owner.m_9236_() != this.m_9236_()) return false;
        if (this.suitState() == Mark7SuitState.RENDEZVOUS) return true;
        Vec3 landing = findRendezvousLanding(owner);
        if (landing == null) return false;
        this.rendezvousLanding = landing;
        Vec3 toward = landing.m_82546_(owner.m_20182_());
        // The yaw comes from atan2 in radians times 180/pi, minus 90 degrees, so the suit faces
        // along the owner-to-landing line.
        this.rendezvousYaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875D) - 90.0F;
        this.landingCommitted = false;
        this.parkedCenter = null;
        this.parkedOffset = null;
        this.clearRouteCache();
        this.f_19804_.m_135381_(ENTRY_OPEN, false);
        this.setSuitState(Mark7SuitState.RENDEZVOUS);
        this.m_20242_(true);
        return true;
    }

    private Vec3 findRendezvousLanding(LivingEntity owner) {
        Vec3 horizontalSpeed = new Vec3(owner.m_20184_().f_82479_, 0.0D, owner.m_20184_().f_82481_);
        // Below a horizontal speed of 0.1 blocks per tick (0.01 squared), the look direction is
        // used instead of the movement direction.
        Vec3 forward = horizontalSpeed.m_82556_() > 0.01D
                ? horizontalSpeed.m_82541_() : horizontalLookFromYaw(owner.m_146908_());
        Vec3 predictedOffset = horizontalSpeed.m_82490_(6.0D);
        // The lead from movement is six ticks of motion capped at 4 blocks. On top of that the
        // spot is 5 blocks ahead, so the landing is at most 9 blocks out.
        if (predictedOffset.m_82553_() > 4.0D) predictedOffset = predictedOffset.m_82541_().m_82490_(4.0D);
        Vec3 predicted = owner.m_20182_().m_82549_(forward.m_82490_(5.0D)).m_82549_(predictedOffset);
        if (!owner.m_20096_()) {
            // Airborne owner: aim at where they are expected to be when the suit arrives.
            double seconds = Mth.m_14008_(this.m_20270_(owner) / 1.8D, 1.0D, 10.0D);
            Vec3 velocity = owner.m_20184_();
            double arcDrop = owner.f_19789_ > 1.0F ? -0.025D * seconds * seconds : 0.0D;
            Vec3 airborneCandidate = owner.m_20182_().m_82549_(forward.m_82490_(owner.f_19789_ > 1.0F ? 0.7D : 3.0D))
                    .m_82549_(velocity.m_82490_(seconds)).m_82520_(0.0D, arcDrop, 0.0D);
            if (this.flightSpaceClear(airborneCandidate, 0.75D)) return airborneCandidate;
        }
        // The search checks the centre, then rings of eight points at radius 1, 2 and 3. Each
        // column is scanned from 3 blocks above to 8 below for a sturdy top face with free,
        // fluid-free space above.
        for (int ring = 0; ring <= 3; ring++) {
            for (int slot = 0; slot < (ring == 0 ? 1 : 8); slot++) {
                Vec3 candidate = predicted.m_82520_(Math.cos(slot * Math.PI / 4.0D) * ring,
                        0.0D, Math.sin(slot * Math.PI / 4.0D) * ring);
                for (int dy = 3; dy >= -8; dy--) {
                    BlockPos floor = BlockPos.m_274446_(candidate).m_7918_(0, dy, 0);
                    if (!this.m_9236_().m_46805_(floor)
                            || !this.m_9236_().m_8055_(floor).m_60783_(this.m_9236_(), floor, Direction.UP)) continue;
                    Vec3 feet = new Vec3(candidate.f_82479_, floor.m_123342_() + 1.01D, candidate.f_82481_);
                    if (this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(feet.m_82546_(this.m_20182_())))
                            && this.m_9236_().m_6425_(floor.m_7494_()).m_76178_()) return feet;
                }
            }
        }
        return null;
    }

    private void tickRendezvous() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = this.findOwner(level);
        if (owner == null || owner.m_9236_() != this.m_9236_() || this.autonomousEnergy <= 0 || this.phaseTicks > 20 * 60) {
            this.rendezvousLanding = null;
            this.setSuitState(Mark7SuitState.IDLE);
            this.m_20242_(false);
            return;
        }
        // A landing that is not yet committed, or an owner who is moving or airborne, triggers a
        // re-plan every third tick. A committed landing with a still, grounded owner stays fixed.
        if (this.rendezvousLanding == null || (!this.landingCommitted || !owner.m_20096_()
                || owner.m_20184_().m_165924_() > 0.1D) && this.f_19797_ % 3 == 0) {
            Vec3 freshLanding = this.findRendezvousLanding(owner);
            if (freshLanding != null) {
                // On the ground, each new plan blends 45% toward the fresh spot to avoid jitter.
                // In the air the fresh spot is used directly.
                this.rendezvousLanding = this.rendezvousLanding != null && owner.m_20096_()
                        ? lerp(this.rendezvousLanding, freshLanding, 0.45D) : freshLanding;
                Vec3 toward = freshLanding.m_82546_(owner.m_20182_());
                this.rendezvousYaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875D) - 90.0F;
            }
        }
        if (this.rendezvousLanding == null) {
            this.setSuitState(Mark7SuitState.IDLE);
            this.m_20242_(false);
            return;
        }

        Vec3 approach = this.rendezvousLanding.m_82546_(this.m_20182_());
        // The landing commits within 2 blocks (4 squared) of the spot while the owner stands still
        // on the ground.
        if (approach.m_82556_() < 4.0D && owner.m_20096_()
                && owner.m_20184_().m_165924_() < 0.1D) this.landingCommitted = true;
        Vec3 liftedTarget = this.rendezvousLanding.m_82520_(0.0D,
                approach.m_165924_() > 2.0D ? 1.5D : 0.0D, 0.0D);
        Vec3 inertiaRoute = this.obstacleAwareRoute(this.m_20182_(), liftedTarget,
                liftedTarget.m_82546_(this.m_20182_()).m_82541_(), owner, Mark85Part.CHEST, approach.m_82553_(), true);
        // Speed falls off with distance (0.45 per block, cap 3.2), so the suit slows as it
        // arrives. At 4 blocks that is 1.8.
        double maxSpeed = Math.min(3.2D, approach.m_82553_() * 0.45D);
        Vec3 westProfile = inertiaRoute.m_82556_() > 0.0001D
                ? inertiaRoute.m_82541_().m_82490_(maxSpeed) : Vec3.f_82478_;
        // Within 3 blocks of an airborne owner, the owner's velocity is added so the suit keeps
        // pace with them.
        Vec3 ownerVelocity = !owner.m_20096_() && approach.m_82556_() < 9.0D
                ? owner.m_20184_() : Vec3.f_82478_;
        Vec3 desiredVelocity = westProfile.m_82549_(ownerVelocity);
        Vec3 velocity = Mark85ServerEvents.autonomousMark42Flight(this.m_20184_(),
                desiredVelocity, this.m_146908_(), this.m_20186_(), false, this.m_20072_());
        if (approach.m_82553_() > 8.0D && westProfile.m_82556_() > 0.01D) {
            velocity = velocity.m_82549_(westProfile.m_82541_().m_82490_(0.10D));
        }
        // The cap allows the owner's speed plus a small 0.15 margin on top of the approach speed.
        double limitedVelocity = maxSpeed + ownerVelocity.m_82553_() + 0.15D;
        if (velocity.m_82553_() > limitedVelocity) velocity = velocity.m_82541_().m_82490_(limitedVelocity);
        velocity = this.recoverStalledFlight(velocity, inertiaRoute);
        velocity = this.safeFlightMotion(velocity);
        this.m_20256_(velocity);
        this.m_146922_(rotateTowardYaw(this.m_146908_(), this.rendezvousYaw, 8.0F));
        this.m_5616_(this.m_146908_());
        this.f_20883_ = this.m_146908_();
        this.autonomousEnergy = Math.max(0, this.autonomousEnergy - 3);

        if (!owner.m_20096_()) {
            // Open the suit when the airborne owner is close; touching its back attaches it.
            this.f_19804_.m_135381_(ENTRY_OPEN, this.m_20280_(owner) < 16.0D);
            if (owner instanceof ServerPlayer player && this.canAttachTo(player)
                    && this.isRearEntryContact(player)
                    && player.m_20191_().m_82400_(0.045D).m_82381_(this.m_20191_().m_82400_(0.045D))) {
                this.attachTo(player, this.getPartMask());
                // After attaching, the landing logic below must not run.
                return;
            }
        }

        // Landing needs the suit within 0.4 blocks (0.16 squared) of the spot and room for its box
        // there. It then stays open for a standing entry.
        if (owner.m_20096_() && approach.m_82556_() < 0.16D
                && this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(approach))) {
            this.m_20256_(Vec3.f_82478_);
            this.setSuitState(Mark7SuitState.FULLY_EQUIPPED);
            this.m_20242_(false);
            this.entryCooldownTicks = 0;
            this.f_19804_.m_135381_(ENTRY_OPEN, true);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11677_,
                    SoundSource.NEUTRAL, 0.65F, 0.8F);
        }
        this.f_19864_ = true;
    }

    private void tickStandaloneSuit() {
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        LivingEntity owner = this.m_9236_() instanceof ServerLevel level ? this.findOwner(level) : null;
        double distance = owner == null ? 0.0D : this.m_20270_(owner);
        // The suit only flies when it is in JARVIS_AUTO and more than 9 blocks from its owner.
        // Otherwise gravity returns.
        boolean cruising = this.suitState() == Mark7SuitState.JARVIS_AUTO && owner != null && distance > 9.0D;
        this.m_20242_(cruising);

        Vec3 velocity = this.m_20184_();
        if (cruising) {
            // Follow behind and to the side of the owner.
            Vec3 forward = horizontalLookFromYaw(owner.m_146908_());
            Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            // The anchor is 2.35 blocks behind and 1.15 to the side of the owner, and lower when
            // the owner is crouching.
            Vec3 anchor = owner.m_20182_().m_82546_(forward.m_82490_(2.35D)).m_82549_(side.m_82490_(1.15D))
                    .m_82520_(0.0D, owner.m_6047_() ? 0.85D : 1.22D, 0.0D);
            Vec3 toward = anchor.m_82546_(this.m_20182_());
            Vec3 desired = toward.m_82556_() > 0.001D
                    ? toward.m_82541_().m_82490_(Mth.m_14008_(toward.m_82553_() * 0.18D, 0.42D, distance > 24.0D ? 2.35D : 1.35D))
                    : Vec3.f_82478_;
            double speed = velocity.m_82553_();
            // Drag grows with speed, part linear and part quadratic, so top speed levels off
            // instead of overshooting.
            Vec3 drag = speed > 0.001D ? velocity.m_82541_().m_82490_(-(0.035D * speed + 0.014D * speed * speed)) : Vec3.f_82478_;
            velocity = velocity.m_82549_(desired.m_82546_(velocity).m_82490_(0.24D)).m_82549_(drag);
            // Vertical speed is damped by 18% per tick, but by no more than 0.08.
            velocity = velocity.m_82520_(0.0D, Mth.m_14008_(-velocity.f_82480_ * 0.18D, -0.08D, 0.08D), 0.0D);
            this.m_146922_(rotateTowardYaw(this.m_146908_(), owner.m_146908_(), 8.0F));
            this.m_146926_((float) Mth.m_14008_(-velocity.f_82480_ * 16.0D, -34.0D, 34.0D));
            if (this.m_9236_() instanceof ServerLevel level && this.f_19797_ % 4 == 0) {
                Vec3 exhaust = this.m_20182_().m_82546_(horizontalLookFromYaw(this.m_146908_()).m_82490_(0.28D));
                level.m_8767_(ParticleTypes.f_175830_, exhaust.f_82479_, exhaust.f_82480_ + 0.82D, exhaust.f_82481_, 1, 0.10D, 0.10D, 0.10D, 0.01D);
            }
        } else if (this.m_20096_()) {
            velocity = new Vec3(velocity.f_82479_ * 0.28D, velocity.f_82480_, velocity.f_82481_ * 0.28D);
            this.m_146926_(Mth.m_14179_(0.18F, this.m_146909_(), 0.0F));
            if (owner != null && this.suitState() == Mark7SuitState.JARVIS_AUTO) {
                Vec3 facing = owner.m_20182_().m_82546_(this.m_20182_());
                if (facing.m_165925_() > 0.01D) {
                    float yaw = (float) (Mth.m_14136_(facing.f_82481_, facing.f_82479_) * 57.2957763671875D) - 90.0F;
                    this.m_146922_(rotateTowardYaw(this.m_146908_(), yaw, 5.5F));
                }
            }
        } else {
            velocity = velocity.m_82520_(0.0D, -0.03D, 0.0D).m_82542_(0.94D, 0.98D, 0.94D);
            this.m_146926_((float) Mth.m_14008_(this.m_146909_() + velocity.f_82480_ * -7.0D, -36.0D, 36.0D));
        }
        if (this.f_19862_) {
            // On hitting a wall, horizontal motion is dropped and a small lift is added so the
            // suit can climb over.
            velocity = new Vec3(0.0D, velocity.f_82480_ + 0.04D, 0.0D);
            this.playCollisionSound(0.24F, 0.82F);
        }
        this.m_20256_(velocity);
        this.tryNearbyEntry();
    }

    private LivingEntity findOwner(ServerLevel level) {
        if (this.ownerUuid == null) return null;
        Entity entity = level.m_8791_(this.ownerUuid);
        if (entity instanceof LivingEntity living && living.m_6084_()) return living;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.ownerUuid);
        return player != null && player.m_6084_() ? player : null;
    }

    private void tickRemoteSuit() {
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        this.m_20242_(true);
        Vec3 velocity = this.m_20184_();
        double horizontalSpeed = velocity.m_82553_();
        if (horizontalSpeed < 0.08D) {
            velocity = new Vec3(velocity.f_82479_ * 0.74D, velocity.f_82480_ * 0.66D, velocity.f_82481_ * 0.74D);
        }
        if (this.m_20096_() && velocity.f_82480_ < 0.0D) {
            velocity = new Vec3(velocity.f_82479_ * 0.78D, 0.0D, velocity.f_82481_ * 0.78D);
        }
        if (this.f_19862_ || this.f_19863_) {
            // On a collision, horizontal motion reverses at 18% strength. A vertical hit also
            // reverses vertical motion, while a wall hit keeps 58% of it, and a 0.1 lift is added
            // either way.
            velocity = velocity.m_82542_(-0.18D, this.f_19863_ ? -0.08D : 0.58D, -0.18D).m_82520_(0.0D, 0.1D, 0.0D);
            this.playCollisionSound(0.22F, 0.84F);
        }
        this.m_20256_(velocity);
        this.nudgeOutOfSolid();
    }
}
