package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * Suit body that flies on its own between owner, home and targets; while it flies it keeps its own
 * chunk and, at most, one chunk ahead force-loaded under its UUID.
 */
public final class Mark7SuitEntity extends PathfinderMob {
    /**
     * Synced copy of autonomousEnergy for clients; homeService writes it after refuelling, so
     * server code changing the energy must push it here for clients to see it.
     */
    private static final EntityDataAccessor<Integer> RESERVE = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private UUID targetUuid;
    private Vec3 rendezvousLanding;
    private UUID rescueTarget;
    private boolean rescueCaught;
    private BlockPos homePosition;
    private UUID combatTarget;
    private BlockPos radarAnchor;
    private long radarOrderUntil;
    private BlockPos homeGuardOrigin;
    private UUID homeAssignment;
    private long homeGuardUntil;
    private UUID assemblyId;
    private CompoundTag storedCircuits = new CompoundTag();
    private int autonomousEnergy = 120000;
    private UUID ownerUuid;
    private int phaseTicks;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    private boolean chunkForced;
    private boolean forcedTicking;
    private ChunkPos forwardChunk;
    private boolean restoreTickets;
    private int forcedChunkX;
    private int forcedChunkZ;
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

    public boolean quarantineOS() {
        // Cost is 2.5% of the assembly's capacity, at least 1; e.g. a capacity of 120000 costs
        // 3000, and any capacity under 40 still costs 1.
        int cost = Math.max(1, 250 * AssemblyPower.capacity(getPartMask()) / 10000);
        // Refused when energy is short or the previous quarantine's cooldown is still above zero;
        // nothing is spent on refusal.
        if (!(autonomousEnergy >= cost && storedCircuits.m_128469_("SuitOS").m_128451_("QuarantineCooldown") <= 0)) return false;
        autonomousEnergy -= cost;
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        os.m_128405_("Quarantine", 200);
        os.m_128405_("Stage", 3);
        os.m_128405_("QuarantineCooldown", 600);
        os.m_128379_("Countermeasure", true);
        // Writes the tag back so the SuitOS compound exists in storedCircuits even when it was
        // absent on read.
        storedCircuits.m_128365_("SuitOS", os);
        return true;
    }

    public void setRescueTarget(UUID target) {
        rescueTarget = target;
    }

    public boolean homeGuardActive() {
        return homeGuardOrigin != null && homeGuardUntil > m_9236_().m_46467_();
    }

    public boolean assignedToHome(UUID casterId) {
        return casterId != null && casterId.equals(homeAssignment);
    }

    public void assignHome(UUID casterId) {
        // Reassigning to a different caster drops any running guard first, so a new assignee never
        // inherits the old guard's target; the same caster again changes nothing.
        if (!Objects.equals(casterId, homeAssignment)) { stopHomeGuard(); homeAssignment = casterId; }
    }

    public boolean homeGuardAssigned() {
        return homeGuardOrigin != null;
    }

    public void stopHomeGuard() {
        homeGuardUntil = 0;
        homeGuardOrigin = null;
        combatTarget = null;
        if (suitState() == Mark7SuitState.JARVIS_AUTO) {
            setSuitState(Mark7SuitState.FULLY_EQUIPPED);
            m_20256_(Vec3.f_82478_); m_20242_(false);
        }
    }

    public void defendHome(LivingEntity target, BlockPos guardOrigin) {
        // Guard only engages a live target in this level within 32 blocks (1024 squared) of the
        // origin, never the owner or another suit, and never while a radar order, a carried wearer
        // or remote control is active.
        if (radarAnchor != null || m_9236_().f_46443_ || target == null || !target.m_6084_()
                || target.m_9236_() != m_9236_() || target.m_20148_().equals(ownerUuid)
                || target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity
                || target.m_20238_(Vec3.m_82512_(guardOrigin)) > 1024.0
                || !(isStandaloneSuit() || homeGuardActive() && suitState() == Mark7SuitState.JARVIS_AUTO)
                || targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL) return;
        homeGuardOrigin = guardOrigin.m_7949_();
        // The guard lasts 100 ticks and lapses unless defendHome is called again, which extends
        // it.
        homeGuardUntil = m_9236_().m_46467_() + 100L;
        setSuitState(Mark7SuitState.JARVIS_AUTO);
        combatTarget = target.m_20148_();
    }

