package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.MechanicalPartLayout;
import com.soldemex.ironmanmark85.item.SuitCombatDecision;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Entity for a suit or a set of loose suit parts. The synced part mask decides whether it stands
 * as a complete suit, flies as several parts, or sits as a single loose part.
 */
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

    public float durabilityRatio(Mark85Part part) {
        CompoundTag damage = this.f_19804_.m_135370_(PART_DAMAGE);
        return damage.m_128441_(part.key()) ? damage.m_128457_(part.key()) : 1.0F;
    }

    public CompoundTag weathering() {
        return this.f_19804_.m_135370_(PART_DAMAGE).m_128469_("Weathering");
    }

    private void syncPartDamage() {
        CompoundTag damage = new CompoundTag();
        CompoundTag weather = this.storedCircuits.m_128469_("Weathering");
        CompoundTag bands = new CompoundTag();
        // Values are quantized so small changes do not resend the synced tag.
        for (String key : weather.m_128431_()) {
            // Weathering values snap to steps of 1/16, so a reading of 0.53 is sent as 0.5
            // (round(8.48) = 8, and 8/16 = 0.5).
            bands.m_128350_(key, Math.round(weather.m_128457_(key) * 16.0F) / 16.0F);
        }
        damage.m_128365_("Weathering", bands);
        for (Mark85Part part : Mark85Part.values()) {
            float ratio = Mth.m_14036_(
                    (float) storedDurabilityForLoose(part) / maxDurabilityFor(part), 0.0F, 1.0F);
            // Durability ratios snap to steps of 1/256 and are clamped to 0..1 first. A part at
            // 300 of 400 sends 0.75.
            damage.m_128350_(part.key(), Math.round(ratio * 256.0F) / 256.0F);
        }
        // The new tag is sent only when it differs from the synced one, so an unchanged rebuild
        // causes no network update.
        if (!damage.equals(this.f_19804_.m_135370_(PART_DAMAGE))) {
            this.f_19804_.m_135381_(PART_DAMAGE, damage);
        }
    }

    private static final EntityDataAccessor<Integer> SUIT_VERSION =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);

    private int emergencyApproachTicks;
    private float flightPitch;
    private float previousFlightPitch;
    private float flightRoll;
    private float previousFlightRoll;
    private UUID targetUuid;
    private Vec3 rendezvousLanding;
    private UUID rescueTarget;
    private boolean rescueCaught;
    private BlockPos homePosition;
    private float rendezvousYaw;
    private boolean landingCommitted;
    private UUID combatTarget;
    private BlockPos radarAnchor;
    private long radarOrderUntil;
    private int autonomousShots;
    private BlockPos homeGuardOrigin;
    private UUID homeAssignment;
    private long homeGuardUntil;
    private UUID assemblyId;
    private int autonomousEnergy = 120000;
    private Vec3 squadSeparation = Vec3.f_82478_;
    private int nextCombatShot;
    private float entryProgress;
    private float previousEntryProgress;
    private UUID ownerUuid;
    private int requestedMask;
    private int entryTicks;
    private int closeAttachTicks;
    private int collisionSoundCooldown;
    private int repairTicks;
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

    public Mark7SuitEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 720.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22284_, 40.0D)
                .m_22268_(Attributes.f_22285_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.98D);
    }

    /**
     * Each part takes the bit at its enum ordinal. Reordering Mark85Part changes every mask that
     * is stored or synced.
     */
    public static int maskFor(Mark85Part part) {
        return 1 << part.ordinal();
    }

    public static int physicalMask(Mark85Part part) {
        return MechanicalPartLayout.mask(part);
    }

    private static int physicalCount(int mask) {
        // The arc reactor bit is left out, so a mask holding only the chest and the reactor counts
        // as one physical part.
        return Integer.bitCount(mask & ~maskFor(Mark85Part.ARC_REACTOR));
    }

    public static int physicalSelection(int selection) {
        return MechanicalPartLayout.selection(selection);
    }

    /**
     * Gives the union of every part bit. With seven parts this is 0b1111111 = 127.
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

    public void setPartMask(int mask) {
        // Bits that belong to no part are dropped before the mask is synced.
        this.f_19804_.m_135381_(PART_MASK, mask & allPartsMask());
        // A negative synced durability means none has been set yet. It is then seeded from the
        // stored map, or from the part's maximum if the map has no entry.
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
     * Breaking sets durability to zero and enters DAMAGED. Un-breaking restores full durability
     * only if durability is already zero or below, and leaves DAMAGED only when the suit is in
     * that state.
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
                // A complete standalone suit returns to FULLY_EQUIPPED. Anything else returns to
                // IDLE.
                setSuitState(isStandaloneSuit()
                        ? Mark7SuitState.FULLY_EQUIPPED : Mark7SuitState.IDLE);
            }
        }
    }

    public int partDurability() {
        return this.f_19804_.m_135370_(PART_DURABILITY);
    }

    public void setPartDurability(int durability) {
        int max = maxDurabilityFor(primaryPart());
        // Durability is clamped to 0..max for the primary part, and the same value goes to both
        // the synced field and the stored map.
        int bounded = Mth.m_14045_(durability, 0, max);
        this.f_19804_.m_135381_(PART_DURABILITY, bounded);
        this.storedDurabilities.put(primaryPart(), bounded);
        // Zero durability marks the entity broken, except when the primary part is the arc
        // reactor.
        boolean critical = bounded <= 0 && primaryPart() != Mark85Part.ARC_REACTOR;
        this.f_19804_.m_135381_(BROKEN, critical);
        if (critical && primaryPart() != Mark85Part.ARC_REACTOR) {
            setSuitState(Mark7SuitState.DAMAGED);
        }
    }

    /**
     * Loads per-part data from an item stack. An empty stack changes nothing.
     */
    public void captureDurability(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // The map is cleared first so no values from an earlier stack remain.
        this.storedDurabilities.clear();
        setSuitVersion(Mark85Data.getSuitVersion(stack));
        CompoundTag data = Mark85Data.data(stack);
        // A stack without an id takes this entity's assembly id, which falls back to the entity
        // UUID. Entity and stack then share one id.
        if (!data.m_128403_("AssemblyId")) {
            data.m_128362_("AssemblyId", assemblyId());
        }
        assemblyId = data.m_128342_("AssemblyId");
        // A copy is kept so that the edits below to the stack's circuits tag do not reach the
        // stored copy.
        this.storedCircuits = data.m_128469_("Circuits").m_6426_();
        CompoundTag circuits = data.m_128469_("Circuits");
        CompoundTag emergencyPower = circuits.m_128469_("EmergencyPower");
        for (Mark85Part part : Mark85Part.values()) {
            if ((getPartMask() & physicalMask(part)) != 0) {
                // Emergency power entries are removed from the stack for every part this entity
                // now carries.
                emergencyPower.m_128473_(part.key());
            }
        }
        circuits.m_128365_("EmergencyPower", emergencyPower);
        data.m_128365_("Circuits", circuits);
        this.storedCircuits.m_128365_("SuitOS",
                SuitOperatingSystem.state(stack).m_6426_());
        this.storedCircuits.m_128405_("PowerMode",
                SuitOperatingSystem.powerMode(stack).ordinal());
        CompoundTag independentEnergy = data.m_128469_("IndependentPower");
        int legacyEnergy = AssemblyPower.reserveEnergy(
                Mark85Data.energy(stack), Mark85Data.getMaxEnergy(stack));
        this.autonomousEnergy = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int mask = physicalMask(part);
            if (mask != 0 && (getPartMask() & mask) != 0) {
                // Each present part adds its own stored energy, clamped to 0..20000. A part with
                // no entry gets its share of the reserve energy taken from the stack's older
                // single energy value.
                this.autonomousEnergy += independentEnergy.m_128441_(part.key())
                        ? Mth.m_14045_(independentEnergy.m_128451_(part.key()),
                        0, 20000)
                        : AssemblyPower.share(legacyEnergy, allPartsMask(), mask);
            }
        }
        for (Mark85Part part : Mark85Part.values()) {
            this.storedDurabilities.put(part, Mark85Data.part(stack, part));
        }
        // A single loose part takes its durability directly. A full suit turns its part
        // durabilities into health instead.
        if (Integer.bitCount(getPartMask()) == 1) {
            setPartDurability(storedDurabilityForLoose(primaryPart()));
        } else if (getPartMask() == allPartsMask()) {
            syncStandaloneHealthFromDurabilities();
        }
        syncPartDamage();
    }

    /**
     * Makes sure every present part has a stored durability within 0..max.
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
                // A lone primary part with a known synced durability keeps that value.
                if (Integer.bitCount(mask) == 1
                        && primaryPart() == part && partDurability() >= 0) {
                    this.storedDurabilities.put(
                            part,
                            Mth.m_14045_(partDurability(), 0, max)
                    );
                } else {
                    // Otherwise the value is estimated from health, with a floor of 5%. At 360 of
                    // 720 health and a max of 400, the estimate is 200, and it is never below 1.
                    float healthRatio = m_21233_() <= 0.0F
                            ? 1.0F : Mth.m_14036_(m_21223_() / m_21233_(), 0.05F, 1.0F);
                    this.storedDurabilities.put(part, Math.max(1, Math.round(max * healthRatio)));
                }
            } else {
                this.storedDurabilities.put(part, Mth.m_14045_(storedValue, 0, max));
            }
        }

        // For a single part, the synced durability is set again from the map.
        if (Integer.bitCount(mask) == 1) {
            this.f_19804_.m_135381_(
                    PART_DURABILITY,
                    storedDurabilityForLoose(primaryPart())
            );
        }
    }

    /**
     * Only a complete suit has its health derived from the part durabilities.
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
            // Every part counts equally in the average. The arc reactor is included here, though
            // it never makes the suit critical.
            ratioSum += (float) durability / max;
            count++;
            if (durability <= 0 && part != Mark85Part.ARC_REACTOR) {
                critical = true;
            }
        }

        float healthRatio = count == 0 ? 1.0F : ratioSum / count;
        // Health is the average ratio times max health. The floor is 6 normally and 1 when any
        // part is at zero. At an average of 0.5 and 720 max, health is 360.
        m_21153_(Mth.m_14036_(
                m_21233_() * healthRatio,
                critical ? 1.0F : 6.0F,
                m_21233_()
        ));
        this.f_19804_.m_135381_(BROKEN, critical);
        if (critical) {
            setSuitState(Mark7SuitState.DAMAGED);
        }
    }

    /**
     * Spreads a health loss over all parts of a complete suit. Zero or negative damage changes
     * nothing.
     */
    private void applyStandaloneHealthLossToDurabilities(float damage) {
        if (damage <= 0.0F || getPartMask() != allPartsMask()) {
            return;
        }

        ensureDurabilityMap();
        // The ratio of a single hit is capped at 0.85. Each part then loses 78% of that share of
        // its max, and always at least 1.
        float damageRatio = Mth.m_14036_(damage / m_21233_(), 0.0F, 0.85F);
        for (Mark85Part part : Mark85Part.values()) {
            int max = maxDurabilityFor(part);
            int durability = storedDurabilityForLoose(part);
            // Example: 72 damage on 720 max health with a part max of 400 gives round(400 * 0.1 *
            // 0.78) = 31.
            int loss = Math.max(1, Math.round(max * damageRatio * 0.78F));
            this.storedDurabilities.put(
                    part,
                    Mth.m_14045_(durability - loss, 0, max)
            );
        }
    }

    private void applyHealthRatioToMissingDurabilities() {
        // Only parts with no stored value are filled. Health is clamped to at least 5%, so no part
        // starts at zero.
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

    public void setSuitState(Mark7SuitState state) {
        Mark7SuitState previous = suitState();
        if (previous != state) {
            // Leaving JARVIS_AUTO drops the combat target and the aim and stops navigation, so
            // nothing from autonomous combat carries into the next state.
            if (previous == Mark7SuitState.JARVIS_AUTO) {
                this.combatTarget = null;
                this.f_19804_.m_135381_(AIMING, false);
                m_146926_(0.0F); // Clear aim pitch.
                m_21573_().m_26573_();
            }
            // The phase timer restarts on every real state change. Setting the same state again
            // does nothing.
            this.phaseTicks = 0;
            this.f_19804_.m_135381_(STATE, state.ordinal());
            // Forced chunks are updated only on the server and after the first tick.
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
     * Standalone means a complete suit with no target, resting or under direct control. Flight and
     * rescue states are excluded.
     */
    public boolean isStandaloneSuit() {
        Mark7SuitState state = suitState();
        return getPartMask() == allPartsMask() && this.targetUuid == null
                && (state == Mark7SuitState.IDLE
                || state == Mark7SuitState.FULLY_EQUIPPED
                || state == Mark7SuitState.REMOTE_CONTROL
                || state == Mark7SuitState.DAMAGED);
    }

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
        // Parts still flying to or attaching onto a target are drawn as one suit while more than
        // one physical part is present.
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
     * Any version other than 43 is stored as 42.
     */
    public void setSuitVersion(int version) {
        this.f_19804_.m_135381_(
                SUIT_VERSION,
                version == 43 ? 43 : 42
        );
    }

    public SuitCombatDecision.Mode combatMode() {
        SuitCombatDecision.Mode[] values = SuitCombatDecision.Mode.values();
        // The synced ordinal is clamped, so an out-of-range value becomes the first or last mode
        // instead of throwing.
        int ordinal = Mth.m_14045_(
                this.f_19804_.m_135370_(TACTIC), 0, values.length - 1
        );
        return values[ordinal];
    }

    public float reserveRatio() {
        // The max with 1 keeps an empty or zero-capacity mask from dividing by zero.
        return Mth.m_14036_(this.f_19804_.m_135370_(RESERVE)
                        / (float) Math.max(1, AssemblyPower.capacity(getPartMask())),
                0.0F, 1.0F);
    }

    /**
     * The recall does nothing unless there is an owner in the same level and the requester is
     * allowed control.
     */
    public void emergencyRecall(LivingEntity owner, UUID requester) {
        if (owner == null || !canBeControlledBy(requester)
                || owner.m_9236_() != m_9236_()) {
            return;
        }

        // Version 43 suits and single parts fly as one unit with no launch delay. Other suits
        // split into separate parts.
        if (suitVersion() == 43 || physicalCount(getPartMask()) == 1) {
            callTo(owner, getPartMask(), requester);
            this.launchDelay = 0;
            this.emergencyApproachTicks = 200;
        } else {
            this.emergencyApproachTicks = 200;
            callSeparatedPartsTo(owner, getPartMask(), requester);
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Before the mask is defined, or when there is not exactly one physical part, the default
        // size is used. This also covers the call made during construction, while the data is not
        // ready yet.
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

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (PART_MASK.equals(key)) {
            // A change to the mask resizes the hitbox on both sides, because the size depends on
            // the part.
            m_6210_();
        }
    }

    public boolean aiming() {
        return this.f_19804_.m_135370_(AIMING);
    }

    public boolean aimingRight() {
        return this.f_19804_.m_135370_(AIM_RIGHT);
    }

    public boolean poweredFlight() {
        // A grounded entity never counts as flying. Called multi-part flight counts only for
        // version 43. The autonomous, remote and travel states count in any form.
        return !this.m_20096_() && (isCalled()
                && suitVersion() == 43
                && physicalCount(getPartMask()) > 1
                || suitState() == Mark7SuitState.JARVIS_AUTO
                || suitState() == Mark7SuitState.REMOTE_CONTROL
                || suitState() == Mark7SuitState.RENDEZVOUS
                || suitState() == Mark7SuitState.RESCUING
                || suitState() == Mark7SuitState.RETURNING);
    }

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

    private CompoundTag storedCircuits = new CompoundTag();

    public UUID assemblyId() {
        if (this.assemblyId == null) {
            this.assemblyId = m_20148_();
        }
        return this.assemblyId;
    }

    public float entryProgress(float partialTick) {
        // The partial tick is clamped so the value never goes beyond the last two entry progress
        // samples.
        return Mth.m_14179_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F),
                this.previousEntryProgress,
                this.entryProgress
        );
    }

    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    private Vec3 previousFlightPosition;
    private int stalledFlightTicks;
    private int recoveryTicks;
    private Vec3 recoveryDirection = Vec3.f_82478_;
    private boolean splitting;
    private boolean cannonLaunch;
    private boolean chunkForced;
    private boolean forcedTicking;
    private ChunkPos forwardChunk;
    private boolean restoreTickets;
    private int forcedChunkX;
    private int forcedChunkZ;
    private final EnumMap<Mark85Part, Integer> storedDurabilities =
            new EnumMap<>(Mark85Part.class);

    public boolean isCompactShell() {
        // Version 43 suits never use the compact shell.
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
}
