package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.FlightApproachPhysics;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.MechanicalPartLayout;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.item.SuitCombatDecision;
import com.soldemex.ironmanmark85.item.SuitDocking;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.SuitFlightPose;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitOwnership;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.item.SuitWeathering;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.network.PacketDistributor;

/**
 * Entity for a suit or a set of loose suit parts. The synced part mask decides whether it stands
 * as a complete suit, flies as several parts, or sits as a single loose part.
 * <p>
 * Suit body that flies on its own between owner, home and targets; while it flies it keeps its own
 * chunk and, at most, one chunk ahead force-loaded under its UUID.
 * <p>
 * Suit body whose parts fly to a wearer; per-part durability is cached in storedDurabilities,
 * keyed by Mark85Part.
 */
public final class Mark7SuitEntity extends PathfinderMob {
    /**
     * Owner id mirrored to clients; the server keeps its own copy in ownerUuid, and ownerUuid()
     * picks one or the other by side.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Bit set of the parts this entity still holds, one bit per Mark85Part ordinal (see maskFor).
     * setPartMask trims it to allPartsMask, and m_7350_ reacts to any change so the size follows
     * the mask.
     */
    private static final EntityDataAccessor<Integer> PART_MASK =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * True while the entity flies to a wearer after callTo; clearCall, setParked, becomeStandalone
     * and remoteDrive set it back to false.
     */
    private static final EntityDataAccessor<Boolean> CALLED =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Broken flag. setPartDurability derives it from the primary part's durability reaching zero,
     * except for the arc reactor, which is never marked broken that way.
     */
    private static final EntityDataAccessor<Boolean> BROKEN =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Durability of primaryPart when the entity is a single part. The default -1 means unset;
     * setPartMask and the server tick replace it with a stored value or the part's maximum.
     */
    private static final EntityDataAccessor<Integer> PART_DURABILITY =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ordinal of Mark7SuitState, read back through Mark7SuitState.byId; setSuitState is the only
     * writer outside the defaults.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Assembly progress in percent, kept within 0..100 by its writers. Each flight stage writes
     * its own band, e.g. 6..38 while a launch is prepared and 92 while attaching.
     */
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Whether the rear entry is open; clients move entryProgress 0.10 per tick toward it, so a
     * full opening takes ten ticks.
     */
    private static final EntityDataAccessor<Boolean> ENTRY_OPEN =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Aiming flag set by tickJarvisAuto only when it has a target in sight and is not retreating;
     * leaving JARVIS_AUTO clears it.
     */
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Which arm aims; defaults to true and is refreshed from whether the right arm is operational.
     */
    private static final EntityDataAccessor<Boolean> AIM_RIGHT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Ordinal of the last SuitCombatDecision.Mode chosen; combatMode clamps it into the enum's
     * range before use.
     */
    private static final EntityDataAccessor<Integer> TACTIC =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Client copy of autonomousEnergy, refreshed every 10 ticks; reserveRatio divides it by the
     * capacity of the current mask.
     */
    private static final EntityDataAccessor<Integer> RESERVE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Client-facing tag holding one quantized durability ratio per part key plus a Weathering
     * sub-tag; only syncPartDamage writes it.
     */
    private static final EntityDataAccessor<CompoundTag> PART_DAMAGE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135042_);

    /**
     * Returns the synced ratio for the part, or 1.0 when the tag has no entry for it yet, so a
     * fresh entity on a client draws as undamaged.
     */
    public float durabilityRatio(Mark85Part part) {
        CompoundTag damage = this.f_19804_.m_135370_(PART_DAMAGE);
        return damage.m_128441_(part.key()) ? damage.m_128457_(part.key()) : 1.0F;
    }

    /**
     * Gives either side the weathering bands that syncPartDamage quantized, read from the synced
     * tag rather than from storedCircuits.
     */
    public CompoundTag weathering() {
        return this.f_19804_.m_135370_(PART_DAMAGE).m_128469_("Weathering");
    }

    /**
     * Rebuilds the client tag from the Weathering entries in storedCircuits and from each part's
     * stored durability. The new tag replaces the synced one only when it differs, so unchanged
     * data sends nothing; the server tick calls this every second tick, and load and
     * captureDurability call it once.
     */
    private void syncPartDamage() {
        CompoundTag damage = new CompoundTag();
        CompoundTag weather = this.storedCircuits.m_128469_("Weathering");
        CompoundTag bands = new CompoundTag();
        // Values are quantized so small changes do not resend the synced tag.
        for (String key : weather.m_128431_()) {
            // Snaps each weathering value to sixteenths, e.g. 0.40 gives round(6.4) = 6 and is
            // stored as 0.375.
            bands.m_128350_(key, Math.round(weather.m_128457_(key) * 16.0F) / 16.0F);
        }
        damage.m_128365_("Weathering", bands);
        for (Mark85Part part : Mark85Part.values()) {
            // Ratio of stored to maximum durability, clamped to 0..1, then snapped to 1/256 steps:
            // 500 of 1200 gives 0.4167, round(106.67) = 107, stored as 0.418.
            float ratio = Mth.m_14036_(
                    (float) storedDurabilityForLoose(part) / maxDurabilityFor(part), 0.0F, 1.0F);
            damage.m_128350_(part.key(), Math.round(ratio * 256.0F) / 256.0F);
        }
        // Compares whole tags, so a change in any single band resends the complete tag.
        if (!damage.equals(this.f_19804_.m_135370_(PART_DAMAGE))) {
            this.f_19804_.m_135381_(PART_DAMAGE, damage);
        }
    }

    /**
     * Suit version shown in the default name. setSuitVersion only allows 43 or 42; 43 lets a
     * compound fly whole, scales part durability by 14 instead of 12, and is never treated as a
     * compact shell.
     */
    private static final EntityDataAccessor<Integer> SUIT_VERSION =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Distance from the target below which tickWholeSuitFlight attaches the requested parts.
     */
    private static final double ASSEMBLY_DISTANCE = 0.6D;
    /**
     * Ticks on a charging station before repairOnChargingStation restores every part; the count
     * resets whenever the entity leaves the station or is undamaged.
     */
    private static final int MAX_REPAIR_TICKS = 180;

    /**
     * Counts down each tick after emergencyRecall sets it to 200. While positive, split pieces
     * launch at once and flyTo and tickWholeSuitFlight use their pursuit speed.
     */
    private int emergencyApproachTicks;
    /**
     * Client-only body tilt, eased toward the pose derived from velocity; the previous values
     * allow interpolation between ticks.
     */
    private float flightPitch;
    private float previousFlightPitch;
    private float flightRoll;
    private float previousFlightRoll;
    /**
     * Entity that the suit or piece is flying to. Non-null means a call is active, and m_8119_
     * then runs only the call flight and skips every other mode.
     */
    private UUID targetUuid;
    /**
     * Ground or mid-air point where a rendezvous ends; saved only while the state is RENDEZVOUS.
     */
    private Vec3 rendezvousLanding;
    /**
     * Player that emergency rescue watches instead of the owner when set; split pieces copy it.
     */
    private UUID rescueTarget;
    /**
     * True once the rescuing suit has reached the player and holds their fall; it widens the
     * capture radius in tickSupportFlight.
     */
    private boolean rescueCaught;
    /**
     * Block that RETURNING flight heads for; homePark, parkAt, radarReturn and radarDispatch set
     * it.
     */
    private BlockPos homePosition;
    /**
     * Yaw the suit turns toward during a rendezvous, pointing from the owner to the landing point.
     */
    private float rendezvousYaw;
    /**
     * Set once the suit is within 2 blocks of the landing while the owner stands still on the
     * ground; until then the landing keeps being recomputed.
     */
    private boolean landingCommitted;
    /**
     * UUID of the entity the autonomous mode fights; radar and home-guard orders preset it, and
     * target selection in tickJarvisAuto replaces it.
     */
    private UUID combatTarget;
    /**
     * Non-null during a radar sortie. It lets targets be chosen up to 240 blocks around the anchor
     * and lets the suit fight when the owner cannot be found.
     */
    private BlockPos radarAnchor;
    /**
     * Game time when the radar sortie ends, set 6000 ticks after dispatch; tickJarvisAuto then
     * flies the suit back.
     */
    private long radarOrderUntil;
    /**
     * Counts shots fired autonomously; its remainders pick the weapon and decide whether a missile
     * is used.
     */
    private int autonomousShots;
    /**
     * Block around which home guarding happens; non-null means a guard was assigned even after its
     * time expired.
     */
    private BlockPos homeGuardOrigin;
    /**
     * Caster id the suit is assigned to for home orders; changing it through assignHome stops any
     * active guard.
     */
    private UUID homeAssignment;
    /**
     * Game time until which home guarding stays active; each defendHome call renews it for 100
     * ticks.
     */
    private long homeGuardUntil;
    /**
     * Id shared by every piece split from one suit and written onto the worn item, so canAttachTo
     * can turn away pieces of a different assembly. assemblyId() fills it with this entity's UUID
     * on first use.
     */
    private UUID assemblyId;
    /**
     * Internal energy reserve. It is capped by AssemblyPower.capacity of the current mask, split
     * into shares on every split, and handed to the item on attach.
     */
    private int autonomousEnergy = 120000;
    /**
     * Push away from nearby suits of the same controller, recomputed every five ticks and limited
     * to length 0.30.
     */
    private Vec3 squadSeparation = Vec3.f_82478_;
    /**
     * Tick count before which tickJarvisAuto may not fire again.
     */
    private int nextCombatShot;
    private float entryProgress;
    private float previousEntryProgress;
    private UUID ownerUuid;
    /**
     * Parts the active call wants; splitIntoSingleParts forwards the call only to pieces inside
     * this set, with 0 meaning all pieces.
     */
    private int requestedMask;
    private int entryTicks;
    /**
     * Consecutive ticks spent within docking range with a clear line; flyTo attaches on the second
     * one.
     */
    private int closeAttachTicks;
    /**
     * Shared cooldown for collision and damage sounds, so rapid hits do not stack sounds.
     */
    private int collisionSoundCooldown;
    private int repairTicks;
    /**
     * Ticks since the last state change. setSuitState resets it, and it serves as a timeout, e.g.
     * unfolding after 24 ticks or giving up a rendezvous after 1200.
     */
    private int phaseTicks;
    /**
     * Ticks of launch preparation left for a called piece; tickLaunchPrep counts it down before
     * the real flight starts.
     */
    private int launchDelay;
    /**
     * Blocks walk-in entry and emergency assist while positive; becomeStandalone and setParked
     * raise it to at least 60.
     */
    private int entryCooldownTicks;
    /**
     * Parking point is parkedCenter plus parkedOffset; holdParkedPosition only runs when both are
     * set.
     */
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    /**
     * Attachment point plus a lead on the wearer's motion, eased toward the raw point every flyTo
     * tick.
     */
    private Vec3 smoothedTarget;
    /**
     * Position of this entity and of the attachment point on the previous flyTo tick, used to
     * detect that the piece flew through the point between ticks.
     */
    private Vec3 previousDockPosition;
    private Vec3 previousDockTarget;
    /**
     * Control point of flyTo's curved approach, eased toward its nominal value by 0.22 per tick so
     * the curve does not jump.
     */
    private Vec3 curveControl;
    /**
     * Last grid or bypass waypoint, the destination it was found for, and how many more ticks it
     * may be reused.
     */
    private Vec3 cachedRouteWaypoint;
    private Vec3 cachedRouteDestination;
    private int routeCacheTicks;

    public Mark7SuitEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    /**
     * Attribute defaults for the entity type; the first value, 720, is the same maximum that
     * m_7378_ resets on load, and the second is set to zero.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 720.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22284_, 40.0D)
                .m_22268_(Attributes.f_22285_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.98D);
    }

    /**
     * One bit per part ordinal, e.g. ordinal 3 gives 8.
     */
    public static int maskFor(Mark85Part part) {
        return 1 << part.ordinal();
    }

    /**
     * Bits a part occupies as a separate piece when the suit splits; callers treat a zero result
     * as a part that never becomes its own piece.
     */
    public static int physicalMask(Mark85Part part) {
        return MechanicalPartLayout.mask(part);
    }

    /**
     * Counts held parts with the arc reactor bit cleared, so a chest with its reactor counts as
     * one physical piece and a mask of chest, reactor and helmet counts as 2.
     */
    private static int physicalCount(int mask) {
        return Integer.bitCount(mask & ~maskFor(Mark85Part.ARC_REACTOR));
    }

    /**
     * Maps a part selection onto physical-piece bits before callers intersect it with the parts
     * actually held.
     */
    public static int physicalSelection(int selection) {
        return MechanicalPartLayout.selection(selection);
    }

    /**
     * Mask with every part's bit set; throughout the class a mask equal to this marks the complete
     * suit.
     */
    public static int allPartsMask() {
        int mask = 0;
        for (Mark85Part part : Mark85Part.values()) {
            mask |= maskFor(part);
        }
        return mask;
    }

    public boolean hasPart(Mark85Part part) {
        return (getPartMask() & maskFor(part)) != 0;
    }

    public int getPartMask() {
        return this.f_19804_.m_135370_(PART_MASK);
    }

    /**
     * Drops bits outside the known parts. While PART_DURABILITY still holds the unset -1 default,
     * it is seeded from storedDurabilities for the new primary part, falling back to that part's
     * maximum.
     */
    public void setPartMask(int mask) {
        this.f_19804_.m_135381_(PART_MASK, mask & allPartsMask());
        if (partDurability() < 0) {
            setPartDurability(this.storedDurabilities.getOrDefault(
                    primaryPart(), maxDurabilityFor(primaryPart())
            ));
        }
    }

    public boolean isCalled() {
        return this.f_19804_.m_135370_(CALLED);
    }

    public boolean isBroken() {
        return this.f_19804_.m_135370_(BROKEN);
    }

    /**
     * Marking broken zeroes the primary part's synced and stored durability and forces DAMAGED.
     * Clearing it only repairs when durability is at or below zero: the part returns to its
     * maximum and a DAMAGED state becomes FULLY_EQUIPPED for a standalone suit or IDLE otherwise.
     * A positive durability is left unchanged.
     */
    public void setBroken(boolean broken) {
        this.f_19804_.m_135381_(BROKEN, broken);
        if (broken) {
            this.f_19804_.m_135381_(PART_DURABILITY, 0);
            this.storedDurabilities.put(primaryPart(), 0);
            setSuitState(Mark7SuitState.DAMAGED);
        } else if (partDurability() <= 0) {
            int repaired = maxDurabilityFor(primaryPart());
            this.f_19804_.m_135381_(PART_DURABILITY, repaired);
            this.storedDurabilities.put(primaryPart(), repaired);
            if (suitState() == Mark7SuitState.DAMAGED) {
                setSuitState(isStandaloneSuit()
                        ? Mark7SuitState.FULLY_EQUIPPED : Mark7SuitState.IDLE);
            }
        }
    }

    public int partDurability() {
        return this.f_19804_.m_135370_(PART_DURABILITY);
    }

    /**
     * Clamps to 0..max of the primary part, writes both the synced value and storedDurabilities,
     * and recomputes BROKEN from the result, so a positive value also clears the flag. E.g. with
     * max 1200, -50 becomes 0 and a non-reactor part turns broken and DAMAGED; the arc reactor at
     * 0 stays unbroken.
     */
    public void setPartDurability(int durability) {
        int max = maxDurabilityFor(primaryPart());
        int bounded = Mth.m_14045_(durability, 0, max);
        this.f_19804_.m_135381_(PART_DURABILITY, bounded);
        this.storedDurabilities.put(primaryPart(), bounded);
        boolean critical = bounded <= 0 && primaryPart() != Mark85Part.ARC_REACTOR;
        this.f_19804_.m_135381_(BROKEN, critical);
        if (critical && primaryPart() != Mark85Part.ARC_REACTOR) {
            setSuitState(Mark7SuitState.DAMAGED);
        }
    }

    /**
     * Copies a worn item's state into this entity before it stands or flies: version, assembly id,
     * a copy of the circuits, OS state and power mode, energy and every part's durability. An
     * empty stack changes nothing. The part mask must already be set, because the emergency-power
     * removal and the energy sum both read it.
     */
    public void captureDurability(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // Forgets durabilities from any earlier capture so only the item's values remain.
        this.storedDurabilities.clear();
        setSuitVersion(Mark85Data.getSuitVersion(stack));
        CompoundTag data = Mark85Data.data(stack);
        // Gives the item an assembly id when it lacks one, so pieces of this entity later match it
        // in canAttachTo.
        if (!data.m_128403_("AssemblyId")) {
            data.m_128362_("AssemblyId", assemblyId());
        }
        assemblyId = data.m_128342_("AssemblyId");
        // The copy is taken before the item's EmergencyPower entries for the held parts are
        // removed below, so the entity keeps those values and the item loses them.
        this.storedCircuits = data.m_128469_("Circuits").m_6426_();
        CompoundTag circuits = data.m_128469_("Circuits");
        CompoundTag emergencyPower = circuits.m_128469_("EmergencyPower");
        for (Mark85Part part : Mark85Part.values()) {
            if ((getPartMask() & physicalMask(part)) != 0) {
                emergencyPower.m_128473_(part.key());
            }
        }
        circuits.m_128365_("EmergencyPower", emergencyPower);
        data.m_128365_("Circuits", circuits);
        this.storedCircuits.m_128365_("SuitOS",
                SuitOperatingSystem.state(stack).m_6426_());
        this.storedCircuits.m_128405_("PowerMode",
                SuitOperatingSystem.powerMode(stack).ordinal());
        // Each held physical part contributes its saved IndependentPower value clamped to
        // 0..20000, or, when none is saved, its AssemblyPower.share of the reserve derived from
        // the item's energy.
        CompoundTag independentEnergy = data.m_128469_("IndependentPower");
        int legacyEnergy = AssemblyPower.reserveEnergy(
                Mark85Data.energy(stack), Mark85Data.getMaxEnergy(stack));
        this.autonomousEnergy = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int mask = physicalMask(part);
            if (mask != 0 && (getPartMask() & mask) != 0) {
                this.autonomousEnergy += independentEnergy.m_128441_(part.key())
                        ? Mth.m_14045_(independentEnergy.m_128451_(part.key()),
                        0, 20000)
                        : AssemblyPower.share(legacyEnergy, allPartsMask(), mask);
            }
        }
        // Copies every part, not only the held ones, so pieces split later inherit the whole
        // table.
        for (Mark85Part part : Mark85Part.values()) {
            this.storedDurabilities.put(part, Mark85Data.part(stack, part));
        }
        // A single part takes its own stored durability; the complete suit derives health from all
        // parts instead.
        if (Integer.bitCount(getPartMask()) == 1) {
            setPartDurability(storedDurabilityForLoose(primaryPart()));
        } else if (getPartMask() == allPartsMask()) {
            syncStandaloneHealthFromDurabilities();
        }
        syncPartDamage();
    }

    /**
     * Makes sure every held part has a stored durability within 0..max. A missing value comes from
     * PART_DURABILITY for a lone part, otherwise from the health ratio clamped to 0.05..1 and
     * never below 1; e.g. at half health a part with max 1200 gets 600. Existing values are only
     * clamped, and a lone part's synced durability is rewritten from the map at the end.
     */
    private void ensureDurabilityMap() {
        int mask = getPartMask();
        for (Mark85Part part : Mark85Part.values()) {
            if ((mask & maskFor(part)) == 0) {
                continue;
            }

            int max = maxDurabilityFor(part);
            Integer storedValue = this.storedDurabilities.get(part);
            if (storedValue == null) {
                if (Integer.bitCount(mask) == 1
                        && primaryPart() == part && partDurability() >= 0) {
                    this.storedDurabilities.put(
                            part,
                            Mth.m_14045_(partDurability(), 0, max)
                    );
                } else {
                    // A zero maximum health counts as full health instead of dividing by zero.
                    float healthRatio = m_21233_() <= 0.0F
                            ? 1.0F : Mth.m_14036_(m_21223_() / m_21233_(), 0.05F, 1.0F);
                    this.storedDurabilities.put(part, Math.max(1, Math.round(max * healthRatio)));
                }
            } else {
                this.storedDurabilities.put(part, Mth.m_14045_(storedValue, 0, max));
            }
        }

        if (Integer.bitCount(mask) == 1) {
            this.f_19804_.m_135381_(
                    PART_DURABILITY,
                    storedDurabilityForLoose(primaryPart())
            );
        }
    }

    /**
     * For the complete suit only, sets health to max health times the mean durability ratio over
     * all seven parts. Any non-reactor part at zero makes the suit critical, which lowers the
     * health floor from 6 to 1 and forces DAMAGED. E.g. with max health 720, six parts full and
     * one at half give a mean of 6.5/7 and health 668.6.
     */
    private void syncStandaloneHealthFromDurabilities() {
        if (getPartMask() != allPartsMask()) {
            return;
        }

        ensureDurabilityMap();
        float ratioSum = 0.0F;
        int count = 0;
        boolean critical = false;

        for (Mark85Part part : Mark85Part.values()) {
            int max = maxDurabilityFor(part);
            int durability = Mth.m_14045_(
                    storedDurabilityForLoose(part), 0, max
            );
            ratioSum += (float) durability / max;
            count++;
            if (durability <= 0 && part != Mark85Part.ARC_REACTOR) {
                critical = true;
            }
        }

        float healthRatio = count == 0 ? 1.0F : ratioSum / count;
        m_21153_(Mth.m_14036_(
                m_21233_() * healthRatio,
                critical ? 1.0F : 6.0F,
                m_21233_()
        ));
        // Written directly rather than through setBroken, so durabilities are not zeroed and a
        // non-critical result clears an earlier flag.
        this.f_19804_.m_135381_(BROKEN, critical);
        if (critical) {
            setSuitState(Mark7SuitState.DAMAGED);
        }
    }

    /**
     * Spreads health lost by the complete suit across all parts: the loss ratio (damage over max
     * health, capped at 0.85) times 0.78 of each part's maximum, at least 1 point. E.g. 72 damage
     * of 720 gives 0.1, so a part with max 1200 loses round(93.6) = 94.
     */
    private void applyStandaloneHealthLossToDurabilities(float damage) {
        if (damage <= 0.0F || getPartMask() != allPartsMask()) {
            return;
        }

        ensureDurabilityMap();
        float damageRatio = Mth.m_14036_(damage / m_21233_(), 0.0F, 0.85F);
        for (Mark85Part part : Mark85Part.values()) {
            int max = maxDurabilityFor(part);
            int durability = storedDurabilityForLoose(part);
            int loss = Math.max(1, Math.round(max * damageRatio * 0.78F));
            this.storedDurabilities.put(
                    part,
                    Mth.m_14045_(durability - loss, 0, max)
            );
        }
    }

    /**
     * Fills only parts that have no stored value, from the health ratio clamped to 0.05..1 and at
     * least 1 point; split paths call it so every spawned piece inherits a value.
     */
    private void applyHealthRatioToMissingDurabilities() {
        float healthRatio = Mth.m_14036_(m_21223_() / m_21233_(), 0.05F, 1.0F);
        for (Mark85Part part : Mark85Part.values()) {
            int max = maxDurabilityFor(part);
            if (!this.storedDurabilities.containsKey(part)) {
                this.storedDurabilities.put(
                        part, Math.max(1, Math.round(max * healthRatio))
                );
            }
        }
    }

    public Mark7SuitState suitState() {
        return Mark7SuitState.byId(this.f_19804_.m_135370_(STATE));
    }

    /**
     * Leaving JARVIS_AUTO drops the combat target, aiming and pitch and stops navigation. Any real
     * change resets phaseTicks and, on the server once f_19797_ is positive, re-evaluates chunk
     * tickets at once, because whether the forced chunk ticks depends on the state.
     */
    public void setSuitState(Mark7SuitState state) {
        Mark7SuitState previous = suitState();
        if (previous != state) {
            if (previous == Mark7SuitState.JARVIS_AUTO) {
                this.combatTarget = null;
                this.f_19804_.m_135381_(AIMING, false);
                m_146926_(0.0F); // Clear aim pitch.
                m_21573_().m_26573_();
            }
            this.phaseTicks = 0;
            this.f_19804_.m_135381_(STATE, state.ordinal());
            if (!m_9236_().f_46443_ && this.f_19797_ > 0) {
                maintainForcedChunk();
            }
        }
    }

    public int phaseTicks() {
        return this.phaseTicks;
    }

    public int assemblyPercent() {
        return this.f_19804_.m_135370_(ASSEMBLY_PERCENT);
    }

    public boolean entryOpen() {
        return this.f_19804_.m_135370_(ENTRY_OPEN);
    }

    /**
     * True for the complete, uncalled suit in a resting or directly controlled state. JARVIS_AUTO,
     * RENDEZVOUS and the flight states do not count, so they skip walk-in entry and the standalone
     * tick.
     */
    public boolean isStandaloneSuit() {
        Mark7SuitState state = suitState();
        return getPartMask() == allPartsMask() && this.targetUuid == null
                && (state == Mark7SuitState.IDLE
                || state == Mark7SuitState.FULLY_EQUIPPED
                || state == Mark7SuitState.REMOTE_CONTROL
                || state == Mark7SuitState.DAMAGED);
    }

    /**
     * Draws the full suit for the complete uncalled suit in any of eight states, and for a called
     * compound of more than one physical piece while it is folded, unfolding, separating or
     * locked.
     */
    public boolean rendersAsCompleteSuit() {
        int mask = getPartMask();
        Mark7SuitState state = suitState();
        if (mask == allPartsMask() && this.targetUuid == null) {
            return state == Mark7SuitState.IDLE
                    || state == Mark7SuitState.FULLY_EQUIPPED
                    || state == Mark7SuitState.REMOTE_CONTROL
                    || state == Mark7SuitState.JARVIS_AUTO
                    || state == Mark7SuitState.RENDEZVOUS
                    || state == Mark7SuitState.RESCUING
                    || state == Mark7SuitState.RETURNING
                    || state == Mark7SuitState.DAMAGED;
        }
        return physicalCount(mask) > 1 && this.targetUuid != null
                && (state == Mark7SuitState.COMPACT_FLIGHT
                || suitState() == Mark7SuitState.UNFOLDING
                || suitState() == Mark7SuitState.PART_SEPARATION
                || suitState() == Mark7SuitState.LOCKED);
    }

    public int suitVersion() {
        return this.f_19804_.m_135370_(SUIT_VERSION);
    }

    /**
     * Any value other than 43 is stored as 42, e.g. a missing tag read as 0 during load becomes
     * 42.
     */
    public void setSuitVersion(int version) {
        this.f_19804_.m_135381_(
                SUIT_VERSION,
                version == 43 ? 43 : 42
        );
    }

    /**
     * Clamping maps an out-of-range synced ordinal to the first or last mode instead of failing on
     * the array index.
     */
    public SuitCombatDecision.Mode combatMode() {
        SuitCombatDecision.Mode[] values = SuitCombatDecision.Mode.values();
        int ordinal = Mth.m_14045_(
                this.f_19804_.m_135370_(TACTIC), 0, values.length - 1
        );
        return values[ordinal];
    }

    /**
     * Capacity is floored at 1 so an empty mask does not divide by zero.
     */
    public float reserveRatio() {
        return Mth.m_14036_(this.f_19804_.m_135370_(RESERVE)
                        / (float) Math.max(1, AssemblyPower.capacity(getPartMask())),
                0.0F, 1.0F);
    }

    /**
     * Version-43 suits and single pieces fly whole with no launch delay; other compounds split
     * first. Both paths set 200 ticks of emergency approach, and in the split path it is set
     * before splitting so each piece copies it and launches at once.
     */
    public void emergencyRecall(LivingEntity owner, UUID requester) {
        if (owner == null || !canBeControlledBy(requester)
                || owner.m_9236_() != m_9236_()) {
            return;
        }

        if (suitVersion() == 43 || physicalCount(getPartMask()) == 1) {
            callTo(owner, getPartMask(), requester);
            this.launchDelay = 0;
            this.emergencyApproachTicks = 200;
        } else {
            this.emergencyApproachTicks = 200;
            callSeparatedPartsTo(owner, getPartMask(), requester);
        }
    }

    /**
     * A lone physical piece gets a size chosen by its primary part; anything else uses the base
     * size. The first checks cover calls made before the synced PART_MASK is available.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (this.f_19804_ == null
                || !this.f_19804_.m_285897_(PART_MASK)
                || physicalCount(getPartMask()) != 1) {
            return super.m_6972_(pose);
        }
        return switch (primaryPart()) {
            case HELMET -> EntityDimensions.m_20395_(0.50F, 0.50F);
            case CHEST, ARC_REACTOR -> EntityDimensions.m_20395_(0.55F, 0.70F);
            case LEFT_ARM, RIGHT_ARM -> EntityDimensions.m_20395_(0.26F, 0.72F);
            case LEFT_LEG, RIGHT_LEG -> EntityDimensions.m_20395_(0.28F, 0.78F);
        };
    }

    /**
     * Reacts to a PART_MASK change on either side by calling m_6210_, keeping the size from
     * m_6972_ in step with the mask, e.g. a piece that splits off shrinks.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (PART_MASK.equals(key)) {
            m_6210_();
        }
    }

    public boolean aiming() {
        return this.f_19804_.m_135370_(AIMING);
    }

    public boolean aimingRight() {
        return this.f_19804_.m_135370_(AIM_RIGHT);
    }

    /**
     * Airborne and either a called version-43 compound or in one of the self-flying states.
     * Clients use it to tilt the body, and the server tick uses it to rule out standby charging.
     */
    public boolean poweredFlight() {
        return !this.m_20096_() && (isCalled()
                && suitVersion() == 43
                && physicalCount(getPartMask()) > 1
                || suitState() == Mark7SuitState.JARVIS_AUTO
                || suitState() == Mark7SuitState.REMOTE_CONTROL
                || suitState() == Mark7SuitState.RENDEZVOUS
                || suitState() == Mark7SuitState.RESCUING
                || suitState() == Mark7SuitState.RETURNING);
    }

    /**
     * Blends the previous and current client tilt by the partial tick for smooth rendering.
     */
    public float flightPitch(float partialTick) {
        return Mth.m_14179_(partialTick,
                this.previousFlightPitch,
                this.flightPitch);
    }

    public float flightRoll(float partialTick) {
        return Mth.m_14179_(partialTick,
                this.previousFlightRoll,
                this.flightRoll);
    }

    /**
     * Copy of the item's circuit data carried while detached, also holding Weathering, SuitOS,
     * PowerMode, EmergencyPower and the aid timers. Every split piece receives its own copy, and
     * attachTo merges it back into the item.
     */
    private CompoundTag storedCircuits = new CompoundTag();

    public UUID assemblyId() {
        if (this.assemblyId == null) {
            this.assemblyId = m_20148_();
        }
        return this.assemblyId;
    }

    /**
     * Partial tick is clamped to 0..1 before interpolating the entry door.
     */
    public float entryProgress(float partialTick) {
        return Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                this.previousEntryProgress,
                this.entryProgress
        );
    }

    /**
     * Remaining cell centres of the last grid path; points at the front within 0.6 blocks (0.36
     * squared) are dropped as the suit passes them.
     */
    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    /**
     * Position, stall counter, remaining recovery ticks and escape direction used by
     * recoverStalledFlight.
     */
    private Vec3 previousFlightPosition;
    private int stalledFlightTicks;
    private int recoveryTicks;
    private Vec3 recoveryDirection = Vec3.f_82478_;
    /**
     * Guards against a second split starting while pieces are being spawned.
     */
    private boolean splitting;
    /**
     * Chooses the powered three-stage launch in tickLaunchPrep over an in-place spin; a call sets
     * it when the target is 4 blocks or more away.
     */
    private boolean cannonLaunch;
    /**
     * Ticket bookkeeping: whether a ticket is held, its chunk and ticking mode, the forward chunk,
     * and a flag that makes the first server tick after load release the saved tickets.
     */
    private boolean chunkForced;
    private boolean forcedTicking;
    private ChunkPos forwardChunk;
    private boolean restoreTickets;
    private int forcedChunkX;
    private int forcedChunkZ;
    /**
     * Durability per part in the entity's own scale (maxDurabilityFor); missing entries are
     * derived by the fallbacks in storedDurabilityForLoose.
     */
    private final EnumMap<Mark85Part, Integer> storedDurabilities =
            new EnumMap<>(Mark85Part.class);

    /**
     * True only for a version-42 compound with more than one physical piece while folded or
     * unfolding.
     */
    public boolean isCompactShell() {
        if (suitVersion() == 43) {
            return false;
        }
        Mark7SuitState state = suitState();
        return physicalCount(getPartMask()) > 1
                && (state == Mark7SuitState.COMPACT_FLIGHT
                || state == Mark7SuitState.UNFOLDING);
    }

    @Override
    public Component m_7755_() {
        return m_8077_() ? super.m_7755_()
                : Component.m_237113_("MARK " + suitVersion());
    }

    public void setOwner(UUID owner) {
        this.ownerUuid = owner;
        this.f_19804_.m_135381_(OWNER_ID, Optional.ofNullable(owner));
    }

    /**
     * Clients only have the synced value, while the server reads its field.
     */
    public UUID ownerUuid() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(OWNER_ID).orElse(null) : ownerUuid;
    }

    public boolean isCalledTo(UUID target) {
        return target != null && target.equals(targetUuid) && isCalled();
    }

    /**
     * Uses the server field, so on a client this compares against null unless the owner was set
     * locally.
     */
    public boolean canBeControlledBy(UUID controller) {
        return SuitOwnership.matches(ownerUuid, controller);
    }

    public boolean isOwnedBy(UUID owner) {
        return SuitOwnership.matches(ownerUuid(), owner);
    }

    /**
     * Turns this entity into a complete standing suit owned by the given player: clears call,
     * parking and route state, restores the full mask, fills and syncs durabilities, and sets at
     * least 60 ticks of entry cooldown so the suit is not entered at once.
     */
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

    /**
     * Starts a flight toward a living target that is not another suit. The mask, with 0 meaning
     * everything, is narrowed to held physical bits, and nothing happens when none remain. Launch
     * delay grows with distance: 0 under 3.2 blocks, 3 plus the part ordinal under 7.5, else 24
     * plus twice it, where a compound uses 0 for the ordinal term. E.g. a lone part of ordinal 2
     * called from 10 blocks waits 28 ticks.
     */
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
        int wanted = mask == 0 ? available : physicalSelection(mask) & available;
        if (wanted == 0) {
            return;
        }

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
        int partDelay = physicalCount(available) > 1 ? 0 : primaryPart().ordinal();
        launchDelay = callDistance < 3.2d
                ? 0
                : callDistance < 7.5d
                ? 3 + partDelay
                : 24 + partDelay * 2;
        // A target at a quarter health or less, or with f_19789_ above 6 (the falling measure the
        // emergency checks use), skips the delay.
        if (target.m_21223_() <= target.m_21233_() * 0.25F || target.f_19789_ > 6.0F) {
            launchDelay = 0;
        }
        cannonLaunch = callDistance >= 4.0d;
        parkedCenter = null;
        parkedOffset = null;
        smoothedTarget = null;
        // Seeds the swept crossing check in flyTo with the current position and attachment point.
        previousDockPosition = m_20182_();
        previousDockTarget = getAttachmentTarget(target, primaryPart());
        curveControl = null;
        clearRouteCache();
        f_19804_.m_135381_(CALLED, true);
        f_19804_.m_135381_(ASSEMBLY_PERCENT, 4);
        m_20242_(true);
        // A compound starts in COMPACT_FLIGHT and a single piece goes straight to
        // HIGH_SPEED_APPROACH.
        setSuitState(physicalCount(available) > 1 ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.HIGH_SPEED_APPROACH);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11932_, SoundSource.HOSTILE, 0.78F, 1.62F);
    }

    /**
     * Splits this compound into one entity per physical part, calls the wanted pieces to the
     * target and parks the rest around the old position, returning how many were launched. A
     * single physical piece is simply called, and the bit count of the wanted mask is returned.
     */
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
        if (physicalCount(available) <= 1) {
            callTo(target, wanted, controller);
            return Integer.bitCount(wanted);
        }

        if (ownerUuid == null) {
            setOwner(controller);
        }
        if (splitting) {
            return 0;
        }
        splitting = true;
        // Every part needs a stored durability before the copies below are taken.
        ensureDurabilityMap();
        applyHealthRatioToMissingDurabilities();
        Vec3 baseMotion = this.m_20184_();
        int launched = 0;
        int index = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = physicalMask(part) & available;
            if ((available & bit) == 0) {
                continue;
            }
            Mark7SuitEntity piece = ModEntities.MARK_7_SUIT.get().m_20615_(serverLevel);
            if (piece == null) {
                continue;
            }
            // Pieces sit on a ring: each index advances a seventh of a turn from -90 degrees at
            // radius 0.72, at a height of 0.28 plus 0.10 per index mod 3.
            double angle = -Math.PI / 2.0D + index * (2.0D * Math.PI / Mark85Part.values().length);
            Vec3 spread = new Vec3(Math.cos(angle) * 0.72D, 0.28D + (index % 3) * 0.10D, Math.sin(angle) * 0.72D);
            int durability = this.storedDurabilityForLoose(part);
            piece.setSuitVersion(this.suitVersion());
            // The mask is set before setPartDurability, which reads primaryPart from it.
            piece.setPartMask(bit);
            piece.setOwner(this.ownerUuid);
            piece.setPartDurability(durability);
            piece.storedDurabilities.putAll(this.storedDurabilities);
            piece.assemblyId = this.assemblyId();
            piece.storedCircuits = this.storedCircuits.m_6426_();
            piece.setSuitVersion(this.suitVersion());
            piece.m_6593_(this.m_7770_());
            piece.rescueTarget = this.rescueTarget;
            // The share is taken against the mask still held, which shrinks as each piece is
            // spawned, so the remaining energy is handed out in turn.
            piece.autonomousEnergy = AssemblyPower.share(this.autonomousEnergy, this.getPartMask(), bit);
            if (durability <= 0 && part != Mark85Part.ARC_REACTOR) {
                piece.setBroken(true);
            }
            piece.m_7678_(this.m_20185_() + spread.f_82479_, this.m_20186_() + spread.f_82480_, this.m_20189_() + spread.f_82481_, this.m_146908_() + index * 14.0F, this.m_146909_());
            piece.m_20256_(baseMotion.m_82490_(0.46).m_82549_(spread.m_82490_(0.32)));
            // When spawning fails the part, its bit and its energy stay with this entity.
            if (!serverLevel.m_7967_(piece)) {
                continue;
            }
            this.autonomousEnergy -= piece.autonomousEnergy;
            this.setPartMask(this.getPartMask() & ~bit);
            if ((wanted & bit) != 0) {
                piece.callTo(target, bit, this.ownerUuid);
                double partDistance = piece.m_20270_(target);
                // Each piece's delay: 0 within 3.2 blocks, its ring index within 7.5, else 8 plus
                // twice the index, so far pieces leave one after another.
                piece.launchDelay = partDistance < 3.2d ? 0 : partDistance < 7.5d ? index : 8 + index * 2;
                if (target.m_21223_() <= target.m_21233_() * 0.25F || target.f_19789_ > 6.0F) {
                    piece.launchDelay = 0;
                }
                // An active emergency approach overrides the delay so every piece launches at
                // once.
                if (this.emergencyApproachTicks > 0) {
                    piece.emergencyApproachTicks = this.emergencyApproachTicks;
                    piece.launchDelay = 0;
                }
                piece.cannonLaunch = partDistance >= 4.0d;
                ++launched;
            } else {
                // Pieces that were not requested hold station at their ring offset around the old
                // position.
                piece.setParked(this.m_20182_(), spread);
            }
            ++index;
        }
        serverLevel.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 0.82, this.m_20189_(), 18, 0.34, 0.36, 0.34, 0.05);
        serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 0.72F, 1.55F);
        // An emptied compound removes itself; otherwise the split guard is released.
        if (this.getPartMask() == 0) {
            this.m_146870_();
        } else {
            this.splitting = false;
        }
        return launched;
    }

    /**
     * Holds the entity at center plus offset and cancels any call. A complete suit becomes
     * FULLY_EQUIPPED at 100 percent with at least 60 ticks of entry cooldown; anything else
     * becomes IDLE at 0 percent.
     */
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
        f_19804_.m_135381_(ASSEMBLY_PERCENT, isStandaloneSuit() ? 100 : 0);
        setSuitState(isStandaloneSuit() ? Mark7SuitState.FULLY_EQUIPPED : Mark7SuitState.IDLE);
        m_20242_(true);
        if (isStandaloneSuit()) {
            entryCooldownTicks = Math.max(entryCooldownTicks, 60);
        }
    }

    /**
     * Parks at the new point, then teleports when it is more than 12 blocks away (144 squared), or
     * steers with 0.54 of the old velocity plus 0.34 of the gap, capped at 2.35 per tick. E.g. a
     * 4-block gap from rest gives 1.36.
     */
    public void remoteTo(Vec3 center, Vec3 offset) {
        setParked(center, offset);
        Vec3 wanted = center.m_82549_(offset);
        Vec3 delta = wanted.m_82546_(m_20182_());
        if (delta.m_82556_() > 144.0D) {
            m_6034_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
            m_20256_(Vec3.f_82478_);
            return;
        }
        Vec3 motion = m_20184_().m_82490_(0.54).m_82549_(delta.m_82490_(0.34));
        if (motion.m_82553_() > 2.35D) {
            motion = motion.m_82541_().m_82490_(2.35D);
        }
        m_20256_(motion);
        f_19864_ = true;
    }

    /**
     * Direct control of the complete suit only. Thrust is 0.52 along the wish direction, drag
     * grows with speed, and a hover term cancels vertical speed when the wish has almost no
     * vertical part. Without input the motion is damped, braking scales it by 0.58, and speed is
     * capped at 3.2 with the brake or 6.8 without.
     */
    public void remoteDrive(Vec3 wish, boolean brake, float yaw, float pitch) {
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
        // At speed 2 the drag is 0.048 + 0.072 = 0.12 against the motion.
        Vec3 drag = speed > 0.001D ? motion.m_82541_().m_82490_(-(0.024D * speed + 0.018D * speed * speed)) : Vec3.f_82478_;
        Vec3 thrust = wish.m_82556_() > 0.001D ? wish.m_82541_().m_82490_(0.52D) : Vec3.f_82478_;
        // Falling at 0.2 gives 0.048 + 0.012 = 0.06 upward; the term stays within -0.08..0.10.
        double hover = Math.abs(wish.f_82480_) < 0.05D ? Mth.m_14008_(-motion.f_82480_ * 0.24D + 0.012D, -0.08D, 0.10D) : 0.0D;
        motion = motion.m_82549_(thrust).m_82549_(drag).m_82520_(0.0D, hover, 0.0D);
        if (wish.m_82556_() < 0.001D) {
            motion = new Vec3(motion.f_82479_ * 0.84D, motion.f_82480_ * 0.74D, motion.f_82481_ * 0.84D);
        }
        if (brake) {
            motion = motion.m_82490_(0.58D);
        }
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

    /**
     * A complete suit breaks into pieces and removes itself once empty; a single piece becomes
     * broken (unless it is the arc reactor), loses its call and gets a random upward kick.
     */
    public void explodeInPlace() {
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

    /**
     * On the server, spawns effects, damages living things around the suit except protectedOwner,
     * and removes the entity; on a client it only removes it. Complete suits use power 6.8 and
     * single pieces 3.8.
     */
    public void selfDestruct(UUID protectedOwner) {
        if (m_9236_() instanceof ServerLevel serverLevel) {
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

    /**
     * Complete suit: health drops by 8 per unit of intensity, never below 1, and the same loss is
     * spread over the parts; at 8 health or less the suit breaks apart instead. A non-reactor
     * piece loses 3600 durability per unit, e.g. intensity 0.5 takes 1800.
     */
    public void electricShortCircuit(float intensity) {
        clearCall();
        m_20242_(false);
        setSuitState(Mark7SuitState.DAMAGED);
        if (getPartMask() == allPartsMask()) {
            ensureDurabilityMap();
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

    /**
     * Spawns every held physical part as its own piece around this entity, each with its
     * durability, a copy of the circuits and an energy share. Pieces under 18 percent of their
     * maximum start broken. Parts that fail to spawn stay here, and a non-empty remnant is left at
     * DAMAGED.
     */
    public void breakApart() {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || splitting || getPartMask() == 0) {
            return;
        }
        splitting = true;
        ensureDurabilityMap();
        applyHealthRatioToMissingDurabilities();
        int mask = getPartMask();
        // Health ratio floored at 0.08, used only for parts with no stored durability.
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
            // E.g. a part with max 1200 starts broken below 216.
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
                ++index;
            }
        }
        splitting = false;
        if (getPartMask() != 0) {
            m_21153_(Math.max(1.0F, m_21223_()));
            setSuitState(Mark7SuitState.DAMAGED);
        }
        serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.9D, m_20189_(),
                26, 0.48D, 0.58D, 0.48D, 0.08D);
        serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.9D, m_20189_(),
                18, 0.44D, 0.40D, 0.44D, 0.035D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.82F, 1.28F);
    }

    /**
     * Synced defaults: a new entity is a complete, idle version-42 suit with PART_DURABILITY at
     * the unset -1 and a reserve of 120000, matching autonomousEnergy's starting value.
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

    /**
     * Clients only ease tilt and door animation. The server keeps tickets, closes the door when
     * the suit is not standing free, syncs damage and reserve, charges or drains energy, steps
     * circuits every 5 ticks, then runs one behaviour: the active call, remote control,
     * rendezvous, rescue or return, JARVIS_AUTO, or a resting mode.
     */
    @Override
    public void m_8119_() {
        // Counts down before the base tick, on both sides.
        if (emergencyApproachTicks > 0) emergencyApproachTicks--;
        super.m_8119_();
        if (m_9236_().f_46443_) {
            previousFlightPitch = flightPitch;
            previousFlightRoll = flightRoll;
            Vec3 velocity = m_20184_();
            SuitFlightPose pose = SuitFlightPose.from(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    m_146908_());
            // Moves 25 percent toward the velocity-derived pose each tick, or back toward level
            // when not in powered flight.
            flightPitch = Mth.m_14179_(0.25F, flightPitch, poweredFlight() ? pose.pitch() : 0.0F);
            flightRoll = Mth.m_14179_(0.25F, flightRoll, poweredFlight() ? pose.roll() : 0.0F);
            previousEntryProgress = entryProgress;
            entryProgress = Mth.m_14036_(entryProgress + (entryOpen() ? 0.10F : -0.10F), 0.0F, 1.0F);
            return;
        }

        maintainForcedChunk();
        // RENDEZVOUS drives the door itself; otherwise the door closes during calls, remote
        // control and whenever the suit is not standing free.
        if (suitState() != Mark7SuitState.RENDEZVOUS
                && (targetUuid != null || !isStandaloneSuit()
                    || suitState() == Mark7SuitState.REMOTE_CONTROL)) {
            f_19804_.m_135381_(ENTRY_OPEN, false);
        }
        if (f_19797_ % 2 == 0) syncPartDamage();
        if (f_19797_ % 10 == 0) f_19804_.m_135381_(RESERVE, autonomousEnergy);
        phaseTicks++;
        // An empty mask means every part has left, so the husk removes itself.
        if (getPartMask() == 0) {
            m_146870_();
            return;
        }
        // Replaces the unset -1 with the primary part's maximum.
        if (partDurability() < 0) setPartDurability(maxDurabilityFor(primaryPart()));
        if (collisionSoundCooldown > 0) collisionSoundCooldown--;
        repairOnChargingStation();
        // Standby means resting with no target, aim or powered flight; it gains 100 energy every
        // second tick up to capacity and is passed to the emergency power step.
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
        if (f_19797_ % 5 == 0) {
            int draw = 0;
            storedCircuits.m_128405_("BusSuitVersion", suitVersion());
            // Only the complete suit runs the electrical bus, whose draw depends on each part's
            // durability ratio.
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
            autonomousEnergy = Math.max(0, autonomousEnergy - draw);
            autonomousEnergy = Math.max(0, autonomousEnergy - SuitOperatingSystem.tickIndependent(
                    storedCircuits, serverTime(), autonomousEnergy > 0));
        }
        nudgeOutOfSolid();

        // The target is looked up as an entity in this level, then as an online player; a live,
        // attachable target keeps the call, otherwise the call is cleared and the tick falls
        // through.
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
            // Every 10 ticks a possible emergency rescue takes over before the autonomous tick.
            if (f_19797_ % 10 == 0 && tryEmergencyAssist()) return;
            tickJarvisAuto();
        } else {
            if (f_19797_ % 10 == 0 && tryEmergencyAssist()) return;
            // Resting entities hold a park point, stand as a suit, break a version-42 compound
            // into single parts, or tumble as a loose part.
            if (parkedCenter != null && parkedOffset != null) holdParkedPosition();
            else if (isStandaloneSuit()) tickStandaloneSuit();
            else if (physicalCount(getPartMask()) > 1 && suitVersion() != 43) {
                // A loose multi-part compound breaks up into single parts.
                splitIntoSingleParts();
                if (getPartMask() == 0) m_146870_();
            } else tickLoosePartPhysics();
        }
    }

    /**
     * A complete suit under remote or JARVIS_AUTO control keeps flying; anything else loses its
     * call and drops. A hit pushes away from the attacker with 0.16 lift. The complete suit takes
     * only 6 percent as health and spreads the loss over parts; single pieces take 8 percent.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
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
            if (knockback.m_82556_() > 1.0E-3) {
                // Push strength is 0.42 plus 0.045 per damage point, the extra capped at 0.74;
                // e.g. 10 damage gives 0.87.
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
            boolean damaged = super.m_6469_(source, amount * .06F);
            float realDamage = Math.max(0.0F, previousHealth - m_21223_());
            applyStandaloneHealthLossToDurabilities(realDamage);
            syncStandaloneHealthFromDurabilities();
            if (m_21223_() < m_21233_() * .15F) setSuitState(Mark7SuitState.DAMAGED);
            // The suit breaks apart when it died, fell to 1 health or less, or one hit reached 75
            // percent of max health; e.g. with max 720 a single 540 hit splits it although only
            // 32.4 health was taken.
            boolean failed = !m_6084_() || m_21223_() <= 1
                    || amount >= m_21233_() * .75F;
            if (failed) {
                breakApart();
                if (getPartMask() == 0) m_146870_();
                return true;
            }
            return damaged;
        }
        // These two named damage types skip all durability handling and apply the full amount.
        String damageTypeName = source.m_19385_();
        if ("outOfWorld".equals(damageTypeName) || "genericKill".equals(damageTypeName)) {
            return super.m_6469_(source, amount);
        }
        if (primaryPart() != Mark85Part.ARC_REACTOR) {
            // Maps damage onto the part's durability range: 20 damage with max durability 1200 and
            // max health 720 gives round(20 x 0.08 x 1200 / 720) = round(2.67) = 3.
            int damage = Math.max(1, Math.round(amount * .08F
                    * maxDurabilityFor(primaryPart()) / m_21233_()));
            setPartDurability(partDurability() - damage);
        }
        // A loose arc reactor neither loses durability nor breaks.
        if (primaryPart() != Mark85Part.ARC_REACTOR
                && (isBroken() || m_21223_() - amount * .08F <= .5F)) {
            // A broken piece, or one this hit would bring to 0.5 health or less, is held at 1
            // health and marked broken instead of dying.
            m_21153_(1.0F);
            setBroken(true);
            return true;
        }
        return super.m_6469_(source, amount * .08F);
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // Falls of more than 4 blocks play a collision sound, subject to the shared sound
        // cooldown.
        if (distance > 4.0F) playCollisionSound(.45F, .75F);
        return false; // the suit never takes fall damage
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Tickets are released before removal so chunks are not held for an entity that no longer
        // exists.
        releaseForcedChunk();
        super.m_142687_(reason);
    }

    /**
     * Saves mask, version, ids, circuits, energy, orders, durabilities, phase, launch and ticket
     * data. Rendezvous data is written only in RENDEZVOUS, and parking only when both vectors
     * exist.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("PartMask", getPartMask());
        tag.m_128405_("SuitVersion", suitVersion());
        tag.m_128362_("AssemblyId", assemblyId());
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
            // Only parts with a stored value are saved, and the sub-tag is omitted when none are.
            if (value != null) savedParts.m_128405_(part.key(), value);
        }
        if (!savedParts.m_128456_()) tag.m_128365_("PartDurabilities", savedParts);
        tag.m_128405_("SuitState", suitState().ordinal());
        tag.m_128405_("PhaseTicks", phaseTicks);
        tag.m_128405_("AssemblyPercent", assemblyPercent());
        tag.m_128405_("LaunchDelay", launchDelay);
        tag.m_128379_("CannonLaunch", cannonLaunch);
        tag.m_128405_("EntryCooldown", entryCooldownTicks);
        // Ticket coordinates let the next load release exactly the tickets that were forced before
        // saving.
        tag.m_128405_("TicketX", forcedChunkX);
        tag.m_128405_("TicketZ", forcedChunkZ);
        tag.m_128379_("TicketTicking", forcedTicking);
        if (forwardChunk != null) {
            tag.m_128405_("ForwardTicketX", forwardChunk.f_45578_);
            tag.m_128405_("ForwardTicketZ", forwardChunk.f_45579_);
        }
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

    /**
     * Order matters: the version is set before health is rescaled, and the mask before durability,
     * energy capacity and state are derived from it.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setSuitVersion(tag.m_128451_("SuitVersion"));
        // Keeps the saved health fraction across the reset of maximum health, e.g. 360 of 720
        // stays at one half.
        float health = m_21223_() / Math.max(1.0F, m_21233_());
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        if (maxHealth != null) maxHealth.m_22100_(720.0);
        m_21153_(m_21233_() * health);
        // maintainForcedChunk releases the saved tickets on the first server tick after load.
        restoreTickets = true;
        forcedChunkX = tag.m_128441_("TicketX") ? tag.m_128451_("TicketX") : m_146902_().f_45578_;
        forcedChunkZ = tag.m_128441_("TicketZ") ? tag.m_128451_("TicketZ") : m_146902_().f_45579_;
        // A missing TicketTicking entry counts as ticking.
        forcedTicking = !tag.m_128441_("TicketTicking") || tag.m_128471_("TicketTicking");
        if (tag.m_128441_("ForwardTicketX")) {
            forwardChunk = new ChunkPos(tag.m_128451_("ForwardTicketX"), tag.m_128451_("ForwardTicketZ"));
        }
        setPartMask(tag.m_128441_("PartMask") ? tag.m_128451_("PartMask") : allPartsMask());
        // Assembly id falls back to the saved owner, then to this entity's UUID.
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
        // Missing energy means a full reserve for the loaded mask; saved energy is clamped to that
        // capacity.
        autonomousEnergy = tag.m_128441_("AutonomousEnergy")
                ? Mth.m_14045_(tag.m_128451_("AutonomousEnergy"), 0, capacity) : capacity;
        requestedMask = tag.m_128451_("RequestedMask");
        // Only an int tag (type id 3) is read; type id 10 below is a compound tag.
        if (tag.m_128425_("PartDurability", 3)) setPartDurability(tag.m_128451_("PartDurability"));
        if (tag.m_128425_("PartDurabilities", 10)) {
            storedDurabilities.clear();
            CompoundTag savedParts = tag.m_128469_("PartDurabilities");
            for (Mark85Part part : Mark85Part.values()) {
                if (savedParts.m_128425_(part.key(), 3)) {
                    storedDurabilities.put(part, savedParts.m_128451_(part.key()));
                }
            }
        }
        // setBroken(false) restores full durability when the primary part was saved at zero
        // without the flag.
        setBroken(tag.m_128471_("Broken"));
        // Goes through setSuitState, which resets phaseTicks, so the saved phase is restored on
        // the next line.
        setSuitState(Mark7SuitState.byId(tag.m_128451_("SuitState")));
        phaseTicks = tag.m_128451_("PhaseTicks");
        f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(tag.m_128451_("AssemblyPercent"), 0, 100));
        launchDelay = tag.m_128451_("LaunchDelay");
        cannonLaunch = tag.m_128471_("CannonLaunch");
        entryCooldownTicks = tag.m_128451_("EntryCooldown");
        if (suitState() == Mark7SuitState.RENDEZVOUS && tag.m_128441_("RendezvousX")) {
            Vec3 saved = new Vec3(tag.m_128459_("RendezvousX"), tag.m_128459_("RendezvousY"),
                    tag.m_128459_("RendezvousZ"));
            // Non-finite saved coordinates discard the rendezvous.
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
        // A saved target resumes the call; an IDLE state becomes the first flight state for the
        // mask.
        if (tag.m_128403_("Target")) {
            targetUuid = tag.m_128342_("Target");
            f_19804_.m_135381_(CALLED, true);
            m_20242_(true);
            if (suitState() == Mark7SuitState.IDLE) {
                setSuitState(physicalCount(getPartMask()) > 1
                        ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.HIGH_SPEED_APPROACH);
            }
        }
        ensureDurabilityMap();
        if (getPartMask() == allPartsMask()) syncStandaloneHealthFromDurabilities();
        syncPartDamage();
    }

    /**
     * Returns true while the piece is still preparing, so the caller skips its flight step.
     * Without cannonLaunch it slows and spins 15 degrees per tick in place. With it, the stage
     * follows the delay at the start of the tick: above 16 it rises and spins, above 8 it slows
     * and turns toward the target's yaw, and below that it launches along the route.
     */
    private boolean tickLaunchPrep(LivingEntity target, Mark85Part part) {
        if (launchDelay <= 0) {
            cannonLaunch = false;
            return false;
        }

        int startDelay = launchDelay;
        launchDelay--;
        m_20242_(true);
        setSuitState(physicalCount(getPartMask()) > 1
                ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.CALLED);
        // Percent rises as the delay falls: 8 + (28 - min(28, delay)) x 2, clamped to 6..38; e.g.
        // 20 ticks left gives 24 and 0 gives 64, clamped to 38.
        int preparedPct = 8 + (28 - Math.min(28, launchDelay)) * 2;
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(preparedPct, 6, 38));

        if (!cannonLaunch) {
            // 砲撃発射でない待機: 落下せず減速しながらその場で回転する。
            m_20256_(m_20184_().m_82490_(0.72).m_82520_(0.0, 0.018, 0.0));
            m_146922_(m_146908_() + 15.0F);
            return true;
        }

        Vec3 destination = physicalCount(getPartMask()) > 1
                ? target.m_20182_().m_82520_(0.0, target.m_6047_() ? 0.82 : 1.08, 0.0)
                : getAttachmentTarget(target, part);
        Vec3 diff = destination.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        Vec3 direction = distance > 0.001 ? diff.m_82541_() : horizontalLookFromYaw(target.m_146908_());

        if (startDelay > 16) {
            m_20256_(m_20184_().m_82490_(0.55).m_82520_(0.0, 0.078, 0.0));
            m_146922_(m_146908_() + 8.0F);
            m_146926_(Mth.m_14179_(0.22F, m_146909_(), -6.0F));
            // Launch effects play only when the countdown started at exactly 28.
            if (startDelay == 28 && m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.18, m_20189_(),
                        8, 0.16, 0.06, 0.16, 0.035);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12312_,
                        SoundSource.HOSTILE, 0.45F, 1.25F);
            }
        } else if (startDelay > 8) {
            m_20256_(m_20184_().m_82490_(0.34).m_82520_(0.0, 0.004, 0.0));
            m_146922_(rotateTowardYaw(m_146908_(), target.m_146908_(), 7.0F));
            m_146926_(Mth.m_14179_(0.18F, m_146909_(), 0.0F));
            if (m_9236_() instanceof ServerLevel serverLevel && f_19797_ % 2 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + partSparkHeight(part), m_20189_(),
                        2, 0.12, 0.1, 0.12, 0.02);
            }
        } else {
            Vec3 launchOrigin = m_20182_().m_82520_(0.0, partSparkHeight(part), 0.0);
            // A blocked straight line that is not glass switches to the path search for the launch
            // direction.
            if (!rayClearOrBreakGlass(launchOrigin, destination, true)) {
                direction = obstacleAwareRoute(launchOrigin, destination, direction, target, part,
                        distance, physicalCount(getPartMask()) > 1);
            }
            direction = direction.m_82549_(localAvoidance(launchOrigin, direction,
                    physicalCount(getPartMask()) > 1).m_82490_(1.55));
            // Launch speed is 0.36 per block of distance within 1.2..7.5, e.g. 10 blocks gives
            // 3.6.
            double launchSpeed = Mth.m_14008_(distance * 0.36, 1.2, 7.5);
            Vec3 launchVelocity = direction.m_82556_() > 0.001
                    ? direction.m_82541_().m_82490_(launchSpeed) : Vec3.f_82478_;
            Vec3 launchDelta = m_20184_().m_82490_(0.18).m_82549_(launchVelocity.m_82490_(0.94));
            if (launchDelta.m_82553_() > 7.5) {
                launchDelta = launchDelta.m_82541_().m_82490_(7.5);
            }
            m_20256_(launchDelta);
            // Heading from the horizontal velocity, in degrees, minus 90 to match the yaw
            // convention used by horizontalLookFromYaw.
            m_146922_((float) (Mth.m_14136_(launchDelta.f_82481_, launchDelta.f_82479_) * 57.2957763671875) - 90.0F);
            m_146926_((float) Mth.m_14008_(-launchDelta.f_82480_ * 24.0, -58.0, 58.0));
            if (startDelay == 8) {
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11928_,
                        SoundSource.HOSTILE, 0.92F, 0.72F);
            }
            if (m_9236_() instanceof ServerLevel serverLevel) {
                Vec3 tail = m_20182_().m_82546_(direction.m_82490_(0.42));
                serverLevel.m_8767_(ParticleTypes.f_123744_, tail.f_82479_, tail.f_82480_ + partSparkHeight(part), tail.f_82481_,
                        2, 0.05, 0.05, 0.05, 0.035);
                serverLevel.m_8767_(ParticleTypes.f_123762_, tail.f_82479_, tail.f_82480_ + partSparkHeight(part), tail.f_82481_,
                        2, 0.05, 0.05, 0.05, 0.025);
            }
        }

        // Launch mode ends with the countdown, so the next call without delay takes the normal
        // path.
        if (launchDelay <= 0) {
            cannonLaunch = false;
        }
        f_19864_ = true;
        f_19812_ = true;
        return true;
    }

    /**
     * Flies a version-42 compound toward the wearer's chest height plus 0.85 of their velocity,
     * then unfolds and splits near the target so each piece finishes on its own; version 43 flies
     * whole instead.
     */
    private void tickCompactFlight(LivingEntity target) {
        if (suitVersion() == 43) {
            tickWholeSuitFlight(target);
            return;
        }
        if (tickLaunchPrep(target, Mark85Part.CHEST)) {
            return;
        }
        m_20242_(true);
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_6047_() ? 0.82 : 1.08, 0.0)
                .m_82549_(target.m_20184_().m_82490_(0.85));
        Vec3 diff = targetPos.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        // Unfolds within 22 blocks, after 12 ticks when within 96, or after 24 ticks regardless of
        // distance.
        if (distance < 22.0 || (phaseTicks > 12 && distance < 96.0) || phaseTicks > 24) {
            // 接近済みまたは時間切れ: その場で展開し、各パーツへ分離する。
            if (suitState() != Mark7SuitState.UNFOLDING && suitState() != Mark7SuitState.PART_SEPARATION) {
                setSuitState(Mark7SuitState.UNFOLDING);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12056_, SoundSource.HOSTILE, 0.65F, 1.72F);
            }
            // Percent grows 4 per tick of the phase, within 28..64.
            this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(28 + phaseTicks * 4, 28, 64));
            Vec3 guide = targetPos.m_82549_(approachOffset(target, Mark85Part.CHEST).m_82490_(0.75)).m_82546_(m_20182_());
            Vec3 guidedDelta = m_20184_().m_82490_(0.56).m_82549_(guide.m_82490_(0.22));
            if (guidedDelta.m_82553_() > 1.85) guidedDelta = guidedDelta.m_82541_().m_82490_(1.85);
            m_20256_(guidedDelta);
            m_146922_(rotateTowardYaw(m_146908_(), target.m_146908_(), 18.0F));
            m_146926_(Mth.m_14179_(0.2F, m_146909_(), 0.0F));
            // Separation follows 6 ticks into the phase or within 8 blocks; the pieces then
            // continue as their own calls.
            if (phaseTicks >= 6 || distance < 8.0) {
                setSuitState(Mark7SuitState.PART_SEPARATION);
                splitIntoSingleParts();
                if (getPartMask() == 0) m_146870_();
                return;
            }
            if (m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.72, m_20189_(),
                        2, 0.10, 0.10, 0.10, 0.015);
                if (f_19797_ % 4 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.82, m_20189_(),
                            2, 0.16, 0.16, 0.16, 0.02);
                }
            }
            f_19864_ = true;
            return;
        }

        setSuitState(Mark7SuitState.COMPACT_FLIGHT);
        // Percent is 6 plus 0.12 per block under 180, clamped to 6..36; e.g. 100 blocks gives
        // 15.6, stored as 16.
        double transform = 6.0 + (180.0 - Math.min(180.0, distance)) * 0.12;
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_((int) Math.round(transform), 6, 36));
        Vec3 control = compactControlPoint(target, targetPos);
        // Steers toward the point 40 percent along a curve bent sideways and upward by
        // compactControlPoint.
        Vec3 guide = quadratic(m_20182_(), control, targetPos, 0.40);
        Vec3 route = guide.m_82546_(m_20182_());
        Vec3 bodyOrigin = m_20182_().m_82520_(0.0, 0.72, 0.0);
        route = obstacleAwareRoute(bodyOrigin, targetPos, route, target, Mark85Part.CHEST,
                distance, true);
        route = route.m_82549_(localAvoidance(bodyOrigin, route, true).m_82490_(1.45));
        double urgency = target.f_19789_ > 2.5F ? 1.55 : 1.0;
        // Speed is 0.30 per block within 4.2..11.6, times 1.55 for a falling wearer; e.g. 30
        // blocks gives 9.0, or 13.95 when falling.
        double speed = Mth.m_14008_(distance * 0.30, 4.2, 11.6) * urgency;
        Vec3 desired = route.m_82556_() > 0.001 ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        // Keeps 0.62 of the old velocity and adds 0.38 of the desired one, so turns are gradual.
        Vec3 nextVelocity = m_20184_().m_82490_(0.62).m_82549_(desired.m_82490_(0.38));
        double maxSpeed = 12.4 * urgency;
        if (nextVelocity.m_82553_() > maxSpeed) nextVelocity = nextVelocity.m_82541_().m_82490_(maxSpeed);
        m_20256_(nextVelocity);
        m_146922_((float) (Mth.m_14136_(nextVelocity.f_82481_, nextVelocity.f_82479_) * 57.2957763671875) - 90.0F);
        m_146926_((float) Mth.m_14008_(-nextVelocity.f_82480_ * 20.0, -54.0, 54.0));

        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.72, m_20189_(),
                    2, 0.10, 0.10, 0.10, 0.015);
            if (f_19797_ % 4 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.82, m_20189_(),
                        2, 0.16, 0.16, 0.16, 0.02);
            }
        }
        f_19864_ = true;
    }

    /**
     * Single-piece approach. The piece attaches when it crossed the attachment point since last
     * tick with a clear line, or sat within 0.45 blocks with a clear line for two ticks. Otherwise
     * a phase is picked by distance to the smoothed target, the piece steers along a curved guide
     * with obstacle avoidance, speed is shaped by drag and corner limits, and the motion is
     * trimmed to a clear fraction.
     */
    private void flyTo(LivingEntity target) {
        if (tickLaunchPrep(target, primaryPart())) return;
        Mark85Part part = primaryPart();
        Vec3 basePos = getAttachmentTarget(target, part);
        Vec3 attachmentNow = basePos;
        double dockingContactDistance = m_20182_().m_82554_(attachmentNow);
        // Tests whether the piece's path and the moving attachment point passed within 0.48 of
        // each other between ticks; the ray check rules out crossings through blocks.
        boolean swept = SuitDocking.crosses(previousDockPosition, m_20182_(),
                previousDockTarget, attachmentNow, 0.48);
        boolean sweptClear = swept
                && m_9236_().m_45547_(new ClipContext(previousDockPosition, m_20182_(),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).m_6662_()
                        == HitResult.Type.MISS;
        previousDockPosition = m_20182_();
        previousDockTarget = attachmentNow;
        // 対象の移動量を距離に応じて先読みし、目標位置へ加える。
        Vec3 relativeVelocity = target.m_20184_();
        // Lead grows 0.12 per block beyond 2 blocks, capped at 2.1; e.g. 10 blocks out the target
        // is moved ahead by 0.96 of the wearer's velocity.
        double assistGain = Mth.m_14008_((dockingContactDistance - 2.0) * 0.12, 0.0, 2.1);
        basePos = basePos.m_82549_(relativeVelocity.m_82490_(assistGain));
        // Smoothing is faster (0.80) within 3 blocks so the last approach tracks the wearer
        // closely.
        smoothedTarget = smoothedTarget == null ? basePos
                : lerp(smoothedTarget, basePos, dockingContactDistance < 3.0 ? 0.80 : 0.42);
        Vec3 diff = smoothedTarget.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        boolean clearDock = distance < 3.0
                && m_9236_().m_45547_(new ClipContext(m_20182_(), attachmentNow,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).m_6662_()
                        == HitResult.Type.MISS;
        if (sweptClear || (dockingContactDistance < 0.45 && clearDock)) {
            closeAttachTicks++;
            // 前tickからの移動で装着点を通過したか、近接状態が2tick続いたら装着する。
            if (sweptClear || closeAttachTicks >= 2) {
                attachTo(target, getPartMask());
                return;
            }
        } else {
            closeAttachTicks = 0;
        }
        Mark7SuitState phase;
        // Over 13 blocks is HIGH_SPEED_APPROACH, over 2.8 CURVE_ALIGN, else ATTACHING.
        if (distance > 13.0) phase = Mark7SuitState.HIGH_SPEED_APPROACH;
        else if (distance > 2.8) phase = Mark7SuitState.CURVE_ALIGN;
        else phase = Mark7SuitState.ATTACHING;
        setSuitState(phase);

        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, switch (phase) {
            // E.g. 40 blocks gives 34 + 30 x 0.45 = 47.5, stored as 47; 8 blocks in CURVE_ALIGN
            // gives 64 + 5 x 1.85 = 73.25, stored as 73.
            case HIGH_SPEED_APPROACH -> Mth.m_14045_((int) (34.0 + (70.0 - Math.min(70.0, distance)) * 0.45), 34, 62);
            case CURVE_ALIGN -> Mth.m_14045_((int) (64.0 + (13.0 - Math.min(13.0, distance)) * 1.85), 64, 88);
            case ATTACHING -> 92;
            default -> assemblyPercent();
        });

        Vec3 flightOrigin = m_20182_().m_82520_(0.0, partSparkHeight(part), 0.0);
        Vec3 lookPoint = flightOrigin.m_82549_(smoothedTarget.m_82546_(flightOrigin).m_82541_().m_82490_(Math.min(12.0, flightOrigin.m_82554_(smoothedTarget))));
        BlockHitResult forward = m_9236_().m_45547_(
                new ClipContext(flightOrigin, lookPoint,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
        // A non-glass block within 12 blocks ahead counts as a heavy obstacle; glass in the way is
        // broken instead.
        boolean heavyObstacle = forward.m_6662_() == HitResult.Type.BLOCK && !breakGlass(forward.m_82425_());

        Vec3 nominalControl = curveControlPoint(target, part, smoothedTarget, distance);
        curveControl = curveControl == null ? nominalControl : lerp(curveControl, nominalControl, 0.22);
        // The guide point moves further along the curve as the phase advances, straightening the
        // path near the wearer.
        double controlT = switch (phase) {
            case HIGH_SPEED_APPROACH -> 0.38;
            case CURVE_ALIGN -> 0.56;
            default -> 0.78;
        };
        Vec3 guide = quadratic(m_20182_(), curveControl, smoothedTarget, controlT);
        boolean dockingGuidance = distance < 2.6;
        // Under 2.6 blocks the piece steers straight at the target.
        if (dockingGuidance) guide = smoothedTarget;
        Vec3 toGuide = guide.m_82546_(m_20182_());

        Vec3 route = toGuide;
        // The path search runs only when far away or blocked, keeping the last approach direct.
        if (distance > 3.5 || heavyObstacle) {
            route = obstacleAwareRoute(flightOrigin, smoothedTarget, route, target, part, distance, false);
        }
        route = route.m_82549_(localAvoidance(flightOrigin, route, false).m_82490_(1.25));
        boolean pursuing = target.f_19789_ > 2.5F || emergencyApproachTicks > 0;
        double pursuitMultiplier = pursuing ? 1.62 : 1.0;
        // Speed is distance times the part factor within the part's limits, or 1.08 per block
        // within 0.58..2.35 while attaching, times 1.62 when pursuing; e.g. a helmet 10 blocks out
        // gives 6.6.
        double speed = Mth.m_14008_(distance * (phase == Mark7SuitState.ATTACHING ? 1.08 : speedFactor(part)),
                phase == Mark7SuitState.ATTACHING ? 0.58 : minSpeed(part),
                phase == Mark7SuitState.ATTACHING ? 2.35 : maxSpeed(part)) * pursuitMultiplier;
        // Following a waypoint, speed is also capped by FlightApproachPhysics.cornerSpeed from the
        // distance to it and how sharply the route turns.
        if (cachedRouteWaypoint != null) {
            double turn = m_20184_().m_82541_().m_82526_(route.m_82541_());
            speed = Math.min(speed, FlightApproachPhysics.cornerSpeed(
                    cachedRouteWaypoint.m_82554_(m_20182_()), turn));
        }
        Vec3 desired = route.m_82556_() > 0.001 ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        Vec3 current = m_20184_();
        double currentSpeed = current.m_82553_();
        // At speed 3 the drag is 0.054 + 0.252 = 0.306 against the motion.
        Vec3 aerodynamicDrag = currentSpeed > 0.001
                ? current.m_82541_().m_82490_(-(0.018 * currentSpeed
                        + 0.028 * currentSpeed * currentSpeed))
                : Vec3.f_82478_;
        // Stronger steering gain in later phases: 0.32, 0.46, then 0.66.
        double gain = phase == Mark7SuitState.ATTACHING ? 0.66
                : phase == Mark7SuitState.CURVE_ALIGN ? 0.46 : 0.32;
        current = current.m_82549_(desired.m_82546_(current).m_82490_(gain)).m_82549_(aerodynamicDrag);
        // While attaching with a clear line, velocity becomes the wearer's velocity plus 0.55 of
        // the remaining gap, replacing the steered motion.
        if (phase == Mark7SuitState.ATTACHING && clearDock) {
            Vec3 gap = attachmentNow.m_82546_(m_20182_());
            current = target.m_20184_().m_82549_(gap.m_82490_(0.55));
            recoveryTicks = 0;
        }
        if (f_19862_ || f_19863_) {
            // 衝突時は反転・減速して少し浮き上がり、固体から押し出す。
            current = current.m_82542_(-0.18, f_19863_ ? -0.12 : 0.64, -0.18).m_82520_(0.0, 0.16, 0.0);
            playCollisionSound(0.22F, 0.82F);
            nudgeOutOfSolid();
        }
        // Cap is the part's maximum plus 1.7 in fast approach or plus 0.72 otherwise, then scaled
        // for pursuit.
        double maxSpeed = phase == Mark7SuitState.HIGH_SPEED_APPROACH ? maxSpeed(part) + 1.7 : maxSpeed(part) + 0.72;
        maxSpeed *= pursuitMultiplier;
        if (current.m_82553_() > maxSpeed) current = current.m_82541_().m_82490_(maxSpeed);
        current = recoverStalledFlight(current, route);
        current = safeFlightMotion(current);
        m_20256_(current);
        m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(current.f_82481_, current.f_82479_) * 57.2957763671875) - 90.0F, 12.0F));
        m_146926_(Mth.m_14179_(0.2F, m_146909_(), (float) Mth.m_14008_(-current.f_82480_ * 32.0, -55.0, 55.0)));
        f_19812_ = true;
        f_19864_ = true;

        if (m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 trail = current.m_82556_() > 0.001 ? m_20182_().m_82546_(current.m_82541_().m_82490_(0.28)) : m_20182_();
            serverLevel.m_8767_(ParticleTypes.f_123810_, trail.f_82479_, trail.f_82480_ + partSparkHeight(part), trail.f_82481_,
                    1, 0.045, 0.045, 0.045, 0.0);
            if (f_19797_ % 3 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + partSparkHeight(part), m_20189_(),
                        1, 0.10, 0.10, 0.10, 0.015);
            }
            // Sound timing is staggered by part ordinal so pieces do not all play on the same
            // tick.
            if (f_19797_ % 18 == part.ordinal() % 6) {
                serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11677_,
                        SoundSource.HOSTILE, 0.16F, 1.35F + part.ordinal() * 0.04F);
            }
        }
    }

    /**
     * Breaks the block only when it is one of five listed block types and reports whether it did;
     * any other block remains an obstacle.
     */
    private boolean breakGlass(BlockPos position) {
        BlockState state = m_9236_().m_8055_(position);
        if (!state.m_60713_(Blocks.f_50058_) && !state.m_60713_(Blocks.f_50185_) && !state.m_60713_(Blocks.f_152498_)
                && !state.m_60713_(Blocks.f_50147_) && !state.m_60713_(Blocks.f_50303_)) return false;
        m_9236_().m_46953_(position, true, this);
        m_9236_().m_5594_(null, position, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 1.2F);
        return true;
    }

    /**
     * Returns a movement vector toward end, not normalised. The goal is clamped to 12 blocks. A
     * clear straight segment returns desiredMotion and drops the cache; otherwise it tries the
     * next clear cached path point, then a still-valid cached waypoint, then a fresh grid search
     * cached for 40 ticks, then a scored or fixed bypass point, nudged toward a second bypass or
     * the goal when the bypass cannot see it.
     */
    private Vec3 obstacleAwareRoute(Vec3 start, Vec3 end, Vec3 desiredMotion, LivingEntity target, Mark85Part part,
                                    double distance, boolean maintainHeight) {
        if (start.m_82557_(end) > 12.0 * 12.0) {
            end = start.m_82549_(end.m_82546_(start).m_82541_().m_82490_(12.0));
            distance = 12.0;
        }

        // The straight test starts from the entity's own position rather than from start.
        if (end.m_82557_(start) < 0.04 || clearFlightSegment(this.m_20182_(), end)) {
            this.clearRouteCache();
            return desiredMotion;
        }

        // The cache stays valid while the goal has moved less than 4 blocks (16 squared) and reuse
        // ticks remain.
        if (!this.routePoints.isEmpty() && this.cachedRouteDestination != null
            && this.cachedRouteDestination.m_82557_(end) < 16.0 && this.routeCacheTicks > 0) {
            while (!this.routePoints.isEmpty() && this.routePoints.peekFirst().m_82557_(this.m_20182_()) < 0.36) {
                this.routePoints.removeFirst();
            }
            if (!this.routePoints.isEmpty() && clearFlightSegment(this.m_20182_(), this.routePoints.peekFirst())) {
                this.cachedRouteWaypoint = this.routePoints.peekFirst();
                this.routeCacheTicks--;
                return this.cachedRouteWaypoint.m_82546_(this.m_20182_());
            }
        }
        // A single cached waypoint is reused while it is more than 0.6 blocks away, has room for
        // the body and is in clear view.
        if (this.routeCacheTicks > 0 && this.cachedRouteWaypoint != null && this.cachedRouteDestination != null
            && this.cachedRouteDestination.m_82557_(end) < 16.0 && this.cachedRouteWaypoint.m_82557_(this.m_20182_()) > 0.36
            && flightSpaceClear(this.cachedRouteWaypoint, maintainHeight ? 0.75 : 0.45)
            && clearFlightSegment(this.m_20182_(), this.cachedRouteWaypoint)) {
            this.routeCacheTicks--;
            return this.cachedRouteWaypoint.m_82546_(this.m_20182_());
        }

        this.clearRouteCache();
        Vec3 maze = this.findMazeWaypoint(start, end, target, part, distance, maintainHeight);
        if (maze != null) {
            Vec3 route = maze.m_82546_(this.m_20182_());
            if (route.m_82556_() > 0.001) {
                this.cachedRouteWaypoint = maze;
                this.cachedRouteDestination = end;
                this.routeCacheTicks = 40;
                return route;
            }
        }

        // When no scored bypass has room, a fixed point is used instead.
        Vec3 bypass = this.findBypassPoint(start, end, target, part, distance, maintainHeight);
        if (bypass == null) {
            Vec3 direct = end.m_82546_(start);
            Vec3 forward = direct.m_82556_() > 0.001 ? direct.m_82541_()
                : horizontalLookFromYaw(target.m_146908_());
            Vec3 side = horizontalSide(forward, target);
            // Fixed bypass: forward 0.08 per block within 1.4..5, sideways by the part's curve
            // sign times 2.8 (5 when keeping height), and up 4.5 (7.5).
            double forwardOffset = Math.min(5.0, Math.max(1.4, distance * 0.08));
            double sideOffset = curveSign(part) * (maintainHeight ? 5.0 : 2.8);
            double rise = maintainHeight ? 7.5 : 4.5;
            bypass = start.m_82549_(forward.m_82490_(forwardOffset))
                .m_82549_(side.m_82490_(sideOffset))
                .m_82520_(0.0, rise, 0.0);
        }
        Vec3 result = bypass.m_82546_(this.m_20182_());
        // When the bypass cannot see the goal, the result is bent toward a second bypass if the
        // first leg is clear, else toward the goal.
        if (!rayClearOrBreakGlass(bypass, end, false)) {
            Vec3 secondBypass = this.findBypassPoint(bypass, end, target, part,
                Math.max(4.0, bypass.m_82554_(end)), maintainHeight);
            if (secondBypass != null && rayClearOrBreakGlass(start, bypass, false)) {
                Vec3 delta = secondBypass.m_82546_(bypass);
                if (delta.m_82556_() > 0.001) {
                    result = result.m_82549_(delta.m_82541_().m_82490_(maintainHeight ? 1.65 : 1.05));
                }
            } else {
                Vec3 exit = end.m_82546_(bypass);
                if (exit.m_82556_() > 0.001) {
                    result = result.m_82549_(exit.m_82541_().m_82490_(maintainHeight ? 1.15 : 0.75));
                }
            }
        }
        return result;
    }

    /**
     * Tests 9 side offsets for each of 8 lifts around a point just past the first block hit (or
     * the midpoint when nothing is hit). Only spots with room for the body count. Score adds
     * distance from start (x0.52) and from end (x0.30), lift and side cost, 22 for a blocked entry
     * and 18 for a blocked exit, subtracts an open-air bonus and a bonus when both legs are clear.
     * The lowest score wins; null when no spot has room.
     */
    private Vec3 findBypassPoint(Vec3 start, Vec3 end, LivingEntity target, Mark85Part part, double distance,
                                 boolean maintainHeight) {
        Vec3 toTarget = end.m_82546_(start);
        Vec3 forward = toTarget.m_82556_() > 0.001 ? toTarget.m_82541_()
            : horizontalLookFromYaw(target.m_146908_());
        Vec3 side = horizontalSide(forward, target);
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 hitPos = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : start.m_82549_(end).m_82490_(0.5);
        // Search radius: 0.16 per block within 2.2..7.6 for pieces, 0.11 per block within 5..14
        // when keeping height; e.g. 30 blocks gives 4.8 or 5.0.
        double radius = maintainHeight ? Mth.m_14008_(distance * 0.11, 5.0, 14.0)
            : Mth.m_14008_(distance * 0.16, 2.2, 7.6);
        // A zero curve sign, as for the chest, prefers the positive side.
        double preferred = curveSign(part) == 0.0 ? 1.0 : curveSign(part);
        double[] sides = {0.0, preferred * radius * 0.58, -preferred * radius * 0.58,
            preferred * radius, -preferred * radius, preferred * radius * 1.75,
            -preferred * radius * 1.75, preferred * radius * 2.45, -preferred * radius * 2.45};
        double[] lifts = maintainHeight
            ? new double[] {4.0, 7.0, 10.5, 14.5, 18.0, 2.0, -1.2, -2.8}
            : new double[] {2.0, 4.0, 6.8, 9.8, 13.0, 0.6, -1.2, -2.6};
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        for (double lift : lifts) {
            for (double sideOffset : sides) {
                Vec3 candidate = hitPos.m_82549_(forward.m_82490_(maintainHeight ? 3.2 : 1.8))
                    .m_82549_(side.m_82490_(sideOffset))
                    .m_82520_(0.0, lift, 0.0);
                if (!flightSpaceClear(candidate, maintainHeight ? 0.75 : 0.45)) {
                    continue;
                }
                boolean clearEntry = rayClearOrBreakGlass(start, candidate, false);
                boolean clearExit = rayClearOrBreakGlass(candidate, end, false);
                double score = 0.0;
                score += candidate.m_82554_(start) * 0.52;
                score += candidate.m_82554_(end) * 0.30;
                score += Math.abs(lift) * 0.25;
                score += Math.abs(sideOffset) * 0.10;
                if (!clearEntry) {
                    score += 22.0;
                }
                if (!clearExit) {
                    score += 18.0;
                }
                score -= clearanceBonus(candidate) * 1.6;
                if (clearExit && clearEntry) {
                    score -= maintainHeight ? 14.0 : 9.0;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Casts five short rays ahead, to both sides, up and down, 2.25 blocks long (3.6 when keeping
     * height). Each block hit adds a push along its face normal that grows as the hit gets closer;
     * glass is broken instead. The summed push is returned with length at most 1.45 (2.2).
     */
    private Vec3 localAvoidance(Vec3 start, Vec3 desired, boolean maintainHeight) {
        if (desired.m_82556_() < 0.001) {
            return Vec3.f_82478_;
        }

        Vec3 forward = desired.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        if (side.m_82556_() < 0.001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        double sense = maintainHeight ? 3.6 : 2.25;
        Vec3 push = Vec3.f_82478_;
        Vec3[] dirs = new Vec3[] {
            forward,
            forward.m_82549_(side.m_82490_(0.45)).m_82541_(),
            forward.m_82549_(side.m_82490_(-0.45)).m_82541_(),
            forward.m_82549_(up.m_82490_(0.38)).m_82541_(),
            forward.m_82549_(up.m_82490_(-0.32)).m_82541_()
        };
        for (Vec3 dir : dirs) {
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(dir.m_82490_(sense)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                continue;
            }
            if (breakGlass(hit.m_82425_())) {
                continue;
            }
            // E.g. a hit 0.9 blocks along a 2.25-block ray gives closeness 0.6 and a push of 0.55
            // + 0.6 x 1.55 = 1.48.
            double closeness = 1.0 - Mth.m_14008_(start.m_82554_(hit.m_82450_()) / sense, 0.0, 1.0);
            Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
            push = push.m_82549_(normal.m_82490_(0.55 + closeness * (maintainHeight ? 2.2 : 1.55)));
        }
        if (push.m_82556_() < 0.001) {
            return Vec3.f_82478_;
        }
        double speed = Math.min(maintainHeight ? 2.2 : 1.45, push.m_82553_());
        return push.m_82541_().m_82490_(speed);
    }

    private Vec3 findMazeWaypoint(Vec3 start, Vec3 end, LivingEntity target, Mark85Part part, double distance,
                                  boolean maintainHeight) {
        /**
         * Search node for suit flight pathing. priority is the ordering key alongside the accumulated
         * cost.
         */
        // Search node: priority is cost plus the straight-line estimate to the goal cell
        record FlightNode(BlockPos cell, double cost, double priority) {
        }

        // A* search over block cells from the free cell nearest start to the one nearest end. Each
        // step costs 1, and the estimate is straight-line distance to the end cell.
        BlockPos startCell = nearestFlightCell(start, maintainHeight);
        BlockPos endCell = nearestFlightCell(end, maintainHeight);
        // No free cell at either end, or both the same cell, means there is nothing to search.
        if (startCell == null || endCell == null || startCell.equals(endCell)) {
            return null;
        }

        // The search box is padded around both cells and clipped to the level's height range.
        int padding = maintainHeight ? 18 : 13;
        int verticalPadding = maintainHeight ? 12 : 9;
        int minX = Math.min(startCell.m_123341_(), endCell.m_123341_()) - padding;
        int maxX = Math.max(startCell.m_123341_(), endCell.m_123341_()) + padding;
        int minZ = Math.min(startCell.m_123343_(), endCell.m_123343_()) - padding;
        int maxZ = Math.max(startCell.m_123343_(), endCell.m_123343_()) + padding;
        int minY = Math.max(this.m_9236_().m_141937_() + 1,
            Math.min(startCell.m_123342_(), endCell.m_123342_()) - verticalPadding);
        int maxY = Math.min(this.m_9236_().m_151558_() - 2,
            Math.max(startCell.m_123342_(), endCell.m_123342_()) + verticalPadding);
        // Cells recorded in cameFrom are capped at 1536 (2048 when keeping height), bounding the
        // work per tick.
        int maxVisited = maintainHeight ? 2048 : 1536;

        PriorityQueue<FlightNode> open = new PriorityQueue<>(Comparator.comparingDouble(FlightNode::priority));
        Map<BlockPos, Double> costs = new HashMap<>();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        open.add(new FlightNode(startCell, 0.0, Math.sqrt(startCell.m_123331_(endCell))));
        costs.put(startCell, 0.0);
        cameFrom.put(startCell, startCell);

        // Moves toward the end come first in the list; an axis already aligned gives zero vectors,
        // which are skipped below, and repeated moves fail the cost check.
        int sx = Integer.compare(endCell.m_123341_(), startCell.m_123341_());
        int sy = Integer.compare(endCell.m_123342_(), startCell.m_123342_());
        int sz = Integer.compare(endCell.m_123343_(), startCell.m_123343_());
        int[][] dirs = new int[][] {{sx, 0, 0}, {0, 0, sz}, {0, sy, 0},
            {0, 1, 0}, {0, -1, 0}, {-sx, 0, 0}, {0, 0, -sz},
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

        BlockPos bestReachable = null;
        BlockPos bestFallback = startCell;
        double bestFallbackScore = Double.MAX_VALUE;
        Vec3 preferredSide = horizontalSide(end.m_82546_(start), target)
            .m_82490_(curveSign(part));

        while (!open.isEmpty() && cameFrom.size() < maxVisited) {
            FlightNode current = open.remove();
            BlockPos pos = current.cell();
            double stored = costs.getOrDefault(pos, Double.MAX_VALUE);
            // Skips queue entries that a cheaper route to the same cell has already superseded.
            if (current.cost() > stored) {
                continue;
            }

            Vec3 center = flightCellCenter(pos, maintainHeight);
            boolean canReachEnd = clearFlightSegment(center, end);
            // Fallback score: distance to goal, plus 0.28 per block of height difference, minus
            // open-air and preferred-side bonuses, minus 12 when the goal is in clear view.
            double fallbackScore = center.m_82554_(end)
                + Math.abs(pos.m_123342_() - endCell.m_123342_()) * 0.28
                - clearanceBonus(center) * 0.55
                - Math.max(0.0, center.m_82546_(start).m_82526_(preferredSide)) * 0.025
                + (canReachEnd ? -12.0 : 0.0);
            if (fallbackScore < bestFallbackScore) {
                bestFallbackScore = fallbackScore;
                bestFallback = pos;
            }

            // Stops at the first cell that can see the goal directly, even before the end cell is
            // reached.
            if (pos.equals(endCell) || canReachEnd) {
                bestReachable = pos;
                break;
            }

            for (int[] dir : dirs) {
                if (dir[0] == 0 && dir[1] == 0 && dir[2] == 0) {
                    continue;
                }
                BlockPos next = pos.m_7918_(dir[0], dir[1], dir[2]);
                double tentative = current.cost() + 1.0;
                // A move is kept only when it is cheaper than any known route to that cell, inside
                // the box, roomy and in clear view from the current cell.
                if (tentative >= costs.getOrDefault(next, Double.MAX_VALUE)) {
                    continue;
                }
                if (next.m_123341_() < minX || next.m_123341_() > maxX
                    || next.m_123342_() < minY || next.m_123342_() > maxY
                    || next.m_123343_() < minZ || next.m_123343_() > maxZ) {
                    continue;
                }
                if (!flightCellClear(next, maintainHeight)) {
                    continue;
                }
                Vec3 nextCenter = flightCellCenter(next, maintainHeight);
                if (!clearFlightSegment(center, nextCenter)) {
                    continue;
                }
                cameFrom.put(next, pos);
                costs.put(next, tentative);
                open.add(new FlightNode(next, tentative, tentative + Math.sqrt(next.m_123331_(endCell))));
            }
        }

        // Without a cell that sees the goal, the best-scored cell seen so far is used; the start
        // cell itself yields null.
        BlockPos chosen = bestReachable != null ? bestReachable : bestFallback;
        if (chosen == null || chosen.equals(startCell) || !cameFrom.containsKey(chosen)) {
            return null;
        }

        return firstVisiblePathPoint(start, startCell, chosen, cameFrom, maintainHeight, distance);
    }

    /**
     * Follows cameFrom back from endCell to the start, giving up beyond 512 cells, stores every
     * cell centre in routePoints, and returns the farthest of the first maxLook points still in
     * clear view of the entity.
     */
    private Vec3 firstVisiblePathPoint(Vec3 start, BlockPos startCell, BlockPos endCell,
                                       Map<BlockPos, BlockPos> cameFrom, boolean maintainHeight,
                                       double distance) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos cursor = endCell;
        while (cursor != null && !cursor.equals(startCell)) {
            path.add(0, cursor);
            cursor = cameFrom.get(cursor);
            if (path.size() > 512) {
                return null;
            }
        }
        if (path.isEmpty()) {
            return null;
        }
        this.routePoints.clear();
        for (BlockPos pos : path) {
            this.routePoints.add(flightCellCenter(pos, maintainHeight));
        }
        Vec3 candidate = null;
        // maxLook is 0.12 per block within 4..10 (14 when keeping height); e.g. 50 blocks gives 6.
        int maxLook = Mth.m_14045_((int) Math.round(distance * 0.12), 4, maintainHeight ? 14 : 10);
        for (int i = 0; i < path.size() && i < maxLook; i++) {
            Vec3 pointCenter = flightCellCenter(path.get(i), maintainHeight);
            if (!clearFlightSegment(this.m_20182_(), pointCenter)) {
                break;
            }
            candidate = pointCenter;
        }
        if (candidate != null) {
            // Drops route points before the chosen one so later cache reuse starts from it.
            while (!this.routePoints.isEmpty() && !this.routePoints.peekFirst().equals(candidate)) {
                this.routePoints.removeFirst();
            }
        }
        if (candidate == null) {
            candidate = flightCellCenter(path.get(0), maintainHeight);
        }
        // A point closer than about 0.65 blocks (0.42 squared) is replaced by the next cell so the
        // suit keeps moving.
        if (candidate.m_82557_(this.m_20182_()) < 0.42 && path.size() > 1) {
            candidate = flightCellCenter(path.get(1), maintainHeight);
        }
        return candidate;
    }

    /**
     * Returns the cell containing the point when it has room. Otherwise it searches cube shells of
     * growing radius up to 4 (5 when keeping height) and returns the best free cell of the first
     * shell that has one, scored by squared distance plus 0.18 per vertical step; null when none
     * is free.
     */
    private BlockPos nearestFlightCell(Vec3 point, boolean maintainHeight) {
        BlockPos base = BlockPos.m_274446_(point);
        if (flightCellClear(base, maintainHeight)) {
            return base;
        }
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int radius = maintainHeight ? 5 : 4;
        // Search growing cube shells around the point, stopping at the first shell with a free cell
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != r) {
                            continue;
                        }
                        BlockPos candidate = base.m_7918_(x, y, z);
                        if (!flightCellClear(candidate, maintainHeight)) {
                            continue;
                        }
                        double score = flightCellCenter(candidate, maintainHeight).m_82557_(point) + Math.abs(y) * 0.18;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    private Vec3 flightCellCenter(BlockPos pos, boolean maintainHeight) {
        // Height-keeping flight uses a centre 0.72 above the cell floor instead of 0.5.
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + (maintainHeight ? 0.72 : 0.5), pos.m_123343_() + 0.5);
    }

    private boolean flightCellClear(BlockPos pos, boolean maintainHeight) {
        // Cells at the level's vertical limits are never free; the cell must also be loaded and
        // fit the body at its centre.
        if (pos.m_123342_() <= this.m_9236_().m_141937_() || pos.m_123342_() >= this.m_9236_().m_151558_() - 1) {
            return false;
        }
        return this.m_9236_().m_46805_(pos)
            && flightSpaceClear(flightCellCenter(pos, maintainHeight), maintainHeight ? 0.75 : 0.45);
    }

    private boolean rayClearOrBreakGlass(Vec3 from, Vec3 to, boolean breakGlass) {
        // True when no block is hit, or when breaking is allowed and the block hit was one that
        // breakGlass removed.
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return true;
        }
        return breakGlass && breakGlass(hit.m_82425_());
    }

    private boolean flightSpaceClear(Vec3 point, double radius) {
        // Checks the entity's own bounding box, slightly inflated, moved to the point
        return this.m_9236_().m_46805_(BlockPos.m_274446_(point))
            && this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(point.m_82546_(this.m_20182_())).m_82400_(0.025));
    }

    private boolean clearFlightSegment(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        // Samples roughly every 0.35 blocks, at most 128 steps; e.g. a 3.5-block segment takes 10.
        // Every sample must be loaded, the ray must hit nothing, and the body must fit at each
        // sample after the start.
        int samples = Math.min(128, Math.max(1, (int) Math.ceil(delta.m_82553_() / 0.35)));
        for (int i = 0; i <= samples; i++) {
            if (!this.m_9236_().m_46805_(BlockPos.m_274446_(from.m_82549_(delta.m_82490_((double) i / samples))))) {
                return false;
            }
        }
        if (this.m_9236_().m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        for (int i = 1; i <= samples; i++) {
            if (!flightSpaceClear(from.m_82549_(delta.m_82490_((double) i / samples)), 0.45)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the motion unchanged when its whole length is clear. Otherwise six halvings find the
     * longest clear fraction and 90 percent of it is used: clear up to 0.7 gives 0.6875 and a
     * factor of 0.619, and a fully blocked motion becomes zero.
     */
    private Vec3 safeFlightMotion(Vec3 motion) {
        if (clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(motion))) {
            return motion;
        }
        // Binary search for the largest clear fraction of the motion
        double safe = 0.0;
        double blocked = 1.0;
        for (int i = 0; i < 6; i++) {
            double scale = (safe + blocked) * 0.5;
            if (clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(motion.m_82490_(scale)))) {
                safe = scale;
            } else {
                blocked = scale;
            }
        }
        return motion.m_82490_(safe * 0.9);
    }

    private Vec3 recoverStalledFlight(Vec3 motion, Vec3 route) {
        // Counts ticks where the entity moved less than about 0.055 blocks while the route still
        // asks for more than 0.7. Eight such ticks or a collision clear the cache and pick the
        // first clear escape among side, other side, up, down and back; for the next ten ticks the
        // motion is damped to 0.65 and nudged 0.12 along it.
        if (this.previousFlightPosition != null && this.previousFlightPosition.m_82557_(this.m_20182_()) < 0.003
            && route.m_82556_() > 0.5) {
            this.stalledFlightTicks++;
        } else {
            this.stalledFlightTicks = 0;
        }
        this.previousFlightPosition = this.m_20182_();
        if (this.stalledFlightTicks >= 8 || this.f_19862_ || this.f_19863_) {
            this.clearRouteCache();
            this.stalledFlightTicks = 0;
            Vec3 forward = route.m_82541_();
            Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
            Vec3[] candidates = new Vec3[] {
                side,
                side.m_82490_(-1.0),
                new Vec3(0.0, 1.0, 0.0),
                new Vec3(0.0, -1.0, 0.0),
                forward.m_82490_(-1.0)
            };
            // Stays zero when no escape direction is clear, so recovery then only damps the
            // motion.
            this.recoveryDirection = Vec3.f_82478_;
            for (Vec3 direction : candidates) {
                if (direction.m_82556_() > 0.1
                    && clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(direction.m_82490_(0.8)))) {
                    this.recoveryDirection = direction;
                    break;
                }
            }
            this.recoveryTicks = 10;
        }
        if (this.recoveryTicks > 0) {
            this.recoveryTicks--;
            return motion.m_82490_(0.65).m_82549_(this.recoveryDirection.m_82490_(0.12));
        }
        return motion;
    }

    /**
     * Adds 0.5 for each of six blocks from 2 below to 3 above that fails the block-state check, so
     * a fully open column scores 3.
     */
    private double clearanceBonus(Vec3 point) {
        BlockPos center = BlockPos.m_274446_(point);
        double clear = 0.0;
        for (int y = -2; y <= 3; y++) {
            if (!this.m_9236_().m_8055_(center.m_6630_(y)).m_280555_()) {
                clear += 0.5;
            }
        }
        return clear;
    }

    /**
     * Horizontal perpendicular of forward; a vertical forward falls back to the target's facing.
     */
    private static Vec3 horizontalSide(Vec3 forward, LivingEntity target) {
        Vec3 flat = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        if (flat.m_82556_() < 0.001) {
            flat = horizontalLookFromYaw(target.m_146908_());
        } else {
            flat = flat.m_82541_();
        }
        return new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
    }

    /**
     * Walk-in entry for a standing complete suit: updates the door for the owner, waits out the
     * entry cooldown, then attaches to the nearest eligible player within about 1.32 blocks (1.75
     * squared) whose box touches the suit's and who stands behind it.
     */
    private void tryNearbyEntry() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (getPartMask() != allPartsMask() || !isStandaloneSuit()) {
            entryTicks = 0;
            f_19804_.m_135381_(ENTRY_OPEN, false);
            return;
        }
        updateEntryDoor(serverLevel);
        if (entryCooldownTicks > 0) {
            entryCooldownTicks--;
            entryTicks = 0;
            return;
        }
        ServerPlayer nearest = serverLevel.m_6907_().stream()
                .filter(this::canAttachTo)
                .filter(player -> player.m_20280_(this) < 1.75D)
                .filter(player -> player.m_20191_().m_82400_(0.045).m_82381_(m_20191_().m_82400_(0.045)))
                .filter(this::isRearEntryContact)
                .min(Comparator.comparingDouble(player -> player.m_20280_(this)))
                .orElse(null);
        if (nearest == null) {
            entryTicks = 0;
            return;
        }
        entryTicks++;
        // The threshold of one tick attaches on the first qualifying tick.
        if (entryTicks >= 1) {
            attachTo(nearest, getPartMask());
        }
    }

    /**
     * The door is open while the owner is within 4 blocks (16 squared) and could attach; sounds
     * and particles play only when it changes.
     */
    private void updateEntryDoor(ServerLevel serverLevel) {
        boolean open = ownerUuid != null && serverLevel.m_6907_().stream()
                .anyMatch(player -> ownerUuid.equals(player.m_20148_()) && player.m_20280_(this) <= 16.0D && canAttachTo(player));
        boolean wasOpen = entryOpen();
        f_19804_.m_135381_(ENTRY_OPEN, open);
        if (open && !wasOpen) {
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12056_, SoundSource.HOSTILE, 0.5F, 1.52F);
            serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.04D, m_20189_(), 10, 0.22D, 0.44D, 0.22D, 0.035D);
        } else if (!open && wasOpen) {
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12055_, SoundSource.HOSTILE, 0.42F, 1.35F);
        }
    }

    // True when the player stands behind the suit (or exactly on it).
    private boolean isRearEntryContact(ServerPlayer player) {
        // Behind means the flat direction to the player has a dot product under -0.28 with the
        // suit's facing, about 106 degrees or more away from it.
        Vec3 suitForward = horizontalLookFromYaw(m_146908_());
        Vec3 fromSuit = player.m_20182_().m_82546_(m_20182_());
        Vec3 horizontal = new Vec3(fromSuit.f_82479_, 0.0D, fromSuit.f_82481_);
        if (horizontal.m_82556_() < 0.001D) {
            return true;
        }
        return horizontal.m_82541_().m_82526_(suitForward) < -0.28D;
    }

    /**
     * A version-43 compound flies whole. During a launch delay, capped at 6 ticks, it rises 0.12
     * per tick. Then it routes toward the target plus a lead, at a braking speed sqrt(2.4 x (d -
     * 0.2)) capped by 0.65 x d and by 8, or 12 when pursuing; e.g. 10 blocks gives 4.85. Within
     * 0.6 blocks it attaches the requested parts.
     */
    private void tickWholeSuitFlight(LivingEntity target) {
        if (launchDelay > 0) {
            launchDelay = Math.min(launchDelay, 6) - 1;
            m_20242_(true);
            m_20256_(safeFlightMotion(new Vec3(0.0D, 0.12D, 0.0D)));
            return;
        }
        m_20242_(true);
        Vec3 aim = target.m_20182_();
        double distance = aim.m_82554_(m_20182_());
        // Lead is the target's velocity times distance/4, at most 3 ticks.
        Vec3 lead = target.m_20184_().m_82490_(Math.min(3.0D, distance / 4.0D));
        Vec3 desiredPoint = aim.m_82549_(lead);
        Vec3 route = obstacleAwareRoute(m_20182_(), desiredPoint, desiredPoint.m_82546_(m_20182_()), target, Mark85Part.CHEST, distance, true);
        double speed = Math.min(target.f_19789_ > 2.5F || emergencyApproachTicks > 0 ? 12.0D : 8.0D,
                Math.min(Math.sqrt(Math.max(0.0D, distance - 0.2D) * 2.4D), distance * 0.65D));
        speed = Math.min(speed, Math.max(0.12D, route.m_82553_() * 0.75D));
        Vec3 desired = route.m_82556_() > 0.0001D ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        // Within 6 blocks an increasing part of the target's velocity is added so the suit matches
        // its motion.
        if (distance < 6.0D) {
            desired = desired.m_82549_(target.m_20184_().m_82490_(1.0D - distance / 6.0D));
        }
        // Blends toward the desired velocity, faster within 3 blocks (0.75 instead of 0.38).
        Vec3 motion = m_20184_().m_165921_(desired, distance < 3.0D ? 0.75D : 0.38D);
        m_20256_(safeFlightMotion(recoverStalledFlight(motion, route)));
        Vec3 flight = m_20184_();
        // Within 2 blocks it takes the target's yaw; otherwise it faces its flight direction.
        float yaw = distance < 2.0D ? target.m_146908_()
                : (float) (Mth.m_14136_(flight.f_82481_, flight.f_82479_) * 57.2957763671875D) - 90.0F;
        m_146922_(rotateTowardYaw(m_146908_(), yaw, 18.0F));
        m_146926_(Mth.m_14179_(0.25F, m_146909_(), 0.0F));
        f_19804_.m_135381_(ASSEMBLY_PERCENT, distance < 3.0D ? 88 : 36);
        if (distance < ASSEMBLY_DISTANCE && canAttachTo(target)) {
            setSuitState(Mark7SuitState.ATTACHING);
            attachTo(target, requestedMask);
        }
        f_19864_ = true;
    }

    /**
     * Refuses other suits, dead targets or ones in another level, blocking armour, an item
     * reserved for a different incoming assembly, or one with parts deployed from another
     * assembly, a version that cannot bind, or a different owner. The owner also needs the
     * persistent chip flag; anyone else needs a remote suit item with a valid binding.
     */
    private boolean canAttachTo(LivingEntity target) {
        if (target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity || target == null || !target.m_6084_() || target.m_9236_() != m_9236_()) {
            return false;
        }
        if (Mark85ServerEvents.hasBlockingArmor(target)) {
            return false;
        }
        ItemStack stack = Mark85Data.equipped(target);
        // An incoming reservation only blocks while its time still lies ahead of the level's game
        // time.
        if (targetUuid != null && !stack.m_41619_()
                && Mark85Data.data(stack).m_128454_("MechanicalInboundUntil") > m_9236_().m_46467_()
                && Mark85Data.data(stack).m_128403_("MechanicalInboundAssembly")
                && !assemblyId().equals(Mark85Data.data(stack).m_128342_("MechanicalInboundAssembly"))) {
            return false;
        }
        if (!stack.m_41619_() && Mark85Data.anyPartDeployed(stack)
                && Mark85Data.data(stack).m_128403_("AssemblyId")
                && !Mark85Data.data(stack).m_128342_("AssemblyId").equals(assemblyId())) {
            return false;
        }
        if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_() || stack.m_41619_()
                || !Mark85Data.canBindMechanicalVersion(stack, suitVersion())
                || !Mark85Data.strictlyOwnedBy(stack, ownerUuid)) {
            return false;
        }
        if (target instanceof ServerPlayer player && ownerUuid != null && ownerUuid.equals(player.m_20148_())) {
            return player.getPersistentData().m_128471_("ironmanmark85Mark7Chip");
        }
        return Mark85Data.remoteSuit(stack) && RemoteSuitBinding.valid(target, stack);
    }

    /**
     * Moves parts from this entity onto the wearer's item. Non-remote items must be in the chest
     * slot. Bits already deployed are dropped from the applied mask; circuits, emergency power,
     * weathering and energy shares for the applied parts go to the item, durabilities are written
     * and attach animations start. The bits are then cleared here, and an empty entity removes
     * itself.
     */
    private void attachTo(LivingEntity target, int mask) {
        ItemStack stack = Mark85Data.equipped(target);
        if (!canAttachTo(target) || stack.m_41619_()) {
            clearCall();
            return;
        }
        if (!Mark85Data.remoteSuit(stack) && target.m_6844_(EquipmentSlot.CHEST) != stack) {
            return;
        }
        if (!Mark85Data.bindMechanicalVersion(stack, suitVersion())) {
            return;
        }
        if (ownerUuid != null) {
            Mark85Data.setOwner(stack, ownerUuid);
        }

        // Parts already deployed on the item are left alone.
        int applied = mask & getPartMask();
        for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part)) {
                applied &= ~maskFor(part);
            }
        }
        if (applied == 0) {
            clearCall();
            m_20256_(Vec3.f_82478_);
            return;
        }
        boolean fullAssembly = applied == allPartsMask();
        // The first attach onto an undeployed item resets its reserve data and carries over the OS
        // state.
        if (!Mark85Data.anyPartDeployed(stack)) {
            Mark85Data.data(stack).m_128473_("IndependentPower");
            Mark85Data.data(stack).m_128473_("AssemblyPowerRemainder");
            if (storedCircuits.m_128425_("SuitOS", 10)) {
                Mark85Data.data(stack).m_128365_("SuitOS", storedCircuits.m_128469_("SuitOS").m_6426_());
            }
        }

        Mark85Data.data(stack).m_128362_("AssemblyId", assemblyId());
        CompoundTag suitData = Mark85Data.data(stack);
        // Clears HealthyDeployedPlates bits for the parts being attached.
        suitData.m_128405_("HealthyDeployedPlates", suitData.m_128451_("HealthyDeployedPlates") & ~applied);

        CompoundTag circuits = suitData.m_128469_("Circuits");
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            if ((applied & maskFor(circuit.part)) != 0 && storedCircuits.m_128425_(circuit.name(), 10)) {
                circuits.m_128365_(circuit.name(), storedCircuits.m_128469_(circuit.name()).m_6426_());
            }
        }
        // Shared counters keep the larger of the item's and the entity's values.
        circuits.m_128350_("Water", Math.max(circuits.m_128457_("Water"), storedCircuits.m_128457_("Water")));
        circuits.m_128405_("AidTicks", Math.max(circuits.m_128451_("AidTicks"), storedCircuits.m_128451_("AidTicks")));
        circuits.m_128405_("AidCooldown", Math.max(circuits.m_128451_("AidCooldown"), storedCircuits.m_128451_("AidCooldown")));
        CompoundTag emergency = circuits.m_128469_("EmergencyPower");
        for (Mark85Part part : Mark85Part.values()) {
            if ((applied & physicalMask(part)) != 0) {
                emergency.m_128347_(part.key(), storedCircuits.m_128469_("EmergencyPower").m_128459_(part.key()));
            }
        }
        circuits.m_128365_("EmergencyPower", emergency);
        SuitWeathering.merge(circuits, storedCircuits);
        suitData.m_128365_("Circuits", circuits);

        CompoundTag reserve = suitData.m_128469_("IndependentPower");
        int transferredEnergy = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = physicalMask(part);
            if (bit == 0 || (applied & bit) == 0) {
                continue;
            }
            // Shares are computed against the mask before the bits are cleared, so the transferred
            // total matches what is removed from autonomousEnergy below.
            int share = AssemblyPower.share(autonomousEnergy, getPartMask(), bit);
            reserve.m_128405_(part.key(), share);
            transferredEnergy += share;
        }
        suitData.m_128365_("IndependentPower", reserve);
        suitData.m_128379_("AssemblyPowerLinked", true);

        for (Mark85Part part : Mark85Part.values()) {
            if ((applied & maskFor(part)) != 0) {
                int durability = storedDurabilityFor(part, stack);
                Mark85Data.setPart(stack, part, durability);
                Mark85Data.setPartDeployed(stack, part, true);
                Mark85Data.startMark7AttachAnimation(stack, part);
            }
        }
        if ((applied & maskFor(Mark85Part.HELMET)) != 0) {
            Mark85Data.setHelmetOpen(stack, false);
            Mark85Data.setHelmetOpening(stack, false);
            Mark85Data.setHelmetAnim(stack, 12);
        }

        Mark85Data.setEnergy(stack, Mark85Data.energy(stack));
        Mark85Data.data(stack).m_128473_("MechanicalInboundAssembly");
        Mark85Data.data(stack).m_128473_("MechanicalInboundUntil");
        // Costs 520 item energy per attached bit, at least 250; e.g. three bits cost 1560.
        Mark85Data.consumeEnergy(stack, Math.max(250, Integer.bitCount(applied) * 520));
        if (Mark85Data.remoteSuit(stack)) {
            ForcedSuitState.set(target, stack);
        }
        // Re-reads the equipped item, since ForcedSuitState.set may change it.
        stack = Mark85Data.equipped(target);
        setSuitState(Mark7SuitState.LOCKED);
        autonomousEnergy -= transferredEnergy;
        setPartMask(getPartMask() & ~applied);
        if (target instanceof ServerPlayer player) {
            Mark85Data.setRemoteControl(stack, false);
            player.f_36096_.m_38946_();
            if (fullAssembly) {
                player.m_5661_(Component.m_237115_("message.ironmanmark85.mark7_assembly_complete"), true);
            }
        }
        target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS,
                fullAssembly ? 1.0F : 0.82F, fullAssembly ? 1.9F : 1.65F);
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 pos = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, fullAssembly ? 24 : 8, 0.36D, 0.72D, 0.36D, 0.06D);
            serverLevel.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, fullAssembly ? 18 : 6, 0.28D, 0.52D, 0.28D, 0.0D);
        }
        if (getPartMask() == 0) {
            m_146870_();
        } else {
            clearCall();
        }
    }

    /**
     * Teleports back when more than 4 blocks away (16 squared), else eases with 0.42 of the
     * velocity plus 0.26 of the gap, capped at 0.62 per tick, and faces along the park offset.
     */
    private void holdParkedPosition() {
        m_20242_(true);
        Vec3 wanted = parkedCenter.m_82549_(parkedOffset);
        Vec3 delta = wanted.m_82546_(m_20182_());
        if (delta.m_82556_() > 16.0D) {
            m_6034_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
            m_20256_(Vec3.f_82478_);
        } else {
            Vec3 motion = m_20184_().m_82490_(0.42D).m_82549_(delta.m_82490_(0.26D));
            if (motion.m_82553_() > 0.62D) {
                motion = motion.m_82541_().m_82490_(0.62D);
            }
            m_20256_(motion);
        }
        m_146922_((float) (Mth.m_14136_(parkedOffset.f_82481_, parkedOffset.f_82479_) * 57.2957763671875D) - 90.0F);
        m_146926_(Mth.m_14179_(0.18F, m_146909_(), 0.0F));
        nudgeOutOfSolid();
        if (m_9236_() instanceof ServerLevel serverLevel && isBroken() && f_19797_ % 10 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + partSparkHeight(primaryPart()), m_20189_(), 1, 0.06D, 0.06D, 0.06D, 0.006D);
        }
    }

    /**
     * Standing on or inside a charging station adds 100 energy per tick up to capacity and cleans
     * weathering by 1/180 per held part per tick. A damaged or broken entity there counts repair
     * ticks; at MAX_REPAIR_TICKS durabilities return to maximum and the broken flag clears, while
     * leaving the station resets the count.
     */
    private void repairOnChargingStation() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ensureDurabilityMap();
        boolean damaged = isBroken();
        if (m_9236_().m_8055_(m_20183_().m_7495_()).m_60713_(ModBlocks.CHARGING_STATION.get())
                || m_9236_().m_8055_(m_20183_()).m_60713_(ModBlocks.CHARGING_STATION.get())) {
            autonomousEnergy = Math.min(AssemblyPower.capacity(getPartMask()), autonomousEnergy + 100);
            for (Mark85Part part : Mark85Part.values()) {
                if ((getPartMask() & maskFor(part)) != 0) {
                    SuitWeathering.clean(storedCircuits, part, 1.0F / 180.0F);
                }
            }
        }
        if (getPartMask() == allPartsMask()) {
            for (Mark85Part part : Mark85Part.values()) {
                damaged |= storedDurabilityForLoose(part) < maxDurabilityFor(part);
            }
        } else {
            damaged |= partDurability() < maxDurabilityFor(primaryPart());
        }
        if (!damaged) {
            repairTicks = 0;
            return;
        }
        BlockPos feet = m_20183_();
        boolean onStation = m_9236_().m_8055_(feet.m_7495_()).m_60713_(ModBlocks.CHARGING_STATION.get())
                || m_9236_().m_8055_(feet).m_60713_(ModBlocks.CHARGING_STATION.get());
        if (!onStation) {
            repairTicks = 0;
            return;
        }
        repairTicks++;
        if (repairTicks % 20 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + partSparkHeight(primaryPart()), m_20189_(), 2, 0.1D, 0.1D, 0.1D, 0.012D);
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12009_, SoundSource.BLOCKS, 0.18F, 1.55F);
        }
        if (repairTicks >= MAX_REPAIR_TICKS) {
            // Full repair discards all circuit data, including weathering, OS state and power
            // mode.
            storedCircuits = new CompoundTag();
            if (getPartMask() == allPartsMask()) {
                for (Mark85Part part : Mark85Part.values()) {
                    storedDurabilities.put(part, maxDurabilityFor(part));
                }
                syncStandaloneHealthFromDurabilities();
            } else {
                setPartDurability(maxDurabilityFor(primaryPart()));
            }
            setBroken(false);
            repairTicks = 0;
            serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + partSparkHeight(primaryPart()), m_20189_(), 8, 0.16D, 0.16D, 0.16D, 0.0D);
        }
    }

    /**
     * When the body overlaps something, tries up to 8 blocks straight up for a loaded spot where
     * it fits and moves there; otherwise reverses horizontal motion at 0.2 and lifts 0.14.
     */
    private void nudgeOutOfSolid() {
        if (m_9236_().m_45756_(this, m_20191_())) {
            return;
        }
        for (int i = 1; i <= 8; i++) {
            BlockPos up = m_20183_().m_6630_(i);
            Vec3 candidate = new Vec3(m_20185_(), up.m_123342_() + 0.08D, m_20189_());
            if (m_9236_().m_46805_(up) && m_9236_().m_45756_(this, m_20191_().m_82383_(candidate.m_82546_(m_20182_())))) {
                m_6034_(m_20185_(), up.m_123342_() + 0.08D, m_20189_());
                m_20256_(m_20184_().m_82542_(0.35D, 0.0D, 0.35D).m_82520_(0.0D, 0.12D, 0.0D));
                playCollisionSound(0.08F, 0.62F);
                return;
            }
        }
        m_20256_(m_20184_().m_82542_(-0.2D, 0.0D, -0.2D).m_82520_(0.0D, 0.14D, 0.0D));
    }

    private void playCollisionSound(float volume, float pitch) {
        if (collisionSoundCooldown > 0) {
            return;
        }
        // One collision sound per 34 ticks at most.
        collisionSoundCooldown = 34;
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, volume, pitch);
    }

    private void playDamageSound(float volume, float pitch) {
        if (collisionSoundCooldown > 0) {
            return;
        }
        // Damage sounds share the collision cooldown: 28 ticks for the complete suit, 58 for
        // pieces.
        collisionSoundCooldown = getPartMask() == allPartsMask() ? 28 : 58;
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Damages each living entity within power + 1.8 of the centre except protectedOwner, by max(4,
     * power x 5 x (1 - d / (power + 2))) with d measured to its mid-height and at least 0.45. E.g.
     * power 6.8 at 4 blocks gives 34 x (1 - 4/8.8) = 18.5. Each is pushed away with 0.55 + 0.055 x
     * power plus 0.22 lift.
     */
    private void damageSelfDestructArea(ServerLevel level, Vec3 center, float power, UUID protectedOwner) {
        AABB area = new AABB(center, center).m_82400_(power + 1.8D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_())) {
            if (protectedOwner != null && protectedOwner.equals(target.m_20148_())) {
                continue;
            }
            double distance = Math.max(0.45D, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82554_(center));
            if (distance > power + 1.8D) {
                continue;
            }
            float damage = (float) Math.max(4.0D, power * 5.0D * (1.0D - distance / (power + 2.0D)));
            target.m_6469_(level.m_269111_().m_269425_(), damage);
            Vec3 push = target.m_20182_().m_82546_(center);
            if (push.m_82556_() > 0.001D) {
                target.m_20256_(target.m_20184_().m_82549_(push.m_82541_().m_82490_(0.55D + power * 0.055D)).m_82520_(0.0D, 0.22D, 0.0D));
                target.f_19864_ = true;
            }
        }
    }

    public void cancelOwnerCall(UUID owner, UUID target) {
        // Only the server cancels, and only when the caller controls the suit and it is flying to
        // that target.
        if (!m_9236_().f_46443_ && canBeControlledBy(owner) && isCalledTo(target)) {
            clearCall();
        }
    }

    /**
     * Drops call and route state; REMOTE_CONTROL and FULLY_EQUIPPED keep their state, anything
     * else becomes DAMAGED when broken or IDLE.
     */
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

    /**
     * Splits for the active call: each spawned piece waits 3 ticks per piece spawned before it,
     * and is called to the same target when the call requested its bit (0 means all), else settles
     * as IDLE or DAMAGED. Without a resolvable target all pieces just drop loose.
     */
    private void splitIntoSingleParts() {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.splitting || this.getPartMask() == 0) return;
        this.splitting = true;
        this.ensureDurabilityMap();
        this.applyHealthRatioToMissingDurabilities();

        LivingEntity flightTarget = null;
        if (this.targetUuid != null) {
            Entity direct = level.m_8791_(this.targetUuid);
            if (direct == null) direct = level.m_7654_().m_6846_().m_11259_(this.targetUuid);
            if (direct instanceof LivingEntity living) flightTarget = living;
        }

        int fullMask = this.getPartMask();
        int launched = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = physicalMask(part) & fullMask;
            if ((fullMask & bit) == 0) continue;
            Mark7SuitEntity loose = ModEntities.MARK_7_SUIT.get().m_20615_(level);
            if (loose == null) continue;
            // Spread the loose parts in a ring around the suit.
            double angle = -Math.PI / 2.0D + launched * (Math.PI * 2.0D / Mark85Part.values().length);
            // Same ring as callSeparatedPartsTo, but indexed by pieces actually spawned.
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
            loose.launchDelay = launched * 3;
            loose.cannonLaunch = false;
            // The share is taken against the shrinking mask, so the remaining energy is handed out
            // piece by piece.
            loose.autonomousEnergy = AssemblyPower.share(this.autonomousEnergy, this.getPartMask(), bit);
            if (level.m_7967_(loose)) {
                this.autonomousEnergy -= loose.autonomousEnergy;
                this.setPartMask(this.getPartMask() & ~bit);
                if (flightTarget != null && (this.requestedMask == 0 || (this.requestedMask & bit) != 0)) {
                    loose.callTo(flightTarget, bit, this.ownerUuid);
                    // callTo recomputes the delay from distance, so the staggered delay and plain
                    // launch are restored afterwards.
                    loose.launchDelay = launched * 3;
                    loose.cannonLaunch = false;
                } else {
                    loose.setSuitState(this.isBroken() ? Mark7SuitState.DAMAGED : Mark7SuitState.IDLE);
                }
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
        // Refused on clients, for non-controllers, broken or partial suits, remote control, an
        // active call or another level; an ongoing rendezvous counts as success without resetting
        // it.
        if (this.m_9236_().f_46443_ || !this.canBeControlledBy(owner.m_20148_())
                || this.isBroken() || this.getPartMask() != allPartsMask()
                || this.suitState() == Mark7SuitState.REMOTE_CONTROL || this.targetUuid != null
                || owner.m_9236_() != this.m_9236_()) return false;
        if (this.suitState() == Mark7SuitState.RENDEZVOUS) return true;
        Vec3 landing = findRendezvousLanding(owner);
        if (landing == null) return false;
        this.rendezvousLanding = landing;
        Vec3 toward = landing.m_82546_(owner.m_20182_());
        // The suit faces along the owner-to-landing direction, which puts its back toward the
        // owner for rear entry.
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
        // Aims 5 blocks ahead of the owner along their horizontal motion (or facing when still)
        // plus up to 4 blocks of predicted travel, 6 ticks of their speed. Airborne owners first
        // get a mid-air point; otherwise the predicted point and 8 points on rings of radius 1 to
        // 3 are scanned from 3 above to 8 below for a loaded floor with a solid top face, room for
        // the body and no fluid. Null when none fits.
        Vec3 horizontalSpeed = new Vec3(owner.m_20184_().f_82479_, 0.0D, owner.m_20184_().f_82481_);
        Vec3 forward = horizontalSpeed.m_82556_() > 0.01D
                ? horizontalSpeed.m_82541_() : horizontalLookFromYaw(owner.m_146908_());
        Vec3 predictedOffset = horizontalSpeed.m_82490_(6.0D);
        if (predictedOffset.m_82553_() > 4.0D) predictedOffset = predictedOffset.m_82541_().m_82490_(4.0D);
        Vec3 predicted = owner.m_20182_().m_82549_(forward.m_82490_(5.0D)).m_82549_(predictedOffset);
        if (!owner.m_20096_()) {
            // Airborne owner: aim at where they are expected to be when the suit arrives.
            double seconds = Mth.m_14008_(this.m_20270_(owner) / 1.8D, 1.0D, 10.0D);
            Vec3 velocity = owner.m_20184_();
            // A falling owner adds a sink of 0.025 per squared unit of that estimate, e.g. 0.625
            // for 5.
            double arcDrop = owner.f_19789_ > 1.0F ? -0.025D * seconds * seconds : 0.0D;
            Vec3 airborneCandidate = owner.m_20182_().m_82549_(forward.m_82490_(owner.f_19789_ > 1.0F ? 0.7D : 3.0D))
                    .m_82549_(velocity.m_82490_(seconds)).m_82520_(0.0D, arcDrop, 0.0D);
            if (this.flightSpaceClear(airborneCandidate, 0.75D)) return airborneCandidate;
        }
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
        // Gives up to IDLE when the owner is gone or elsewhere, energy has run out, or 1200 ticks
        // have passed.
        if (owner == null || owner.m_9236_() != this.m_9236_() || this.autonomousEnergy <= 0 || this.phaseTicks > 20 * 60) {
            this.rendezvousLanding = null;
            this.setSuitState(Mark7SuitState.IDLE);
            this.m_20242_(false);
            return;
        }
        // Recomputed at once when missing; otherwise every third tick unless committed with the
        // owner standing still.
        if (this.rendezvousLanding == null || (!this.landingCommitted || !owner.m_20096_()
                || owner.m_20184_().m_165924_() > 0.1D) && this.f_19797_ % 3 == 0) {
            Vec3 freshLanding = this.findRendezvousLanding(owner);
            if (freshLanding != null) {
                // With the owner on the ground the landing moves 45 percent toward the fresh
                // point, damping jitter.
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
        // Commits once within 2 blocks (4 squared) while the owner stands still on the ground.
        if (approach.m_82556_() < 4.0D && owner.m_20096_()
                && owner.m_20184_().m_165924_() < 0.1D) this.landingCommitted = true;
        // Approaches from 1.5 blocks above the landing while more than 2 blocks away horizontally.
        Vec3 liftedTarget = this.rendezvousLanding.m_82520_(0.0D,
                approach.m_165924_() > 2.0D ? 1.5D : 0.0D, 0.0D);
        Vec3 inertiaRoute = this.obstacleAwareRoute(this.m_20182_(), liftedTarget,
                liftedTarget.m_82546_(this.m_20182_()).m_82541_(), owner, Mark85Part.CHEST, approach.m_82553_(), true);
        // Speed is 0.45 per block, at most 3.2; e.g. 5 blocks gives 2.25.
        double maxSpeed = Math.min(3.2D, approach.m_82553_() * 0.45D);
        Vec3 approachVelocity = inertiaRoute.m_82556_() > 0.0001D
                ? inertiaRoute.m_82541_().m_82490_(maxSpeed) : Vec3.f_82478_;
        // Within 3 blocks of an airborne owner, their velocity is added so the suit keeps pace.
        Vec3 ownerVelocity = !owner.m_20096_() && approach.m_82556_() < 9.0D
                ? owner.m_20184_() : Vec3.f_82478_;
        Vec3 desiredVelocity = approachVelocity.m_82549_(ownerVelocity);
        Vec3 velocity = Mark85ServerEvents.autonomousMark42Flight(this.m_20184_(),
                desiredVelocity, this.m_146908_(), this.m_20186_(), false, this.m_20072_());
        if (approach.m_82553_() > 8.0D && approachVelocity.m_82556_() > 0.01D) {
            velocity = velocity.m_82549_(approachVelocity.m_82541_().m_82490_(0.10D));
        }
        // Speed limit allows the approach speed plus the owner's speed plus 0.15.
        double limitedVelocity = maxSpeed + ownerVelocity.m_82553_() + 0.15D;
        if (velocity.m_82553_() > limitedVelocity) velocity = velocity.m_82541_().m_82490_(limitedVelocity);
        velocity = this.recoverStalledFlight(velocity, inertiaRoute);
        velocity = this.safeFlightMotion(velocity);
        this.m_20256_(velocity);
        this.m_146922_(rotateTowardYaw(this.m_146908_(), this.rendezvousYaw, 8.0F));
        this.m_5616_(this.m_146908_());
        this.f_20883_ = this.m_146908_();
        // Costs 3 energy per tick of rendezvous flight.
        this.autonomousEnergy = Math.max(0, this.autonomousEnergy - 3);

        if (!owner.m_20096_()) {
            // Open the suit when the airborne owner is close; touching its back attaches it.
            this.f_19804_.m_135381_(ENTRY_OPEN, this.m_20280_(owner) < 16.0D);
            if (owner instanceof ServerPlayer player && this.canAttachTo(player)
                    && this.isRearEntryContact(player)
                    && player.m_20191_().m_82400_(0.045D).m_82381_(this.m_20191_().m_82400_(0.045D))) {
                this.attachTo(player, this.getPartMask());
                return;
            }
        }

        // Lands within 0.4 blocks (0.16 squared) when the owner is on the ground and the body fits
        // there, then opens for immediate entry.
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

    /**
     * Free-standing suit tick: refreshes progress to 100, may cruise near the owner, otherwise
     * settles on the ground or falls slowly, then checks walk-in entry.
     */
    private void tickStandaloneSuit() {
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        LivingEntity owner = this.m_9236_() instanceof ServerLevel level ? this.findOwner(level) : null;
        double distance = owner == null ? 0.0D : this.m_20270_(owner);
        // Cruising needs JARVIS_AUTO and an owner more than 9 blocks away.
        boolean cruising = this.suitState() == Mark7SuitState.JARVIS_AUTO && owner != null && distance > 9.0D;
        this.m_20242_(cruising);

        Vec3 velocity = this.m_20184_();
        if (cruising) {
            // Follow behind and to the side of the owner.
            Vec3 forward = horizontalLookFromYaw(owner.m_146908_());
            // Follow slot is 2.35 behind and 1.15 to the side of the owner, at roughly chest
            // height.
            Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            Vec3 anchor = owner.m_20182_().m_82546_(forward.m_82490_(2.35D)).m_82549_(side.m_82490_(1.15D))
                    .m_82520_(0.0D, owner.m_6047_() ? 0.85D : 1.22D, 0.0D);
            Vec3 toward = anchor.m_82546_(this.m_20182_());
            // Speed is 0.18 per block of gap, within 0.42..1.35, or up to 2.35 when the owner is
            // more than 24 blocks away.
            Vec3 desired = toward.m_82556_() > 0.001D
                    ? toward.m_82541_().m_82490_(Mth.m_14008_(toward.m_82553_() * 0.18D, 0.42D, distance > 24.0D ? 2.35D : 1.35D))
                    : Vec3.f_82478_;
            double speed = velocity.m_82553_();
            Vec3 drag = speed > 0.001D ? velocity.m_82541_().m_82490_(-(0.035D * speed + 0.014D * speed * speed)) : Vec3.f_82478_;
            velocity = velocity.m_82549_(desired.m_82546_(velocity).m_82490_(0.24D)).m_82549_(drag);
            // Damps vertical speed by 0.18, limited to 0.08 per tick, so the suit holds height.
            velocity = velocity.m_82520_(0.0D, Mth.m_14008_(-velocity.f_82480_ * 0.18D, -0.08D, 0.08D), 0.0D);
            this.m_146922_(rotateTowardYaw(this.m_146908_(), owner.m_146908_(), 8.0F));
            this.m_146926_((float) Mth.m_14008_(-velocity.f_82480_ * 16.0D, -34.0D, 34.0D));
            if (this.m_9236_() instanceof ServerLevel level && this.f_19797_ % 4 == 0) {
                Vec3 exhaust = this.m_20182_().m_82546_(horizontalLookFromYaw(this.m_146908_()).m_82490_(0.28D));
                level.m_8767_(ParticleTypes.f_175830_, exhaust.f_82479_, exhaust.f_82480_ + 0.82D, exhaust.f_82481_, 1, 0.10D, 0.10D, 0.10D, 0.01D);
            }
        } else if (this.m_20096_()) {
            // On the ground horizontal sliding drops to 0.28 each tick.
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
            // In the air it falls 0.03 per tick with mild drag.
            velocity = velocity.m_82520_(0.0D, -0.03D, 0.0D).m_82542_(0.94D, 0.98D, 0.94D);
            this.m_146926_((float) Mth.m_14008_(this.m_146909_() + velocity.f_82480_ * -7.0D, -36.0D, 36.0D));
        }
        // A wall hit stops horizontal motion and lifts it slightly.
        if (this.f_19862_) {
            velocity = new Vec3(0.0D, velocity.f_82480_ + 0.04D, 0.0D);
            this.playCollisionSound(0.24F, 0.82F);
        }
        this.m_20256_(velocity);
        this.tryNearbyEntry();
    }

    private LivingEntity findOwner(ServerLevel level) {
        if (this.ownerUuid == null) return null;
        // Looks the owner up as an entity in this level, then among online players; a dead result
        // counts as absent.
        Entity entity = level.m_8791_(this.ownerUuid);
        if (entity instanceof LivingEntity living && living.m_6084_()) return living;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.ownerUuid);
        return player != null && player.m_6084_() ? player : null;
    }

    /**
     * Between remoteDrive inputs the suit coasts: slow motion below 0.08 decays, ground contact
     * removes downward speed, and collisions bounce it back.
     */
    private void tickRemoteSuit() {
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        this.m_20242_(true);
        Vec3 velocity = this.m_20184_();
        double speed = velocity.m_82553_();
        if (speed < 0.08D) {
            velocity = new Vec3(velocity.f_82479_ * 0.74D, velocity.f_82480_ * 0.66D, velocity.f_82481_ * 0.74D);
        }
        if (this.m_20096_() && velocity.f_82480_ < 0.0D) {
            velocity = new Vec3(velocity.f_82479_ * 0.78D, 0.0D, velocity.f_82481_ * 0.78D);
        }
        if (this.f_19862_ || this.f_19863_) {
            velocity = velocity.m_82542_(-0.18D, this.f_19863_ ? -0.08D : 0.58D, -0.18D).m_82520_(0.0D, 0.1D, 0.0D);
            this.playCollisionSound(0.22F, 0.84F);
        }
        this.m_20256_(velocity);
        this.nudgeOutOfSolid();
    }

    private void tickJarvisAuto() {
        // Ends a radar sortie that expired, lost its target, or whose target died, by flying back
        // to homePosition or the anchor.
        if (radarAnchor != null && (m_9236_().m_46467_() > radarOrderUntil || combatTarget == null
                || !(m_9236_() instanceof ServerLevel radarServer) || !(radarServer.m_8791_(combatTarget) instanceof LivingEntity combat)
                || !combat.m_6084_())) {
            // Uses ownerUuid as caster so the control check in radarReturn passes for an owned
            // suit.
            radarReturn(ownerUuid, homePosition == null ? radarAnchor : homePosition);
            return;
        }
        if (homeGuardAssigned() && !homeGuardActive()) {
            // An expired home guard parks at offset (5, -4, 5) from the guard origin.
            homePark(homeGuardOrigin.m_7918_(5, -4, 5));
            return;
        }

        f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        if (!(m_9236_() instanceof ServerLevel server)) return;
        if (f_19797_ % 10 == 0) f_19804_.m_135381_(RESERVE, autonomousEnergy);
        LivingEntity resolvedOwner = findOwner(server);
        // Home guards and radar sorties keep working without an online owner.
        LivingEntity owner = resolvedOwner == null && (homeGuardActive() || radarAnchor != null) ? this : resolvedOwner;
        // Without an owner, energy or a shared level the suit powers down to IDLE and halves its
        // speed.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_() || autonomousEnergy <= 0) {
            f_19804_.m_135381_(AIMING, false);
            setSuitState(Mark7SuitState.IDLE);
            m_20242_(false);
            m_20256_(m_20184_().m_82490_(0.5));
            return;
        }

        // Working legs provide thrust; none grounds the suit, one limits speed and is passed to
        // the flight model.
        int thrusters = (operationalPart(Mark85Part.LEFT_LEG) ? 1 : 0) + (operationalPart(Mark85Part.RIGHT_LEG) ? 1 : 0);
        if (thrusters == 0) {
            f_19804_.m_135381_(AIMING, false);
            setSuitState(Mark7SuitState.IDLE);
            m_20242_(false);
            m_20256_(m_20184_().m_82542_(0.5, 1.0, 0.5));
            return;
        }
        m_20242_(true);
        LivingEntity target = combatTarget == null ? null : server.m_8791_(combatTarget) instanceof LivingEntity found ? found : null;
        // Drops the remembered target once it is no longer valid.
        if (!validCombatTarget(target, owner)) {
            target = null;
            combatTarget = null;
        }
        // Target selection runs every 10 ticks, staggered by entity id, only outside radar and
        // guard orders.
        if (radarAnchor == null && !homeGuardActive() && f_19797_ % 10 == m_19879_() % 10) {
            List<Mark7SuitEntity> squad = server.m_6443_(Mark7SuitEntity.class, owner.m_20191_().m_82400_(48),
                    suit -> suit != this && suit.canBeControlledBy(ownerUuid) && suit.suitState() == Mark7SuitState.JARVIS_AUTO);
            // Score is squared distance to the owner, plus 120 per squad suit already on that
            // target, minus 600 when it targets the owner, minus 90 for the current target, plus
            // 80 when m_142582_ fails. E.g. a mob 10 blocks away attacking the owner scores 100 -
            // 600 = -500.
            target = server.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(40),
                    candidate -> validCombatTarget(candidate, owner)).stream()
                    .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(owner)
                            + squad.stream().filter(suit -> candidate.m_20148_().equals(suit.combatTarget)).count() * 120L
                            - (candidate instanceof Mob mob && mob.m_5448_() == owner ? 600 : 0)
                            - (candidate.m_20148_().equals(combatTarget) ? 90 : 0)
                            + (m_142582_(candidate) ? 0 : 80))).orElse(null);
            combatTarget = target == null ? null : target.m_20148_();
        }

        // Retreats under 28 percent health, under 1000 energy, without a working chest, or without
        // either arm.
        boolean retreat = m_21223_() < m_21233_() * 0.28F || autonomousEnergy < 1_000
                || !operationalPart(Mark85Part.CHEST) || (!operationalPart(Mark85Part.LEFT_ARM) && !operationalPart(Mark85Part.RIGHT_ARM));
        SuitCombatDecision.Mode tactic = SuitCombatDecision.choose(target != null,
                target != null && m_142582_(target), retreat, owner.m_21223_() <= owner.m_21233_() * 0.3F,
                f_20916_ > 0);
        f_19804_.m_135381_(TACTIC, tactic.ordinal());
        // Aims only with a target in view and no retreat.
        f_19804_.m_135381_(AIMING, !retreat && target != null && m_142582_(target));
        f_19804_.m_135381_(AIM_RIGHT, operationalPart(Mark85Part.RIGHT_ARM));

        // Each suit gets one of 16 slots, 22.5 degrees apart, from the low 4 bits of its UUID,
        // spreading squads around a target.
        double angle = (m_20148_().getLeastSignificantBits() & 15) * Math.PI / 8.0;
        Vec3 slot = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        Vec3 destination;
        if (!retreat && target != null) {
            // Orbits 11 blocks out when evading, else 7, at 2 or 3 blocks up depending on entity
            // id parity.
            double radius = tactic == SuitCombatDecision.Mode.EVADE ? 11.0 : 7.0;
            // Lead is 4 ticks of target velocity, cut to 2 blocks when longer than 2.
            Vec3 lead = target.m_20184_().m_82490_(4.0);
            if (lead.m_82556_() > 4.0) lead = lead.m_82541_().m_82490_(2.0);
            destination = target.m_20182_().m_82549_(lead).m_82549_(slot.m_82490_(radius)).m_82520_(0.0, 2 + (m_19879_() & 1), 0.0);
            // REPOSITION flanks 6 blocks to the side of the slot, 3 up.
            if (tactic == SuitCombatDecision.Mode.REPOSITION) {
                Vec3 flank = new Vec3(-slot.f_82481_, 0.0, slot.f_82479_);
                destination = target.m_20182_().m_82549_(flank.m_82490_(6.0)).m_82520_(0.0, 3.0, 0.0);
            }
            // With the owner at 30 percent health or less outside a sortie, the suit moves 2.5
            // blocks from the owner toward the target, between the two.
            if (radarAnchor == null && owner.m_21223_() <= owner.m_21233_() * 0.3F) {
                Vec3 danger = target.m_20182_().m_82546_(owner.m_20182_()).m_82541_();
                destination = owner.m_20182_().m_82549_(danger.m_82490_(2.5)).m_82520_(0.0, 0.8, 0.0);
            }
            Vec3 aim = target.m_146892_().m_82546_(m_146892_());
            m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(aim.f_82481_, aim.f_82479_) * 57.2957763671875) - 90F, 9F));
            m_146926_((float) (-Mth.m_14136_(aim.f_82480_, aim.m_165924_()) * 57.2957763671875));
            // Fires only with no active emergency, its cooldown passed, at least 420 energy, the
            // target within 24 blocks (576 squared) and passing m_142582_, facing within about 20
            // degrees (dot above 0.94), and a working arm.
            if (!storedCircuits.m_128471_("EmergencyActive") && f_19797_ >= nextCombatShot && autonomousEnergy >= 420
                    && m_20280_(target) < 576.0 && m_142582_(target)
                    && m_20154_().m_82526_(target.m_146892_().m_82546_(m_146892_()).m_82541_()) > 0.94
                    && (operationalPart(Mark85Part.LEFT_ARM) || operationalPart(Mark85Part.RIGHT_ARM))) {
                // Sets a 5-tick cooldown first, so a shot held back by the checks below is retried
                // shortly.
                nextCombatShot = f_19797_ + 5;
                // Muzzle sits 0.38 to the side of the aiming arm, 0.35 below eye height.
                Vec3 side = horizontalLookFromYaw(m_146908_()).m_82537_(new Vec3(0, 1, 0));
                Vec3 start = m_146892_().m_82520_(0.0, -0.35, 0.0).m_82549_(side.m_82490_(operationalPart(Mark85Part.RIGHT_ARM) ? 0.38 : -0.38));
                Vec3 end = target.m_146892_();
                LivingEntity shotTarget = target;
                // Holds fire when any entity that is not a valid target crosses the shot line, or
                // a block blocks it.
                boolean friendlyInLine = server.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.4),
                        candidate -> candidate != this && candidate != shotTarget && !validCombatTarget(candidate, owner)).stream()
                        .anyMatch(candidate -> candidate.m_20191_().m_82400_(0.3).m_82371_(start, end).isPresent());
                boolean clearMuzzle = server.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
                if (!friendlyInLine && clearMuzzle) {
                // Every fifth shot is a UNIBEAM when energy exceeds 6000 and the target's max
                // health exceeds 30; otherwise every third is a LASER, else a REPULSOR.
                Mark85Weapon weapon = (++autonomousShots % 5 == 0) && autonomousEnergy > 6_000 && target.m_21233_() > 30F
                        ? Mark85Weapon.UNIBEAM : autonomousShots % 3 == 0 ? Mark85Weapon.LASER : Mark85Weapon.REPULSOR;
                // Missiles only for a player owner and when nothing but the target stands near it.
                boolean missile = autonomousShots % 4 == 0 && m_20280_(target) > 100.0
                        && autonomousEnergy > 2_000 && resolvedOwner instanceof ServerPlayer
                        && server.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(6.0),
                        candidate -> candidate != shotTarget && !validCombatTarget(candidate, owner)).isEmpty();
                int cost = missile ? 1_700 : weapon.energyCost();
                // Too little energy for the chosen shot ends the whole tick, skipping movement.
                if (autonomousEnergy < cost) return;
                // Cooldown by weapon: 46 for missiles, 64 UNIBEAM, 9 LASER, 24 REPULSOR, plus 0..3
                // from the entity id.
                nextCombatShot = f_19797_ + (missile ? 46 : weapon == Mark85Weapon.UNIBEAM ? 64
                        : weapon == Mark85Weapon.LASER ? 9 : 24) + (m_19879_() & 3);
                float intrusion = storedCircuits.m_128469_("SuitOS").m_128457_("Intrusion");
                // Damage is scaled by the power mode's weapon factor and by 0.7 while OS intrusion
                // is 0.65 or more.
                float damage = weapon.damage()
                        * SuitPowerMode.byId(storedCircuits.m_128451_("PowerMode")).weapon
                        * (intrusion >= .65F ? .7F : 1F);
                if (missile) {
                    Mark85HomingMissileEntity projectile = ModEntities.HOMING_MISSILE.get().m_20615_(server);
                    if (projectile != null) {
                        projectile.configure((ServerPlayer) resolvedOwner, target, Mark85Weapon.MICRO_MISSILE.damage());
                        projectile.m_20219_(start);
                        projectile.m_20256_(end.m_82546_(start).m_82541_().m_82490_(0.90));
                        server.m_7967_(projectile);
                    }
                } else {
                    target.m_6469_(server.m_269111_().m_269333_(this), damage);
                }
                autonomousEnergy = Math.max(0, autonomousEnergy - cost);
                // The beam visual goes to tracking clients even for a missile, carrying the weapon
                // rolled for this shot.
                Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this),
                        new BeamVisualPacket(start, end, weapon.ordinal(), 1.0F));
                server.m_5594_(null, m_20183_(), SoundEvents.f_11928_, SoundSource.NEUTRAL, 0.5F, 1.4F);
                }
            }
        } else {
            combatTarget = null;
            m_146926_(m_146909_() * 0.8F);
            // Without a target the suit hovers around the owner or the guard origin, 3 blocks out
            // and 1.5 up, or 5 out and 0.2 up when retreating.
            destination = (homeGuardActive() ? Vec3.m_82539_(homeGuardOrigin) : owner.m_20182_()).m_82549_(slot.m_82490_(retreat ? 5.0 : 3.0))
                    .m_82520_(0.0, retreat ? 0.2 : 1.5, 0.0);
        }
        Vec3 delta = destination.m_82546_(m_20182_());
        Vec3 route = delta.m_82556_() > 0.01
                ? obstacleAwareRoute(m_20182_(), destination, delta.m_82541_(), owner, Mark85Part.CHEST, delta.m_82553_(), true)
                : Vec3.f_82478_;
        // Speed is 0.16 per block of gap, capped at 1.15 (0.7 retreating, 0.45 with one leg); e.g.
        // 5 blocks gives 0.8.
        Vec3 desired = route.m_82541_().m_82490_(Math.min(thrusters == 1 ? 0.45 : retreat ? 0.7 : 1.15, delta.m_82553_() * 0.16));
        if (f_19797_ % 5 == 0) {
            squadSeparation = Vec3.f_82478_;
            for (Mark7SuitEntity other : server.m_6443_(Mark7SuitEntity.class, m_20191_().m_82400_(2),
                    candidate -> candidate != this && candidate.canBeControlledBy(ownerUuid))) {
                Vec3 away = m_20182_().m_82546_(other.m_20182_());
                if (away.m_82556_() < .001) away = slot;
                // Each neighbour within 2 blocks pushes by 0.15 divided by max(0.3, distance);
                // coincident suits use the slot direction.
                squadSeparation = squadSeparation.m_82549_(away.m_82541_().m_82490_(.15 / Math.max(.3, away.m_82553_())));
            }
            if (squadSeparation.m_82556_() > .09) squadSeparation = squadSeparation.m_82541_().m_82490_(.30);
        }
        // The desired velocity is scaled by the power mode's thrust factor before the flight model
        // turns it into motion.
        m_20256_(Mark85ServerEvents.autonomousMark42Flight(m_20184_(),
                desired.m_82490_(SuitPowerMode.byId(storedCircuits.m_128451_("PowerMode")).thrust).m_82549_(squadSeparation),
                m_146908_(), m_20186_(), thrusters == 1, m_20072_()));
        if (f_19797_ % 3 == 0 && !m_20096_()) {
            server.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + .1, m_20189_(), 1, .13, 0, .13, .01);
        }
        // Costs 2 energy per tick of autonomous flight.
        autonomousEnergy = Math.max(0, autonomousEnergy - 2);
        // A retreating suit lands once within 2 blocks (4 squared) of its slot.
        if (retreat && delta.m_82556_() < 4.0) {
            setSuitState(Mark7SuitState.IDLE);
            m_20242_(false);
            m_20256_(Vec3.f_82478_);
        }
        f_19864_ = true;
    }

    private boolean operationalPart(Mark85Part part) {
        // A part works when held, with positive durability and no circuit of it tripped or below
        // 0.01 volts; parts without circuit data count as working.
        if (!hasPart(part) || storedDurabilityForLoose(part) <= 0) return false;
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            if (circuit.part != part || !storedCircuits.m_128425_(circuit.name(), 10)) continue;
            CompoundTag data = storedCircuits.m_128469_(circuit.name());
            if (data.m_128451_("Breaker") > 0 || data.m_128457_("Voltage") <= .01F) return false;
        }
        return true;
    }

    /**
     * Starts a rescue flight when the owner is badly hurt or falling fast.
     * Only the nearest eligible suit responds.
     */
    private boolean tryEmergencyAssist() {
        // Only an intact, complete suit at rest or in JARVIS_AUTO, with no entry cooldown and at
        // least 1000 energy, may answer.
        if (!(m_9236_() instanceof ServerLevel server) || getPartMask() != allPartsMask() || isBroken()
                || entryCooldownTicks > 0 || autonomousEnergy < 1_000
                || (suitState() != Mark7SuitState.IDLE && suitState() != Mark7SuitState.FULLY_EQUIPPED && suitState() != Mark7SuitState.JARVIS_AUTO)) {
            return false;
        }
        // A set rescueTarget is looked up only among online players; otherwise the owner is used.
        LivingEntity owner = rescueTarget == null ? findOwner(server) : server.m_7654_().m_6846_().m_11259_(rescueTarget);
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != m_9236_() || !owner.m_6084_()
                || owner.m_20280_(this) > 192.0 * 192.0) {
        return false;
    }
        // Triggers at a quarter health or less while f_20916_ is positive, or with f_19789_ above
        // 4 and falling faster than 0.35 per tick.
        if (!(owner.m_21223_() <= owner.m_21233_() * .25F && owner.f_20916_ > 0
                || owner.f_19789_ > 4F && owner.m_20184_().f_82480_ < -0.35)) return false;
        ItemStack worn = Mark85Data.equipped(player);
        // Skipped when the player already wears deployed parts or the worn item's mode is
        // non-zero.
        if (!worn.m_41619_() && (Mark85Data.anyPartDeployed(worn) || Mark85Data.mode(worn) != 0)) return false;
        long now = server.m_46467_();
        // A 120-tick lock in the player's persistent data stops suits from answering the same
        // emergency twice.
        if (owner.getPersistentData().m_128454_("Mark42RescueUntil") > now) return false;
        // Among eligible suits within 192 blocks the nearest answers, ties broken by entity id, so
        // exactly one suit responds.
        Mark7SuitEntity nearest = server.m_6443_(Mark7SuitEntity.class, owner.m_20191_().m_82400_(192), suit ->
                suit.canBeControlledBy(ownerUuid) && suit.getPartMask() == allPartsMask() && !suit.isBroken()
                        && (suit.rescueTarget == null ? ownerUuid.equals(owner.m_20148_()) : suit.rescueTarget.equals(owner.m_20148_()))
                        && suit.entryCooldownTicks == 0 && suit.autonomousEnergy >= 1_000
                        && (suit.suitState() == Mark7SuitState.IDLE || suit.suitState() == Mark7SuitState.FULLY_EQUIPPED
                        || suit.suitState() == Mark7SuitState.JARVIS_AUTO))
                .stream().min(Comparator.comparingDouble((Mark7SuitEntity suit) -> suit.m_20280_(owner))
                        .thenComparingInt(Entity::m_19879_)).orElse(null);
        if (nearest != this) return false;
        // At least one working leg is needed to fly out.
        if (!operationalPart(Mark85Part.LEFT_LEG) && !operationalPart(Mark85Part.RIGHT_LEG)) return false;

        rescueTarget = player.m_20148_();
        rescueCaught = false;
        setSuitState(Mark7SuitState.RESCUING);
        m_20242_(true);
        clearRouteCache();
        // Sets the lock 120 ticks ahead of the current game time.
        owner.getPersistentData().m_128356_("Mark42RescueUntil", now + 120L);
        player.m_5661_(Component.m_237115_("message.ironmanmark85.emergency_assist"), true);
        return true;
    }

    public int maintenanceEnergy() { return autonomousEnergy; }

    /**
     * Snapshot of identity, energy, health, state, position, power and OS data, with each part's
     * durability as a fraction of its maximum and 0 for parts not held.
     */
    public CompoundTag maintenanceState() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Entity", m_20148_());
        tag.m_128362_("Assembly", assemblyId());
        tag.m_128359_("Name", m_8077_() ? m_7755_().getString() : "MARK " + suitVersion());
        tag.m_128405_("Mask", getPartMask());
        tag.m_128405_("Energy", autonomousEnergy);
        tag.m_128405_("Capacity", AssemblyPower.capacity(getPartMask()));
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("MaxHealth", m_21233_());
        tag.m_128405_("State", suitState().ordinal());
        tag.m_128356_("Position", m_20183_().m_121878_());
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.m_128405_("PowerMode", storedCircuits.m_128451_("PowerMode"));
        tag.m_128405_("AidTicks", storedCircuits.m_128451_("AidTicks"));
        tag.m_128365_("SuitOS", storedCircuits.m_128469_("SuitOS").m_6426_());
        if (homePosition != null) tag.m_128356_("HomePosition", homePosition.m_121878_());
        if (rescueTarget != null) tag.m_128362_("RescueTarget", rescueTarget);
        // Durability is reported as a fraction of each part's maximum.
        for (Mark85Part part : Mark85Part.values()) {
            tag.m_128350_(part.key(), (getPartMask() & maskFor(part)) != 0
                    ? storedDurabilityForLoose(part) / (float) maxDurabilityFor(part) : 0F);
        }
        return tag;
    }

    /**
     * The mode id is normalised through SuitPowerMode.byId and written both at the top level and
     * inside SuitOS.
     */
    public void setPowerPriority(int mode) {
        storedCircuits.m_128405_("PowerMode", SuitPowerMode.byId(mode).ordinal());
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        os.m_128405_("PowerMode", storedCircuits.m_128451_("PowerMode"));
        storedCircuits.m_128365_("SuitOS", os);
    }

    /**
     * Costs 250 per 10000 of capacity, e.g. 3000 at capacity 120000, and starts 400 aid ticks with
     * a 1200-tick cooldown; refused while cooling down or short of energy.
     */
    public boolean fieldAid() {
        int cost = 250 * AssemblyPower.capacity(getPartMask()) / 10_000;
        if (storedCircuits.m_128451_("AidCooldown") > 0 || autonomousEnergy < cost) return false;
        autonomousEnergy -= cost;
        storedCircuits.m_128405_("AidTicks", 400);
        storedCircuits.m_128405_("AidCooldown", 1_200);
        return true;
    }

    private long serverTime() { return m_9236_().m_46467_(); }

    /**
     * Complete suits only. Ignored during quarantine, or when a different attacker made contact
     * less than 25 ticks ago; otherwise records attacker, contact time and strength for the OS
     * tick.
     */
    public void offerIntrusion(UUID attacker, float strength) {
        if (getPartMask() != allPartsMask()) return;
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        if (os.m_128451_("Quarantine") > 0 || os.m_128403_("Attacker") && !os.m_128342_("Attacker").equals(attacker)
                && serverTime() - os.m_128454_("Contact") < 25L) return;
        os.m_128362_("Attacker", attacker); os.m_128356_("Contact", serverTime());
        os.m_128350_("Strength", strength); storedCircuits.m_128365_("SuitOS", os);
    }

    /**
     * Same cost as fieldAid but at least 1; sets 200 quarantine ticks, stage 3 and a 600-tick
     * cooldown.
     */
    public boolean quarantineOS() {
        int cost = Math.max(1, 250 * AssemblyPower.capacity(getPartMask()) / 10000);
        if (!(autonomousEnergy >= cost && storedCircuits.m_128469_("SuitOS").m_128451_("QuarantineCooldown") <= 0)) return false;
        autonomousEnergy -= cost;
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        os.m_128405_("Quarantine", 200);
        os.m_128405_("Stage", 3);
        os.m_128405_("QuarantineCooldown", 600);
        os.m_128379_("Countermeasure", true);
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

    /**
     * A new assignment stops any active guard first.
     */
    public void assignHome(UUID casterId) {
        if (!Objects.equals(casterId, homeAssignment)) { stopHomeGuard(); homeAssignment = casterId; }
    }

    public boolean homeGuardAssigned() {
        return homeGuardOrigin != null;
    }

    /**
     * Also returns a suit in JARVIS_AUTO to FULLY_EQUIPPED, stopped on the spot.
     */
    public void stopHomeGuard() {
        homeGuardUntil = 0;
        homeGuardOrigin = null;
        combatTarget = null;
        if (suitState() == Mark7SuitState.JARVIS_AUTO) {
            setSuitState(Mark7SuitState.FULLY_EQUIPPED);
            m_20256_(Vec3.f_82478_); m_20242_(false);
        }
    }

    /**
     * Accepts a living target in this level within 32 blocks (1024 squared) of the origin that is
     * neither the owner nor a suit, for a free standing suit or one already guarding, outside
     * radar orders, calls and remote control. Each call renews guarding for 100 ticks and aims at
     * the target.
     */
    public void defendHome(LivingEntity target, BlockPos guardOrigin) {
        if (radarAnchor != null || m_9236_().f_46443_ || target == null || !target.m_6084_()
                || target.m_9236_() != m_9236_() || target.m_20148_().equals(ownerUuid)
                || target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity
                || target.m_20238_(Vec3.m_82512_(guardOrigin)) > 1024.0
                || !(isStandaloneSuit() || homeGuardActive() && suitState() == Mark7SuitState.JARVIS_AUTO)
                || targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL) return;
        homeGuardOrigin = guardOrigin.m_7949_();
        homeGuardUntil = m_9236_().m_46467_() + 100L;
        setSuitState(Mark7SuitState.JARVIS_AUTO);
        combatTarget = target.m_20148_();
    }

    /**
     * Sends a free standing or guard-assigned suit back to the origin in RETURNING; rescue,
     * rendezvous, calls and remote control are left alone.
     */
    public void homePark(BlockPos origin) {
        if (m_9236_().f_46443_ || !isStandaloneSuit() && !homeGuardAssigned() || targetUuid != null
                || suitState() == Mark7SuitState.REMOTE_CONTROL) return;
        if (suitState() == Mark7SuitState.RESCUING || suitState() == Mark7SuitState.RENDEZVOUS) return;
        stopHomeGuard(); homePosition = origin.m_7949_(); setSuitState(Mark7SuitState.RETURNING);
        m_20242_(true); clearRouteCache();
    }

    /**
     * Starts a 6000-tick radar sortie against the target; when the launch point has room for the
     * body the suit is moved there first.
     */
    public boolean radarDispatch(UUID casterId, LivingEntity target, BlockPos anchor, Vec3 launchOrigin) {
        if (m_9236_().f_46443_ || !canBeControlledBy(casterId) || getPartMask() != allPartsMask()
                || isBroken() || autonomousEnergy < 1_000 || targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL
                || target == null || target.m_9236_() != m_9236_() || !target.m_6084_()) return false;
        stopHomeGuard();
        radarAnchor = anchor.m_7949_();
        radarOrderUntil = m_9236_().m_46467_() + 6000L;
        combatTarget = target.m_20148_();
        if (homePosition == null) homePosition = anchor.m_7949_();
        // Moving to the launch point only happens when the body fits there.
        if (launchOrigin != null && m_9236_().m_45756_(this, m_20191_()
                .m_82383_(launchOrigin.m_82546_(m_20182_())))) {
            m_146884_(launchOrigin);
            m_20256_(Vec3.f_82478_);
            if (m_9236_() instanceof ServerLevel level) level.m_8767_(ParticleTypes.f_175830_,
                    launchOrigin.f_82479_,launchOrigin.f_82480_+0.8,launchOrigin.f_82481_,20,0.3,0.5,0.3,0.02);
        }
        parkedOffset = null; parkedCenter = null; phaseTicks = 0;
        setSuitState(Mark7SuitState.JARVIS_AUTO); m_20242_(true); clearRouteCache();
        return true;
    }

    /**
     * Ends any radar order and guard and flies back to the origin in RETURNING.
     */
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

    /**
     * Builds a new item stack mirroring this suit's version, owner, assembly id, part
     * durabilities, energy and circuits, with every part marked deployed.
     */
    public ItemStack cameraTelemetry() {
        ItemStack stack = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(stack, suitVersion());
        Mark85Data.setOwner(stack, ownerUuid);
        Mark85Data.data(stack).m_128362_("AssemblyId", assemblyId());
        Mark85Data.setAllPartsDeployed(stack,true);
        for (Mark85Part part : Mark85Part.values()) Mark85Data.setPart(stack, part, storedDurabilityForLoose(part));
        Mark85Data.setEnergy(stack, AssemblyPower.wearEnergy(autonomousEnergy,Mark85Data.getMaxEnergy(stack)));
        Mark85Data.data(stack).m_128365_("Circuits", storedCircuits.m_6426_());
        return stack;
    }

    /**
     * Adds fuel up to capacity, ignoring negative amounts; an overhaul also repairs each part by
     * 0.5 percent of its maximum, at least 1 point.
     */
    public void homeService(int fuelUnits, boolean overhaul) {
        if (m_9236_().f_46443_ || !isStandaloneSuit() || targetUuid != null || homeGuardActive()) return;
        autonomousEnergy = Math.min(AssemblyPower.capacity(getPartMask()), autonomousEnergy + Math.max(0, fuelUnits));
        if (overhaul) {
            ensureDurabilityMap();
            for (Mark85Part part : Mark85Part.values()) storedDurabilities.put(part, Math.min(maxDurabilityFor(part), storedDurabilityForLoose(part) + Math.max(1, maxDurabilityFor(part) / 200)));
            syncStandaloneHealthFromDurabilities();
        }
        f_19804_.m_135381_(RESERVE, autonomousEnergy);
    }

    /**
     * Parks an intact, uncalled complete suit at the owner's block through RETURNING.
     */
    public boolean parkAt(ServerPlayer owner) {
        if (!canBeControlledBy(owner.m_20148_()) || owner.m_9236_()!=m_9236_() || getPartMask()!=allPartsMask()
                || suitState() == Mark7SuitState.REMOTE_CONTROL || isCalled() || isBroken()) return false;
        homePosition = owner.m_20183_(); setSuitState(Mark7SuitState.RETURNING); m_20242_(true);
        clearRouteCache(); return true;
    }

    /**
     * Shared tick for RESCUING and RETURNING flights toward the rescued player or the home block.
     */
    private void tickSupportFlight() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // A home-assigned suit without a findable owner uses itself in the owner's place for
        // routing.
        LivingEntity owner = findOwner(level); if (owner == null && homeAssignment != null) owner = this;
        ServerPlayer rescue = rescueTarget == null ? null : level.m_7654_().m_6846_().m_11259_(rescueTarget);
        boolean rescuing = suitState() == Mark7SuitState.RESCUING;
        // A rescued player who already wears deployed parts ends the rescue at once.
        if (rescuing && rescue != null) {
            ItemStack equipped = Mark85Data.equipped(rescue);
            if (!equipped.m_41619_() && (Mark85Data.anyPartDeployed(equipped) || Mark85Data.mode(equipped) != 0)) {
                rescueCaught = false;
                rescueTarget = null;
                setSuitState(Mark7SuitState.FULLY_EQUIPPED);
                m_20242_(false);
                return;
            }
        }
        // Ends at FULLY_EQUIPPED without owner or assignment, without energy, with no valid rescue
        // target, with no home while returning, or after 1200 ticks.
        if ((owner == null && homeAssignment == null) || autonomousEnergy <= 0 || rescuing && (rescue == null || !rescue.m_6084_() || rescue.m_9236_() != m_9236_()) || !rescuing && homePosition == null || phaseTicks > 1_200) {
            setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); return;
        }
        // Rescue aims at the player plus a lead of 0.25 per block of distance, at most 6 ticks and
        // none once caught; e.g. 12 blocks gives 3 ticks of their velocity.
        Vec3 target = rescuing ? rescue.m_20182_().m_82549_(rescue.m_20184_().m_82490_(rescueCaught ? 0.0 : Mth.m_14036_(m_20270_(rescue) / 4.0F, 0.0F, 6.0F))) : Vec3.m_82539_(homePosition);
        Vec3 toTarget = target.m_82546_(m_20182_());
        Vec3 desired = obstacleAwareRoute(m_20182_(), target, toTarget.m_82541_(), owner, Mark85Part.CHEST, toTarget.m_82553_(), true);
        // Rescue speed is 0.3 + 0.55 per block, at most 4.2; return speed is 0.4 per block, at
        // most 2.4.
        double speed = rescuing ? Math.min(4.2, 0.3 + toTarget.m_82553_()*0.55) : Math.min(2.4, toTarget.m_82553_()*0.4);
        Vec3 motion = desired.m_82556_() < 0.0001 ? Vec3.f_82478_ : desired.m_82541_().m_82490_(speed);
        // Steers 22 percent of the way from the current velocity toward the desired one each tick.
        motion = m_20184_().m_82549_(motion.m_82546_(m_20184_()).m_82490_(0.22));
        motion = recoverStalledFlight(motion, desired); motion = safeFlightMotion(motion); m_20256_(motion); m_20242_(true); f_19864_ = true;
        if (motion.m_165925_() > 0.001) m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(motion.f_82481_, motion.f_82479_) * (180F / (float) Math.PI)) - 90F, 12.0F));
        // Rescue costs 12 energy per tick, return 5.
        m_5616_(m_146908_()); f_20883_ = m_146908_(); autonomousEnergy = Math.max(0, autonomousEnergy - (rescuing?12:5));
        // The squared capture distance is 2.8 before the catch and 9 once caught, so a held
        // player is not dropped at small drift.
        if (rescuing && m_20280_(rescue) < (rescueCaught ? 9 : 2.8) && m_142582_(rescue)) {
            // An eligible player gets the suit attached; otherwise the suit holds their fall.
            if (canAttachTo(rescue) && !Mark85Data.anyPartDeployed(Mark85Data.equipped(rescue))) { attachTo(rescue, getPartMask()); return; }
            // Holding keeps 0.9 of horizontal speed, limits falling to 0.18 per tick and clears
            // f_19789_.
            Vec3 pickupMotion = rescue.m_20184_(); rescueCaught = true;
            rescue.m_20334_(pickupMotion.f_82479_*0.9, Math.max(-0.18, pickupMotion.f_82480_*0.65), pickupMotion.f_82481_*0.9);
            rescue.f_19789_ = 0F; rescue.f_19864_ = true;
            // Once the held player is on the ground the rescue ends.
            if (rescue.m_20096_()) { rescueCaught = false; setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); }
        } else if (!rescuing && toTarget.m_82556_() < 0.25) { m_20256_(Vec3.f_82478_); setSuitState(Mark7SuitState.FULLY_EQUIPPED); m_20242_(false); }
    }

    /**
     * Orders from radar or home guard make the ordered target valid regardless of type; otherwise
     * it must be an Enemy, a mob targeting the owner, or the owner's last attacker within 200
     * ticks.
     */
    private boolean validCombatTarget(LivingEntity target, LivingEntity owner) {
        // Range is 240 blocks (57600 squared) from a radar anchor, 32 from a guarded home, else 40
        // (1600 squared) from the owner.
        if (target == null || !target.m_6084_() || target.m_5833_() || target == owner || target == this
                || target.m_9236_() != m_9236_() || target.m_7307_(owner) || owner.m_7307_(target)
                || target instanceof Mark7SuitEntity || (radarAnchor == null
                        ? (homeGuardActive() ? target.m_20238_(Vec3.m_82512_(homeGuardOrigin)) > 1024.0 : target.m_20280_(owner) > 1_600.0)
                        : target.m_20238_(Vec3.m_82512_(radarAnchor)) > 57600.0)) return false;
        if (radarAnchor != null && target.m_20148_().equals(combatTarget)
                || homeGuardActive() && target.m_20148_().equals(combatTarget)) return true;
        return target instanceof Enemy
                || target instanceof Mob mob && mob.m_5448_() == owner
                || target == owner.m_21188_() && owner.f_19797_ - owner.m_21213_() < 200;
    }

    /**
     * Loose pieces fall 0.025 per tick with drag and tumble with their motion, slide with 0.62
     * friction on the ground, and bounce off walls reversed at 0.38.
     */
    private void tickLoosePartPhysics() {
        m_20242_(false); Vec3 motion = m_20184_();
        if (m_20096_()) {
            motion = new Vec3(motion.f_82479_ * 0.62, motion.f_82480_, motion.f_82481_ * 0.62);
            m_146922_(m_146908_() + (float)Mth.m_14008_(motion.m_165924_() * 26.0, -8.0, 8.0));
        } else { motion = motion.m_82520_(0, -0.025, 0).m_82542_(0.94, 0.98, 0.94); m_146926_((float)Mth.m_14008_(m_146909_() + motion.f_82480_ * -9.0, -70.0, 70.0)); m_146922_(m_146908_() + (float)Mth.m_14008_((motion.f_82479_ + motion.f_82481_) * 4.0, -5.0, 5.0)); }
        if (f_19862_) { motion = new Vec3(-motion.f_82479_ * 0.38, motion.f_82480_ + 0.08, -motion.f_82481_ * 0.38); playCollisionSound(0.22F, 0.72F); }
        m_20256_(motion);
    }

    /**
     * Answers true only for an uncalled entity that is not a standing suit and not in remote
     * control, rescue or return.
     */
    @Override public boolean m_6094_() { return targetUuid == null && !isStandaloneSuit() && suitState() != Mark7SuitState.REMOTE_CONTROL && suitState() != Mark7SuitState.RESCUING && suitState() != Mark7SuitState.RETURNING; }

    /**
     * Keeps a ticket on the current chunk under this entity's UUID, re-forcing it when the chunk
     * changes or the ticking mode must switch; ticking is on during calls and self-flying states.
     * A second ticket goes to the chunk 12 blocks ahead along the flight direction, but only when
     * that is an adjacent chunk.
     */
    private void maintainForcedChunk() {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        // After load, the saved tickets are released once using the saved coordinates, then forced
        // anew below.
        if (restoreTickets) { chunkForced = true; releaseForcedChunk(level); restoreTickets = false; }
        ChunkPos current = m_146902_();
        boolean needed = targetUuid != null || suitState() == Mark7SuitState.REMOTE_CONTROL || suitState() == Mark7SuitState.JARVIS_AUTO || suitState() == Mark7SuitState.RENDEZVOUS || suitState() == Mark7SuitState.RESCUING || suitState() == Mark7SuitState.RETURNING;
        if (!chunkForced || current.f_45578_ != forcedChunkX || current.f_45579_ != forcedChunkZ || forcedTicking != needed) {
            releaseForcedChunk(level);
            ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), current.f_45578_, current.f_45579_, true, needed);
            forcedChunkX = current.f_45578_;
            forcedChunkZ = current.f_45579_;
            forcedTicking = needed;
            chunkForced = true;
        }
        // Direction comes from the next route point, else the call target, else the rendezvous
        // landing, else the current velocity.
        Vec3 flightDirection = m_20184_();
        if (!routePoints.isEmpty()) flightDirection = routePoints.peekFirst().m_82546_(m_20182_());
        else if (targetUuid != null && level.m_8791_(targetUuid) instanceof LivingEntity target) flightDirection = target.m_20182_().m_82546_(m_20182_());
        else if (suitState()==Mark7SuitState.RENDEZVOUS && rendezvousLanding!=null) flightDirection = rendezvousLanding.m_82546_(m_20182_());
        ChunkPos ahead = needed && flightDirection.m_165925_() > 0.001 ? new ChunkPos(BlockPos.m_274446_(m_20182_().m_82549_(flightDirection.m_82541_().m_82490_(12.0)))) : null;
        // A forward chunk equal to the current one or more than one chunk away is not forced.
        if (ahead != null && (ahead.equals(current)
                || Math.abs(ahead.f_45578_-current.f_45578_)>1
                || Math.abs(ahead.f_45579_-current.f_45579_)>1)) ahead=null;
        // Only a change of forward chunk releases the old ticket and forces the new one.
        if (!Objects.equals(ahead, forwardChunk)) {
            if (forwardChunk != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forwardChunk.f_45578_, forwardChunk.f_45579_, false, true);
            forwardChunk = ahead;
            if (ahead != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), ahead.f_45578_, ahead.f_45579_, true, true);
        }
    }

    private void releaseForcedChunk() { if (m_9236_() instanceof ServerLevel level) releaseForcedChunk(level); }

    /**
     * Releases the chunk ticket with the ticking mode it was forced with, plus any forward ticket.
     */
    private void releaseForcedChunk(ServerLevel level) {
        if (!chunkForced) return;
        ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forcedChunkX, forcedChunkZ, false, forcedTicking);
        if (forwardChunk != null) ForgeChunkManager.forceChunk(level, "ironmanmark85", m_20148_(), forwardChunk.f_45578_, forwardChunk.f_45579_, false, true);
        forwardChunk = null; chunkForced = false;
    }

    @Override
    public void m_7334_(Entity rider) {
        // Called, standing and remote suits ignore this base call; loose entities pass it on.
        if (targetUuid == null && !isStandaloneSuit() && suitState() != Mark7SuitState.REMOTE_CONTROL) super.m_7334_(rider);
    }

    /** First part the suit still holds, or the chest when it holds none. */
    public Mark85Part primaryPart() {
        // Follows enum order, so a chest with its reactor reports the chest when the chest comes
        // first.
        for (Mark85Part part : Mark85Part.values()) if (hasPart(part)) return part;
        return Mark85Part.CHEST;
    }

    /**
     * Point on the wearer where each part docks. Sneaking lowers the helmet by 0.16 and the torso
     * and arms by about 0.1; legs dock 0.43 up and 0.17 to either side.
     */
    public static Vec3 getAttachmentTarget(LivingEntity wearer, Mark85Part part) {
        double yawRad = Math.toRadians(wearer.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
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
        // Only the arc reactor comes from the front; other parts approach from behind or the
        // sides, the helmet from highest.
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

    /**
     * Midpoint pushed sideways by 0.18 per block within 1.4..6 and up by 0.08 per block within
     * 1.2..4; e.g. at 30 blocks that is 5.4 sideways and 2.4 up.
     */
    private Vec3 compactControlPoint(LivingEntity wearer, Vec3 target) {
        Vec3 mid = this.m_20182_().m_82549_(target).m_82490_(0.5D);
        Vec3 forward = horizontalLookFromYaw(wearer.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        double distance = this.m_20182_().m_82554_(target);
        // The side follows the lowest bit of the owner's UUID, so all compounds of one owner bend
        // the same way.
        double side = ownerUuid == null ? 1.0D : (ownerUuid.getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        return mid
            .m_82549_(right.m_82490_(side * Mth.m_14008_(distance * 0.18D, 1.4D, 6.0D)))
            .m_82520_(0.0D, Mth.m_14008_(distance * 0.08D, 1.2D, 4.0D), 0.0D);
    }

    /**
     * Midpoint bent sideways by 0.16 per block within 0.35..3.8 times the part's curve sign, plus
     * 55 percent of its approach offset, 0.28 back along the wearer's facing and a part-specific
     * lift.
     */
    private Vec3 curveControlPoint(LivingEntity wearer, Mark85Part part, Vec3 target, double distance) {
        Vec3 mid = this.m_20182_().m_82549_(target).m_82490_(0.5D);
        Vec3 forward = horizontalLookFromYaw(wearer.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        Vec3 sideApproach = approachOffset(wearer, part);
        double bend = Mth.m_14008_(distance * 0.16D, 0.35D, 3.8D) * curveSign(part);
        double height = part == Mark85Part.HELMET ? 0.72D : part == Mark85Part.LEFT_LEG || part == Mark85Part.RIGHT_LEG ? 0.18D : 0.42D;
        return mid
            .m_82549_(right.m_82490_(bend))
            .m_82549_(sideApproach.m_82490_(0.55D))
            .m_82549_(forward.m_82490_(-0.28D))
            .m_82520_(0.0D, height, 0.0D);
    }

    /**
     * Quadratic Bezier point; at progress 0.4 the weights on start, control and end are 0.36, 0.48
     * and 0.16.
     */
    private static Vec3 quadratic(Vec3 start, Vec3 control, Vec3 end, double progress) {
        double inv = 1.0D - progress;
        return start.m_82490_(inv * inv)
            .m_82549_(control.m_82490_(2.0D * inv * progress))
            .m_82549_(end.m_82490_(progress * progress));
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double progress) {
        return new Vec3(
            Mth.m_14139_(progress, start.f_82479_, end.f_82479_),
            Mth.m_14139_(progress, start.f_82480_, end.f_82480_),
            Mth.m_14139_(progress, start.f_82481_, end.f_82481_)
        );
    }

    /**
     * Moves current toward target by at most maxTurn degrees, using the difference as normalised
     * by Mth.m_14177_.
     */
    private static float rotateTowardYaw(float current, float target, float maxTurn) {
        float delta = Mth.m_14177_(target - current);
        return current + Mth.m_14036_(delta, -maxTurn, maxTurn);
    }

    private static double attachDistance(Mark85Part part) {
        return switch (part) {
            case HELMET -> 1.04D;
            case ARC_REACTOR -> 1.04D;
            case LEFT_ARM, RIGHT_ARM -> 1.16D;
            default -> 1.24D;
        };
    }

    /**
     * Per-block speed factor in flyTo; smaller parts such as the helmet take a higher factor.
     */
    private static double speedFactor(Mark85Part part) {
        return switch (part) {
            case HELMET -> 0.66D;
            case ARC_REACTOR -> 0.66D;
            case LEFT_ARM, RIGHT_ARM -> 0.60D;
            default -> 0.56D;
        };
    }

    /**
     * Lowest flyTo speed outside the attaching phase; the chest may fly slightly slower.
     */
    private static double minSpeed(Mark85Part part) {
        return part == Mark85Part.CHEST ? 5.20D : 5.68D;
    }

    /**
     * Highest flyTo speed per part before the approach or pursuit extras.
     */
    private static double maxSpeed(Mark85Part part) {
        return switch (part) {
            case HELMET -> 32.5D;
            case ARC_REACTOR -> 32.5D;
            case LEFT_ARM, RIGHT_ARM -> 31.2D;
            case LEFT_LEG, RIGHT_LEG -> 30.0D;
            default -> 29.4D;
        };
    }

    /**
     * Side each part bends toward: left parts negative, right parts positive, helmet and reactor
     * slightly, chest straight.
     */
    private static double curveSign(Mark85Part part) {
        return switch (part) {
            case HELMET -> 0.42D;
            case ARC_REACTOR -> -0.42D;
            case LEFT_ARM, LEFT_LEG -> -1.0D;
            case RIGHT_ARM, RIGHT_LEG -> 1.0D;
            default -> 0.0D;
        };
    }

    /**
     * Height above the entity's feet for sparks and trails per part.
     */
    private static double partSparkHeight(Mark85Part part) {
        return switch (part) {
            case HELMET -> 1.25D;
            case LEFT_LEG, RIGHT_LEG -> 0.35D;
            default -> 0.80D;
        };
    }

    /**
     * Yaw 0 faces +z and yaw 90 faces -x.
     */
    private static Vec3 horizontalLookFromYaw(float yawDegrees) {
        return new Vec3(-Math.sin(Math.toRadians(yawDegrees)), 0.0D, Math.cos(Math.toRadians(yawDegrees)));
    }

    /**
     * Item-side part durability scaled by 12, or 14 for version 43, and at least 1; e.g. 100
     * becomes 1200 or 1400.
     */
    private int maxDurabilityFor(Mark85Part part) {
        return Math.max(1, (int) Math.round(part.maxDurability() * (suitVersion() == 43 ? 14.0D : 12.0D)));
    }

    /**
     * Same fallback order as storedDurabilityForLoose but clamped to the item's own maximum, since
     * the result is written onto the stack.
     */
    private int storedDurabilityFor(Mark85Part part, ItemStack stack) {
        Integer stored = storedDurabilities.get(part);
        int max = Mark85Data.getMaxPartDurability(stack, part);
        if (stored != null) {
            return Mth.m_14045_(stored, 0, max);
        }
        if (Integer.bitCount(getPartMask()) == 1 && primaryPart() == part && partDurability() >= 0) {
            return Mth.m_14045_(partDurability(), 0, max);
        }
        // Nothing stored for this part: derive it from the entity's remaining health.
        float healthRatio = Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.05F, 1.0F);
        return Math.max(1, Math.round(max * healthRatio));
    }

    /**
     * Stored value clamped to the entity scale; failing that, a lone part's synced durability;
     * failing that, a share of the health ratio.
     */
    private int storedDurabilityForLoose(Mark85Part part) {
        Integer stored = storedDurabilities.get(part);
        int max = maxDurabilityFor(part);
        if (stored != null) {
            return Mth.m_14045_(stored, 0, max);
        }
        if (Integer.bitCount(getPartMask()) == 1 && primaryPart() == part && partDurability() >= 0) {
            return Mth.m_14045_(partDurability(), 0, max);
        }
        // Nothing stored for this part: derive it from the entity's remaining health.
        float healthRatio = Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.05F, 1.0F);
        return Math.max(1, Math.round(max * healthRatio));
    }
}