    public void homePark(BlockPos origin) {
        if (m_9236_().f_46443_ || !isStandaloneSuit() && !homeGuardAssigned() || targetUuid != null
                || suitState() == Mark7SuitState.REMOTE_CONTROL) return;
        // Rescue and rendezvous flights are not interrupted by a park request.
        if (suitState() == Mark7SuitState.RESCUING || suitState() == Mark7SuitState.RENDEZVOUS) return;
        stopHomeGuard(); homePosition = origin.m_7949_(); setSuitState(Mark7SuitState.RETURNING);
        m_20242_(true); clearRouteCache();
    }

    public boolean radarDispatch(UUID casterId, LivingEntity target, BlockPos anchor, Vec3 launchOrigin) {
        // Dispatch needs a server side, an authorised caster, every part present, an unbroken suit
        // and at least 1000 energy.
        if (m_9236_().f_46443_ || !canBeControlledBy(casterId) || getPartMask() != allPartsMask()
                || isBroken() || autonomousEnergy < 1_000 || targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL
                || target == null || target.m_9236_() != m_9236_() || !target.m_6084_()) return false;
        stopHomeGuard();
        radarAnchor = anchor.m_7949_();
        // A radar order runs for 6000 ticks from dispatch.
        radarOrderUntil = m_9236_().m_46467_() + 6000L;
        combatTarget = target.m_20148_();
        // Without a prior home the anchor doubles as the return point.
        if (homePosition == null) homePosition = anchor.m_7949_();
        // Teleports to the launch point only when the suit's bounding box, moved there, has no
        // collision; otherwise it launches from where it stands.
        if (launchOrigin != null && m_9236_().m_45756_(this, m_20191_()
                .m_82383_(launchOrigin.m_82546_(m_20182_())))) {
            m_146884_(launchOrigin);
            m_20256_(Vec3.f_82478_);
            if (m_9236_() instanceof ServerLevel level) level.m_8767_(ParticleTypes.f_175830_,
                    launchOrigin.f_82479_,launchOrigin.f_82480_+0.8,launchOrigin.f_82481_,20,0.3,0.5,0.3,0.02);
        }
        // Parking data and the phase timer reset so the new flight starts its 1200-tick budget
        // fresh.
        parkedOffset = null; parkedCenter = null; phaseTicks = 0;
        setSuitState(Mark7SuitState.JARVIS_AUTO); m_20242_(true); clearRouteCache();
        return true;
    }

    public boolean radarReturn(UUID casterId, BlockPos origin) {
        if (m_9236_().f_46443_ || !canBeControlledBy(casterId) || getPartMask() != allPartsMask()
                || targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL) return false;
        radarAnchor = null;
        radarOrderUntil = 0L;
        combatTarget = null; stopHomeGuard();
        homePosition = origin.m_7949_();
        parkedOffset = null; parkedCenter = null; phaseTicks = 0;
        setSuitState(Mark7SuitState.RETURNING); m_20242_(true); clearRouteCache();
        return true;
    }

    public ItemStack cameraTelemetry() {
        ItemStack stack = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(stack, suitVersion());
        Mark85Data.setOwner(stack, ownerUuid);
        // Builds an item snapshot of the suit for display; circuits are copied so later edits to
        // the stack cannot change the entity's tag.
        Mark85Data.data(stack).m_128362_("AssemblyId", assemblyId());
        Mark85Data.setAllPartsDeployed(stack,true);
        for (Mark85Part part : Mark85Part.values()) Mark85Data.setPart(stack, part, storedDurabilityForLoose(part));
        Mark85Data.setEnergy(stack, AssemblyPower.wearEnergy(autonomousEnergy,Mark85Data.getMaxEnergy(stack)));
        Mark85Data.data(stack).m_128365_("Circuits", storedCircuits.m_6426_());
        return stack;
    }

    public void homeService(int fuelUnits, boolean overhaul) {
        if (m_9236_().f_46443_ || !isStandaloneSuit() || targetUuid != null || homeGuardActive()) return;
        // Fuel is clamped at the assembly capacity and negative fuel counts as zero.
        autonomousEnergy = Math.min(AssemblyPower.capacity(getPartMask()), autonomousEnergy + Math.max(0, fuelUnits));
        if (overhaul) {
            ensureDurabilityMap();
            // Each part gains 0.5% of its max durability per overhaul, at least 1, and never
            // exceeds the max; e.g. max 1000 gains 5.
            for (Mark85Part part : Mark85Part.values()) storedDurabilities.put(part, Math.min(maxDurabilityFor(part), storedDurabilityForLoose(part) + Math.max(1, maxDurabilityFor(part) / 200)));
            syncStandaloneHealthFromDurabilities();
        }
        f_19804_.m_135381_(RESERVE, autonomousEnergy);
    }

