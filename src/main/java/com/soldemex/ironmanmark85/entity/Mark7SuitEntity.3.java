package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.SuitFlightPose;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitWeathering;
import java.util.EnumMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> PART_MASK =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CALLED =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> BROKEN =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> PART_DURABILITY =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ENTRY_OPEN =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> AIM_RIGHT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> TACTIC =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RESERVE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> PART_DAMAGE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> SUIT_VERSION =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);

    private UUID ownerUuid;
    private UUID targetUuid;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private ChunkPos forwardChunk;
    private BlockPos homePosition;
    private BlockPos radarAnchor;
    private UUID combatTarget;
    private UUID homeAssignment;
    private UUID assemblyId;

    private int phaseTicks;
    private int launchDelay;
    private int requestedMask;
    private int collisionSoundCooldown;
    private float previousEntryProgress;
    private float entryProgress;
    private float previousFlightPitch;
    private float flightPitch;
    private float previousFlightRoll;
    private float flightRoll;
    private boolean cannonLaunch;
    private boolean forcedTicking;
    private boolean restoreTickets;
    private long radarOrderUntil;
    private int forcedChunkX;
    private int forcedChunkZ;
    private int entryCooldownTicks;
    private int autonomousEnergy = 120000;
    private CompoundTag storedCircuits = new CompoundTag();
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

    private Vec3 rendezvousLanding;
    private float rendezvousYaw;

    private UUID rescueTarget;
    private boolean rescueCaught;
    private int emergencyApproachTicks;

    /**
     * Durability -1 marks an unset value. Reserve starts at 120000 to match the initial autonomous
     * energy.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER_ID, Optional.empty());
        f_19804_.m_135372_(PART_MASK, allPartsMask());
        f_19804_.m_135372_(CALLED, false);
        f_19804_.m_135372_(BROKEN, false);
        f_19804_.m_135372_(PART_DURABILITY, -1);
        f_19804_.m_135372_(STATE, Mark7SuitState.IDLE.ordinal());
        f_19804_.m_135372_(ASSEMBLY_PERCENT, 0);
        f_19804_.m_135372_(ENTRY_OPEN, false);
        f_19804_.m_135372_(AIMING, false);
        f_19804_.m_135372_(AIM_RIGHT, true);
        f_19804_.m_135372_(TACTIC, 0);
        f_19804_.m_135372_(RESERVE, 120000);
        f_19804_.m_135372_(PART_DAMAGE, new CompoundTag());
        f_19804_.m_135372_(SUIT_VERSION, 42);
    }

    @Override
    public void m_8119_() {
        // This counter runs before the client/server split, so it ticks down on both sides.
        if (emergencyApproachTicks > 0) emergencyApproachTicks--;
        super.m_8119_();
        // The client only smooths the render pose. Pitch and roll move 25% toward their target
        // each tick, and entry progress moves 0.1 per tick, taking 10 ticks to fully open or
        // close.
        if (m_9236_().f_46443_) {
            previousFlightPitch = flightPitch;
            previousFlightRoll = flightRoll;
            Vec3 velocity = m_20184_();
            SuitFlightPose pose = SuitFlightPose.from(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    m_146908_());
            flightPitch = Mth.m_14179_(0.25F, flightPitch, poweredFlight() ? pose.pitch() : 0.0F);
            flightRoll = Mth.m_14179_(0.25F, flightRoll, poweredFlight() ? pose.roll() : 0.0F);
            previousEntryProgress = entryProgress;
            entryProgress = Mth.m_14036_(entryProgress + (entryOpen() ? 0.10F : -0.10F), 0.0F, 1.0F);
            return;
        }

        maintainForcedChunk();
        // The entry hatch is forced shut while the suit is called, not standalone, or remotely
        // controlled. The only exception is during a rendezvous.
        if (suitState() != Mark7SuitState.RENDEZVOUS
                && (targetUuid != null || !isStandaloneSuit()
                    || suitState() == Mark7SuitState.REMOTE_CONTROL)) {
            f_19804_.m_135381_(ENTRY_OPEN, false);
        }
        if (f_19797_ % 2 == 0) syncPartDamage();
        if (f_19797_ % 10 == 0) f_19804_.m_135381_(RESERVE, autonomousEnergy);
        phaseTicks++;
        // A suit with no parts left has nothing to represent and is removed at once.
        if (getPartMask() == 0) {
            m_146870_();
            return;
        }
        // A durability of -1, the synced default, means unset. It is filled lazily with the
        // primary part's maximum.
        if (partDurability() < 0) setPartDurability(maxDurabilityFor(primaryPart()));
        if (collisionSoundCooldown > 0) collisionSoundCooldown--;
        repairOnChargingStation();
        // Idle recharge applies only when nothing is flying, aiming, targeting or called. It adds
        // 100 every second tick, about 50 per tick, capped at the capacity of the current part
        // mask.
        boolean sustainedStandby = targetUuid == null && !poweredFlight() && !aiming()
                && m_5448_() == null && (suitState() == Mark7SuitState.IDLE
                || suitState() == Mark7SuitState.JARVIS_AUTO || suitState() == Mark7SuitState.DAMAGED
                || suitState() == Mark7SuitState.FULLY_EQUIPPED);
        if (sustainedStandby && f_19797_ % 2 == 0) {
            autonomousEnergy = Math.min(AssemblyPower.capacity(getPartMask()), autonomousEnergy + 100);
        }
        autonomousEnergy = SuitEmergencyPower.step(storedCircuits, getPartMask(), autonomousEnergy,
                AssemblyPower.capacity(getPartMask()), sustainedStandby);
        SuitWeathering.tick(storedCircuits, this, true);
        // This block runs every 5 ticks, so the aid timers drop by 5 to match the elapsed time.
        // They never go below 0.
        if (f_19797_ % 5 == 0) {
            int draw = 0;
            // The suit version is written into the circuit data before the electrical step reads
            // it.
            storedCircuits.m_128405_("BusSuitVersion", suitVersion());
            if (getPartMask() == allPartsMask()) {
                draw = SuitElectricalSystem.tickIndependent(storedCircuits, autonomousEnergy > 0,
                        poweredFlight(), aiming(), m_20072_(),
                        part -> (double) storedDurabilityForLoose(part) / maxDurabilityFor(part));
            } else {
                // Without the full suit, the aid timers only count down.
                storedCircuits.m_128405_("AidTicks", Math.max(0, storedCircuits.m_128451_("AidTicks") - 5));
                storedCircuits.m_128405_("AidCooldown",
                        Math.max(0, storedCircuits.m_128451_("AidCooldown") - 5));
            }
            // Both draws are clamped so energy never goes negative. The operating-system step sees
            // whether energy remained after the electrical draw.
            autonomousEnergy = Math.max(0, autonomousEnergy - draw);
            autonomousEnergy = Math.max(0, autonomousEnergy - SuitOperatingSystem.tickIndependent(
                    storedCircuits, serverTime(), autonomousEnergy > 0));
        }
        nudgeOutOfSolid();

        // A called suit first looks up the target among entities in its own level, then falls back
        // to the server's player list by UUID. While it is attached to a living target, the state
        // machine below is skipped.
        if (targetUuid != null && m_9236_() instanceof ServerLevel serverLevel) {
            Entity target = serverLevel.m_8791_(targetUuid);
            if (target == null) {
                target = serverLevel.m_7654_().m_6846_().m_11259_(targetUuid);
            }
            if (target instanceof LivingEntity living && living.m_6084_() && canAttachTo(living)) {
                if (physicalCount(getPartMask()) > 1) tickCompactFlight(living);
                else flyTo(living);
                return;
            }
            // When the target is missing, dead or not attachable, the call is cancelled and the
            // normal state handling runs in the same tick.
            clearCall();
        }

        if (suitState() == Mark7SuitState.REMOTE_CONTROL && getPartMask() == allPartsMask()) {
            tickRemoteSuit();
        } else if (suitState() == Mark7SuitState.RENDEZVOUS) {
            tickRendezvous();
        } else if (suitState() == Mark7SuitState.RESCUING
                || suitState() == Mark7SuitState.RETURNING) {
            tickSupportFlight();
        } else if (suitState() == Mark7SuitState.JARVIS_AUTO && getPartMask() == allPartsMask()) {
            // Emergency assist is polled only every 10 ticks. If it takes over, the regular
            // behaviour is skipped for that tick.
            if (f_19797_ % 10 == 0 && tryEmergencyAssist()) return;
            tickJarvisAuto();
        } else {
            if (f_19797_ % 10 == 0 && tryEmergencyAssist()) return;
            if (parkedCenter != null && parkedOffset != null) holdParkedPosition();
            else if (isStandaloneSuit()) tickStandaloneSuit();
            else if (physicalCount(getPartMask()) > 1 && suitVersion() != 43) {
                // A loose multi-part compound breaks up into single parts.
                splitIntoSingleParts();
                // Splitting can leave this entity with no parts, in which case it is removed.
                if (getPartMask() == 0) m_146870_();
            } else tickLoosePartPhysics();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A complete suit under remote or JARVIS control keeps its call and no-gravity state when
        // hit. Anything else is dropped out of flight.
        boolean controlledSuit = getPartMask() == allPartsMask()
                && (suitState() == Mark7SuitState.REMOTE_CONTROL
                || suitState() == Mark7SuitState.JARVIS_AUTO);
        if (!controlledSuit) {
            clearCall();
            m_20242_(false);
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            Vec3 knockback = m_20182_().m_82546_(attacker.m_20182_());
            // The tiny-length check avoids normalizing a near-zero vector when the attacker stands
            // at the suit's position.
            if (knockback.m_82556_() > 1.0E-3) {
                // Knockback strength is 0.42 plus 0.045 per damage point, capped at an extra 0.74.
                // Damage 10 gives 0.87, and from about 16.4 damage upward it stays at 1.16. A
                // fixed 0.16 upward push is always added.
                Vec3 response = knockback.m_82541_().m_82490_(0.42 + Math.min(0.74, amount * 0.045));
                m_20256_(m_20184_().m_82549_(response).m_82520_(0, .16, 0));
                f_19864_ = true;
            }
        }
        playDamageSound(.34F, 1.56F);
        SuitWeathering.hit(storedCircuits, source, amount, primaryPart());
        if (getPartMask() == allPartsMask()) {
            ensureDurabilityMap();
            float previousHealth = m_21223_();
            // A complete suit takes only 6% of the incoming damage. The loss is then measured as
            // the health actually removed, because the base hurt logic may absorb some or all of
            // it.
            boolean damaged = super.m_6469_(source, amount * .06F);
            float realDamage = Math.max(0.0F, previousHealth - m_21223_());
            // Durabilities are updated from the real health loss first, and health is then
            // recomputed from them. This keeps the per-part durabilities as the source of truth
            // for a complete suit.
            applyStandaloneHealthLossToDurabilities(realDamage);
            syncStandaloneHealthFromDurabilities();
            if (m_21223_() < m_21233_() * .15F) setSuitState(Mark7SuitState.DAMAGED);
            // A complete suit breaks apart when it dies, when it drops to 1 health or less, or
            // when a single hit reaches 75% of max health. With a max of 720, that is a hit of 540
            // or more, regardless of remaining health.
            boolean failed = !m_6084_() || m_21223_() <= 1
                    || amount >= m_21233_() * .75F;
            if (failed) {
                breakApart();
                if (getPartMask() == 0) m_146870_();
                return true;
            }
            return damaged;
        }
        if (primaryPart() != Mark85Part.ARC_REACTOR) {
            // Loose parts lose durability in proportion to the hit, and always lose at least 1.
            // For example, amount 10 with max durability 500 and max health 720 gives 10 × 0.08 ×
            // 500 / 720 ≈ 0.56, which rounds to 1.
            int damage = Math.max(1, Math.round(amount * .08F
                    * maxDurabilityFor(primaryPart()) / m_21233_()));
            setPartDurability(partDurability() - damage);
        }
        // A loose arc reactor neither loses durability nor breaks.
        if (primaryPart() != Mark85Part.ARC_REACTOR
                && (isBroken() || m_21223_() - amount * .08F <= .5F)) {
            m_21153_(1.0F);
            setBroken(true);
            return true;
        }
        return super.m_6469_(source, amount * .08F);
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        if (distance > 4.0F) playCollisionSound(.45F, .75F);
        // Returning false also suppresses the base fall handling. Falls over 4 blocks only play a
        // sound.
        return false; // the suit never takes fall damage
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returning false means the suit never despawns on distance from players.
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The forced chunk is released before removal so no chunk stays loaded for a suit that is
        // gone.
        releaseForcedChunk();
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("PartMask", getPartMask());
        tag.m_128405_("SuitVersion", suitVersion());
        tag.m_128362_("AssemblyId", assemblyId());
        // A copy is saved so later changes to the live circuit data do not alter the written tag.
        tag.m_128365_("StoredCircuits", storedCircuits.m_6426_());
        tag.m_128405_("AutonomousEnergy", autonomousEnergy);
        if (radarAnchor != null) {
            tag.m_128356_("RadarAnchor", radarAnchor.m_121878_());
            tag.m_128356_("RadarOrderUntil", radarOrderUntil);
            if (combatTarget != null) tag.m_128362_("RadarTarget", combatTarget);
        }
        if (homeAssignment != null) tag.m_128362_("HomeAssignment", homeAssignment);
        if (rescueTarget != null) tag.m_128362_("RescueTarget", rescueTarget);
        tag.m_128379_("RescueCaught", rescueCaught);
        if (homePosition != null) tag.m_128356_("HomePosition", homePosition.m_121878_());
        tag.m_128405_("RequestedMask", requestedMask);
        tag.m_128379_("Broken", isBroken());
        tag.m_128405_("PartDurability", partDurability());
        CompoundTag savedParts = new CompoundTag();
        for (Mark85Part part : Mark85Part.values()) {
            Integer value = storedDurabilities.get(part);
            if (value != null) savedParts.m_128405_(part.key(), value);
        }
        // The durability compound is omitted when empty. Loading then keeps the current map
        // instead of clearing it.
        if (!savedParts.m_128456_()) tag.m_128365_("PartDurabilities", savedParts);
        tag.m_128405_("SuitState", suitState().ordinal());
        tag.m_128405_("PhaseTicks", phaseTicks);
        tag.m_128405_("AssemblyPercent", assemblyPercent());
        tag.m_128405_("LaunchDelay", launchDelay);
        tag.m_128379_("CannonLaunch", cannonLaunch);
        tag.m_128405_("EntryCooldown", entryCooldownTicks);
        tag.m_128405_("TicketX", forcedChunkX);
        tag.m_128405_("TicketZ", forcedChunkZ);
        tag.m_128379_("TicketTicking", forcedTicking);
        if (forwardChunk != null) {
            tag.m_128405_("ForwardTicketX", forwardChunk.f_45578_);
            tag.m_128405_("ForwardTicketZ", forwardChunk.f_45579_);
        }
        // Rendezvous data is saved only in that state. On load it is accepted only when all
        // coordinates are finite, and only then is gravity disabled.
        if (rendezvousLanding != null && suitState() == Mark7SuitState.RENDEZVOUS) {
            tag.m_128347_("RendezvousX", rendezvousLanding.f_82479_);
            tag.m_128347_("RendezvousY", rendezvousLanding.f_82480_);
            tag.m_128347_("RendezvousZ", rendezvousLanding.f_82481_);
            tag.m_128350_("RendezvousYaw", rendezvousYaw);
        }
        if (parkedCenter != null && parkedOffset != null) {
            tag.m_128379_("Parked", true);
            tag.m_128347_("ParkX", parkedCenter.f_82479_);
            tag.m_128347_("ParkY", parkedCenter.f_82480_);
            tag.m_128347_("ParkZ", parkedCenter.f_82481_);
            tag.m_128347_("ParkOffsetX", parkedOffset.f_82479_);
            tag.m_128347_("ParkOffsetY", parkedOffset.f_82480_);
            tag.m_128347_("ParkOffsetZ", parkedOffset.f_82481_);
        }
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
        if (targetUuid != null) tag.m_128362_("Target", targetUuid);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setSuitVersion(tag.m_128451_("SuitVersion"));
        // The health fraction is read before max health is forced to 720, so the saved health is
        // rescaled rather than clipped. For example, a saved 50 of 100 becomes 0.5, which restores
        // as 360 of 720.
        float health = m_21223_() / Math.max(1.0F, m_21233_());
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        if (maxHealth != null) maxHealth.m_22100_(720.0);
        m_21153_(m_21233_() * health);
        restoreTickets = true;
        // Missing ticket coordinates fall back to the chunk the suit is currently in.
        forcedChunkX = tag.m_128441_("TicketX") ? tag.m_128451_("TicketX") : m_146902_().f_45578_;
        forcedChunkZ = tag.m_128441_("TicketZ") ? tag.m_128451_("TicketZ") : m_146902_().f_45579_;
        // A missing ticking flag defaults to true.
        forcedTicking = !tag.m_128441_("TicketTicking") || tag.m_128471_("TicketTicking");
        if (tag.m_128441_("ForwardTicketX")) {
            forwardChunk = new ChunkPos(tag.m_128451_("ForwardTicketX"), tag.m_128451_("ForwardTicketZ"));
        }
        setPartMask(tag.m_128441_("PartMask") ? tag.m_128451_("PartMask") : allPartsMask());
        // The assembly id falls back to the owner's UUID, then to this entity's own UUID.
        assemblyId = tag.m_128403_("AssemblyId") ? tag.m_128342_("AssemblyId")
                : tag.m_128403_("Owner") ? tag.m_128342_("Owner") : m_20148_();
        storedCircuits = tag.m_128469_("StoredCircuits").m_6426_();
        radarAnchor = tag.m_128441_("RadarAnchor")
                ? BlockPos.m_122022_(tag.m_128454_("RadarAnchor")) : null;
        radarOrderUntil = tag.m_128454_("RadarOrderUntil");
        combatTarget = tag.m_128403_("RadarTarget") ? tag.m_128342_("RadarTarget") : null;
        homeAssignment = tag.m_128403_("HomeAssignment") ? tag.m_128342_("HomeAssignment") : null;
        rescueTarget = tag.m_128403_("RescueTarget") ? tag.m_128342_("RescueTarget") : null;
        rescueCaught = tag.m_128471_("RescueCaught");
        homePosition = tag.m_128441_("HomePosition") ? BlockPos.m_122022_(tag.m_128454_("HomePosition")) : null;
        int capacity = AssemblyPower.capacity(getPartMask());
        // Saved energy is clamped to the capacity of the loaded part mask. When no energy was
        // saved, the suit starts full.
        autonomousEnergy = tag.m_128441_("AutonomousEnergy")
                ? Mth.m_14045_(tag.m_128451_("AutonomousEnergy"), 0, capacity) : capacity;
        requestedMask = tag.m_128451_("RequestedMask");
        // Tag type 3 is an int and type 10 is a compound. Wrong-typed entries are ignored and keep
        // their defaults.
        if (tag.m_128425_("PartDurability", 3)) setPartDurability(tag.m_128451_("PartDurability"));
        if (tag.m_128425_("PartDurabilities", 10)) {
            // The map is cleared only when a saved compound exists, so parts absent from it are
            // dropped.
            storedDurabilities.clear();
            CompoundTag savedParts = tag.m_128469_("PartDurabilities");
            for (Mark85Part part : Mark85Part.values()) {
                if (savedParts.m_128425_(part.key(), 3)) {
                    storedDurabilities.put(part, savedParts.m_128451_(part.key()));
                }
            }
        }
        setBroken(tag.m_128471_("Broken"));
        setSuitState(Mark7SuitState.byId(tag.m_128451_("SuitState")));
        phaseTicks = tag.m_128451_("PhaseTicks");
        f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(tag.m_128451_("AssemblyPercent"), 0, 100));
        launchDelay = tag.m_128451_("LaunchDelay");
        cannonLaunch = tag.m_128471_("CannonLaunch");
        entryCooldownTicks = tag.m_128451_("EntryCooldown");
        if (suitState() == Mark7SuitState.RENDEZVOUS && tag.m_128441_("RendezvousX")) {
            Vec3 saved = new Vec3(tag.m_128459_("RendezvousX"), tag.m_128459_("RendezvousY"),
                    tag.m_128459_("RendezvousZ"));
            if (Double.isFinite(saved.f_82479_) && Double.isFinite(saved.f_82480_)
                    && Double.isFinite(saved.f_82481_)) {
                rendezvousLanding = saved;
                rendezvousYaw = Float.isFinite(tag.m_128457_("RendezvousYaw"))
                        ? tag.m_128457_("RendezvousYaw") : 0.0F;
                m_20242_(true);
            }
        }
        if (tag.m_128471_("Parked")) {
            parkedCenter = new Vec3(tag.m_128459_("ParkX"), tag.m_128459_("ParkY"), tag.m_128459_("ParkZ"));
            parkedOffset = new Vec3(tag.m_128459_("ParkOffsetX"), tag.m_128459_("ParkOffsetY"), tag.m_128459_("ParkOffsetZ"));
        }
        if (tag.m_128403_("Owner")) setOwner(tag.m_128342_("Owner"));
        // A saved target restores the called, no-gravity flight. An idle suit is moved to compact
        // flight when it has several parts, or to high-speed approach when it has one.
        if (tag.m_128403_("Target")) {
            targetUuid = tag.m_128342_("Target");
            f_19804_.m_135381_(CALLED, true);
            m_20242_(true);
            if (suitState() == Mark7SuitState.IDLE) {
                setSuitState(physicalCount(getPartMask()) > 1
                        ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.HIGH_SPEED_APPROACH);
            }
        }
        // Durabilities must exist before health is derived from them for a complete suit.
        ensureDurabilityMap();
        if (getPartMask() == allPartsMask()) syncStandaloneHealthFromDurabilities();
        syncPartDamage();
    }

}