    public boolean parkAt(ServerPlayer owner) {
        if (!canBeControlledBy(owner.m_20148_()) || owner.m_9236_()!=m_9236_() || getPartMask()!=allPartsMask()
                || suitState() == Mark7SuitState.REMOTE_CONTROL || isCalled() || isBroken()) return false;
        homePosition = owner.m_20183_(); setSuitState(Mark7SuitState.RETURNING); m_20242_(true);
        clearRouteCache(); return true;
    }

    private void tickSupportFlight() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // A home-assigned suit with no owner online uses itself as the owner so routing and
        // targeting still have a reference.
        LivingEntity owner = findOwner(level); if (owner == null && homeAssignment != null) owner = this;
        ServerPlayer rescue = rescueTarget == null ? null : level.m_7654_().m_6846_().m_11259_(rescueTarget);
        boolean delivered = suitState() == Mark7SuitState.RESCUING;
        if (delivered && rescue != null) {
            ItemStack equipped = Mark85Data.equipped(rescue);
            // A rescue ends as soon as the player wears any deployed part or a nonzero mode.
            if (!equipped.m_41619_() && (Mark85Data.anyPartDeployed(equipped) || Mark85Data.mode(equipped) != 0)) {
                rescueCaught = false;
                rescueTarget = null;
                setSuitState(Mark7SuitState.FULLY_EQUIPPED);
                m_20242_(false);
                return;
            }
        }
        // Falls back to standing when energy runs out, the rescue target is gone or elsewhere,
        // there is no home, or the flight passes 1200 ticks.
        if ((owner == null && homeAssignment == null) || autonomousEnergy <= 0 || delivered && (rescue == null || !rescue.m_6084_() || rescue.m_9236_() != m_9236_()) || !delivered && homePosition == null || phaseTicks > 1_200) {
            setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); return;
        }
        // While chasing, aims ahead of the player by their velocity times distance/4, capped at 6;
        // once caught it aims straight at them.
        Vec3 target = delivered ? rescue.m_20182_().m_82549_(rescue.m_20184_().m_82490_(rescueCaught ? 0.0 : Mth.m_14036_(m_20270_(rescue) / 4.0F, 0.0F, 6.0F))) : Vec3.m_82539_(homePosition);
        Vec3 toTarget = target.m_82546_(m_20182_());
        Vec3 desired = obstacleAwareRoute(m_20182_(), target, toTarget.m_82541_(), owner, Mark85Part.CHEST, toTarget.m_82553_(), true);
        // Rescue flight peaks at 4.2 blocks per tick; returning slows as it nears home, up to 2.4.
        double speed = delivered ? Math.min(4.2, 0.3 + toTarget.m_82553_()*0.55) : Math.min(2.4, toTarget.m_82553_()*0.4);
        Vec3 motion = desired.m_82556_() < 0.0001 ? Vec3.f_82478_ : desired.m_82541_().m_82490_(speed);
        // Blends only 22% of the change each tick to smooth turns.
        motion = m_20184_().m_82549_(motion.m_82546_(m_20184_()).m_82490_(0.22));
        motion = recoverStalledFlight(motion, desired); motion = safeFlightMotion(motion); m_20256_(motion); m_20242_(true); f_19864_ = true;
        if (motion.m_165925_() > 0.001) m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(motion.f_82481_, motion.f_82479_) * (180F / (float) Math.PI)) - 90F, 12.0F));
        // Rescue flight drains 12 energy per tick, other flights 5, floored at zero.
        m_5616_(m_146908_()); f_20883_ = m_146908_(); autonomousEnergy = Math.max(0, autonomousEnergy - (delivered?12:5));
        // Capture radius is 2.8 squared before the catch and 9 squared once caught, so a held
        // player is not dropped at small drift.
        if (delivered && m_20280_(rescue) < (rescueCaught ? 9 : 2.8) && m_142582_(rescue)) {
            if (canAttachTo(rescue) && !Mark85Data.anyPartDeployed(Mark85Data.equipped(rescue))) { attachTo(rescue, getPartMask()); return; }
            Vec3 pickupMotion = rescue.m_20184_(); rescueCaught = true;
            // Damps the player's motion and limits the fall to 0.18 per tick; fall distance is
            // reset so the carry does no fall damage.
            rescue.m_20334_(pickupMotion.f_82479_*0.9, Math.max(-0.18, pickupMotion.f_82480_*0.65), pickupMotion.f_82481_*0.9);
            rescue.f_19789_ = 0F; rescue.f_19864_ = true;
            if (rescue.m_20096_()) { rescueCaught = false; setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); }
        } else if (!delivered && toTarget.m_82556_() < 0.25) { m_20256_(Vec3.f_82478_); setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); }
    }

    private boolean validCombatTarget(LivingEntity target, LivingEntity owner) {
        // Range is 48 blocks (57600 squared) from a radar anchor, 32 from a guarded home, else 40
        // (1600 squared) from the owner.
        if (target == null || !target.m_6084_() || target.m_5833_() || target == owner || target == this
                || target.m_9236_() != m_9236_() || target.m_7307_(owner) || owner.m_7307_(target)
                || target instanceof Mark7SuitEntity || (radarAnchor == null
                        ? (homeGuardActive() ? target.m_20238_(Vec3.m_82512_(homeGuardOrigin)) > 1024.0 : target.m_20280_(owner) > 1_600.0)
                        : target.m_20238_(Vec3.m_82512_(radarAnchor)) > 57600.0)) return false;
        // An ordered target is engaged even if it is not hostile.
        if (radarAnchor != null && target.m_20148_().equals(combatTarget)
                || homeGuardActive() && target.m_20148_().equals(combatTarget)) return true;
        return target instanceof Enemy
                || target instanceof Mob mob && mob.m_5448_() == owner
                || target == owner.m_21188_() && owner.f_19797_ - owner.m_21213_() < 200;
    }

    private void tickLoosePartPhysics() {
        m_20242_(false); Vec3 motion = m_20184_();
        if (m_20096_()) {
            // Ground friction keeps 62% of horizontal speed and spins the part by at most 8
            // degrees.
            motion = new Vec3(motion.f_82479_ * 0.62, motion.f_82480_, motion.f_82481_ * 0.62);
            m_146922_(m_146908_() + (float)Mth.m_14008_(motion.m_165924_() * 26.0, -8.0, 8.0));
        } else { motion = motion.m_82520_(0, -0.025, 0).m_82542_(0.94, 0.98, 0.94); m_146926_((float)Mth.m_14008_(m_146909_() + motion.f_82480_ * -9.0, -70.0, 70.0)); m_146922_(m_146908_() + (float)Mth.m_14008_((motion.f_82479_ + motion.f_82481_) * 4.0, -5.0, 5.0)); }
        // A horizontal hit reverses and damps motion with a small upward hop.
        if (f_19862_) { motion = new Vec3(-motion.f_82479_ * 0.38, motion.f_82480_ + 0.08, -motion.f_82481_ * 0.38); playCollisionSound(0.22F, 0.72F); }
        m_20256_(motion);
    }


    @Override public boolean m_6094_() { return targetUuid == null && !isStandaloneSuit() && suitState() != Mark7SuitState.REMOTE_CONTROL && suitState() != Mark7SuitState.RESCUING && suitState() != Mark7SuitState.RETURNING; }

    private void maintainForcedChunk() {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        // After loading, tickets saved by a previous session are released once so stale forced
        // chunks do not linger.
        if (restoreTickets) { chunkForced = true; releaseForcedChunk(level); restoreTickets = false; }
        ChunkPos current = m_146902_();
        boolean needed = targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL || suitState() == Mark7SuitState.JARVIS_AUTO || suitState() == Mark7SuitState.RENDEZVOUS || suitState() == Mark7SuitState.RESCUING || suitState() == Mark7SuitState.RETURNING;
        // The ticket is reissued only when the chunk or the ticking need changes, releasing the
        // old one first.
        if (!chunkForced || current.f_45578_ != forcedChunkX || current.f_45579_ != forcedChunkZ || forcedTicking != needed) {
            releaseForcedChunk(level);
            ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), current.f_45578_, current.f_45579_, true, needed);
            forcedChunkX = current.f_45578_;
            forcedChunkZ = current.f_45579_;
            forcedTicking = needed;
            chunkForced = true;
        }
        Vec3 flightDirection = m_20184_();
        if (!routePoints.isEmpty()) flightDirection = routePoints.peekFirst().m_82546_(m_20182_());
        else if (targetUuid != null && level.m_8791_(targetUuid) instanceof LivingEntity target) flightDirection = target.m_20182_().m_82546_(m_20182_());
        else if (suitState()==Mark7SuitState.RENDEZVOUS && rendezvousLanding!=null) flightDirection = rendezvousLanding.m_82546_(m_20182_());
        ChunkPos ahead = needed && flightDirection.m_165925_() > 0.001 ? new ChunkPos(BlockPos.m_274446_(m_20182_().m_82549_(flightDirection.m_82541_().m_82490_(12.0)))) : null;
        // The look-ahead chunk is kept only when it is a neighbour of the current chunk, never the
        // same one.
        if (ahead != null && (ahead.equals(current)
                || Math.abs(ahead.f_45578_-current.f_45578_)>1
                || Math.abs(ahead.f_45579_-current.f_45579_)>1)) ahead=null;
        if (!Objects.equals(ahead, forwardChunk)) {
            if (forwardChunk != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forwardChunk.f_45578_, forwardChunk.f_45579_, false, true);
            forwardChunk = ahead;
            if (ahead != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), ahead.f_45578_, ahead.f_45579_, true, true);
        }
    }

    private void releaseForcedChunk() { if (m_9236_() instanceof ServerLevel level) releaseForcedChunk(level); }

    private void releaseForcedChunk(ServerLevel level) {
        if (!chunkForced) return;
        // Release must pass the same ticking flag the ticket was created with, or Forge will not
        // find it.
        ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forcedChunkX, forcedChunkZ, false, forcedTicking);
        if (forwardChunk != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forwardChunk.f_45578_, forwardChunk.f_45579_, false, true);
        forwardChunk = null; chunkForced = false;
    }

    @Override
    public void m_7334_(Entity rider) {
        if (targetUuid == null && !isStandaloneSuit() && suitState() != Mark7SuitState.REMOTE_CONTROL) super.m_7334_(rider);
    }

    /** First part the suit still holds, or the chest when it holds none. */
    public Mark85Part primaryPart() {
        // Order follows the enum declaration.
        for (Mark85Part part : Mark85Part.values()) if (hasPart(part)) return part;
        return Mark85Part.CHEST;
    }

    public static Vec3 getAttachmentTarget(LivingEntity wearer, Mark85Part part) {
        double yawRad = Math.toRadians(wearer.m_146908_());
        // Minecraft yaw 0 faces +Z, so forward is (-sin, 0, cos).
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // Sneaking lowers the helmet by 0.16 and torso parts by about 0.1; legs do not move.
        double crouch = wearer.m_6047_() ? -0.16 : 0.0;
        Vec3 origin = wearer.m_20182_();
        return switch (part) {
            case HELMET    -> origin.m_82520_(0, 1.62 + crouch, 0);
            case CHEST     -> origin.m_82520_(0, 1.04 + crouch * 0.62, 0).m_82549_(forward.m_82490_(0.02));
            case ARC_REACTOR -> origin.m_82520_(0, 1.18 + crouch * 0.62, 0).m_82549_(forward.m_82490_(0.16));
            case LEFT_ARM  -> origin.m_82520_(0, 1.02 + crouch * 0.62, 0).m_82549_(right.m_82490_(-0.48));
            case RIGHT_ARM -> origin.m_82520_(0, 1.02 + crouch * 0.62, 0).m_82549_(right.m_82490_(0.48));
            case LEFT_LEG  -> origin.m_82520_(0, 0.43, 0).m_82549_(right.m_82490_(-0.17));
            case RIGHT_LEG -> origin.m_82520_(0, 0.43, 0).m_82549_(right.m_82490_(0.17));
        };
    }

    /** Offset from the wearer from which each part flies in; only the arc reactor comes from the front. */
    private static Vec3 approachOffset(LivingEntity wearer, Mark85Part part) {
        Vec3 forward = horizontalLookFromYaw(wearer.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        return switch (part) {
            case HELMET     -> forward.m_82490_(-0.56).m_82520_(0, 0.48, 0);
            case CHEST      -> forward.m_82490_(-0.66).m_82520_(0, 0.18, 0);
            case ARC_REACTOR -> forward.m_82490_(0.62).m_82520_(0, 0.16, 0);
            case LEFT_ARM   -> right.m_82490_(-0.86).m_82549_(forward.m_82490_(-0.18)).m_82520_(0, 0.12, 0);
            case RIGHT_ARM  -> right.m_82490_(0.86).m_82549_(forward.m_82490_(-0.18)).m_82520_(0, 0.12, 0);
            case LEFT_LEG   -> right.m_82490_(-0.42).m_82549_(forward.m_82490_(-0.38)).m_82520_(0, -0.08, 0);
            case RIGHT_LEG  -> right.m_82490_(0.42).m_82549_(forward.m_82490_(-0.38)).m_82520_(0, -0.08, 0);
        };
    }
}
