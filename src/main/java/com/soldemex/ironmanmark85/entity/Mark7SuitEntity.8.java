package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.SuitCombatDecision;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> AIMING =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> AIM_RIGHT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> TACTIC =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RESERVE =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private CompoundTag storedCircuits = new CompoundTag();
    private UUID assemblyId;
    private Vec3 squadSeparation = Vec3.f_82478_;
    private int autonomousEnergy = 120_000;
    private int nextCombatShot;
    private int autonomousShots;
    private UUID ownerUuid;
    private BlockPos homePosition;
    private BlockPos homeGuardOrigin;
    private UUID rescueTarget;
    private boolean rescueCaught;
    private int entryCooldownTicks;
    private UUID combatTarget;
    private BlockPos radarAnchor;
    private long radarOrderUntil;

    private void tickJarvisAuto() {
        // A radar sortie ends when its order time has passed, when no target is set, or when the
        // target is gone or dead. The suit then returns home, or to the anchor when no home is
        // set.
        if (radarAnchor != null && (m_9236_().m_46467_() > radarOrderUntil || combatTarget == null
                || !(m_9236_() instanceof ServerLevel radarServer) || !(radarServer.m_8791_(combatTarget) instanceof LivingEntity combat)
                || !combat.m_6084_())) {
            radarReturn(ownerUuid, homePosition == null ? radarAnchor : homePosition);
            return;
        }
        if (homeGuardAssigned() && !homeGuardActive()) {
            homePark(homeGuardOrigin.m_7918_(5, -4, 5));
            return;
        }

        f_19804_.m_135381_(ASSEMBLY_PERCENT, 100);
        if (!(m_9236_() instanceof ServerLevel server)) return;
        if (f_19797_ % 10 == 0) f_19804_.m_135381_(RESERVE, autonomousEnergy);
        LivingEntity resolvedOwner = findOwner(server);
        // Home guards and radar sorties keep working without an online owner.
        LivingEntity owner = resolvedOwner == null && (homeGuardActive() || radarAnchor != null) ? this : resolvedOwner;
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_() || autonomousEnergy <= 0) {
            f_19804_.m_135381_(AIMING, false);
            setSuitState(Mark7SuitState.IDLE);
            m_20242_(false);
            m_20256_(m_20184_().m_82490_(0.5));
            return;
        }

        // Thrust scales with working legs. One leg caps the speed at 0.45 and is passed on to the
        // flight model, and no legs drops the suit out of flight.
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
        if (!validCombatTarget(target, owner)) {
            target = null;
            combatTarget = null;
        }
        // Target search runs once every 10 ticks, with the phase offset by entity id so a squad
        // does not scan on the same tick. Radar sorties and home guards keep the target they were
        // given.
        if (radarAnchor == null && !homeGuardActive() && f_19797_ % 10 == m_19879_() % 10) {
            List<Mark7SuitEntity> squad = server.m_6443_(Mark7SuitEntity.class, owner.m_20191_().m_82400_(48),
                    suit -> suit != this && suit.canBeControlledBy(ownerUuid) && suit.suitState() == Mark7SuitState.JARVIS_AUTO);
            // Lower score wins. Score is squared distance to the owner, plus 120 for each
            // squadmate already on the candidate, minus 600 if it is a mob targeting the owner,
            // minus 90 for the current target, plus 80 without line of sight. Example: a mob 10
            // blocks away that is hunting the owner scores 100 - 600 = -500, so it beats an idle
            // mob at 5 blocks, which scores 25.
            target = server.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(40),
                    candidate -> validCombatTarget(candidate, owner)).stream()
                    .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(owner)
                            + squad.stream().filter(suit -> candidate.m_20148_().equals(suit.combatTarget)).count() * 120L
                            - (candidate instanceof Mob mob && mob.m_5448_() == owner ? 600 : 0)
                            - (candidate.m_20148_().equals(combatTarget) ? 90 : 0)
                            + (m_142582_(candidate) ? 0 : 80))).orElse(null);
            combatTarget = target == null ? null : target.m_20148_();
        }

        // Retreat below 28% health, below 1,000 energy, with no working chest, or with both arms
        // down.
        boolean retreat = m_21223_() < m_21233_() * 0.28F || autonomousEnergy < 1_000
                || !operationalPart(Mark85Part.CHEST) || (!operationalPart(Mark85Part.LEFT_ARM) && !operationalPart(Mark85Part.RIGHT_ARM));
        SuitCombatDecision.Mode tactic = SuitCombatDecision.choose(target != null,
                target != null && m_142582_(target), retreat, owner.m_21223_() <= owner.m_21233_() * 0.3F,
                f_20916_ > 0);
        f_19804_.m_135381_(TACTIC, tactic.ordinal());
        f_19804_.m_135381_(AIMING, !retreat && target != null && m_142582_(target));
        f_19804_.m_135381_(AIM_RIGHT, operationalPart(Mark85Part.RIGHT_ARM));

        // Sixteen fixed orbit slots, 22.5 degrees apart, picked by the low four bits of the UUID,
        // so a suit keeps the same bearing around its target or owner on every tick. With bits 5
        // the slot sits at 112.5 degrees.
        double angle = (m_20148_().getLeastSignificantBits() & 15) * Math.PI / 8.0;
        Vec3 slot = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        Vec3 destination;
        if (!retreat && target != null) {
            double radius = tactic == SuitCombatDecision.Mode.EVADE ? 11.0 : 7.0;
            // The target is led by four ticks of its velocity, capped at 2 blocks. For example, a
            // speed of 1.5 per tick gives a raw lead of 6, and that is scaled down to 2.
            Vec3 lead = target.m_20184_().m_82490_(4.0);
            if (lead.m_82556_() > 4.0) lead = lead.m_82541_().m_82490_(2.0);
            // The extra 0 or 1 block of height comes from the id parity, so paired suits do not
            // share one altitude.
            destination = target.m_20182_().m_82549_(lead).m_82549_(slot.m_82490_(radius)).m_82520_(0.0, 2 + (m_19879_() & 1), 0.0);
            if (tactic == SuitCombatDecision.Mode.REPOSITION) {
                Vec3 flank = new Vec3(-slot.f_82481_, 0.0, slot.f_82479_);
                destination = target.m_20182_().m_82549_(flank.m_82490_(6.0)).m_82520_(0.0, 3.0, 0.0);
            }
            // While the owner is at or below 30% health, the suit places itself 2.5 blocks from
            // the owner toward the target and stops orbiting.
            if (radarAnchor == null && owner.m_21223_() <= owner.m_21233_() * 0.3F) {
                Vec3 danger = target.m_20182_().m_82546_(owner.m_20182_()).m_82541_();
                destination = owner.m_20182_().m_82549_(danger.m_82490_(2.5)).m_82520_(0.0, 0.8, 0.0);
            }
            Vec3 aim = target.m_146892_().m_82546_(m_146892_());
            // The atan2 result is converted to degrees, with 90 subtracted to match the entity yaw
            // convention. Yaw turns at most 9 degrees per tick, while pitch snaps at once.
            m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(aim.f_82481_, aim.f_82479_) * 57.2957763671875) - 90F, 9F));
            m_146926_((float) (-Mth.m_14136_(aim.f_82480_, aim.m_165924_()) * 57.2957763671875));
            // A shot needs all of these: no emergency, cooldown elapsed, at least 420 energy,
            // target within 24 blocks (576 squared), line of sight, facing within about 20 degrees
            // (dot > 0.94), and one working arm.
            if (!storedCircuits.m_128471_("EmergencyActive") && f_19797_ >= nextCombatShot && autonomousEnergy >= 420
                    && m_20280_(target) < 576.0 && m_142582_(target)
                    && m_20154_().m_82526_(target.m_146892_().m_82546_(m_146892_()).m_82541_()) > 0.94
                    && (operationalPart(Mark85Part.LEFT_ARM) || operationalPart(Mark85Part.RIGHT_ARM))) {
                // This provisional 5-tick cooldown stops a blocked line from retrying every tick.
                // The cooldown is set again below once a shot fires.
                nextCombatShot = f_19797_ + 5;
                Vec3 side = horizontalLookFromYaw(m_146908_()).m_82537_(new Vec3(0, 1, 0));
                Vec3 start = m_146892_().m_82520_(0.0, -0.35, 0.0).m_82549_(side.m_82490_(operationalPart(Mark85Part.RIGHT_ARM) ? 0.38 : -0.38));
                Vec3 end = target.m_146892_();
                LivingEntity shotTarget = target;
                // Any entity that is not a valid target, and that crosses the beam's slightly
                // inflated line, cancels the shot. No energy is spent when this happens.
                boolean friendlyInLine = server.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.4),
                        candidate -> candidate != this && candidate != shotTarget && !validCombatTarget(candidate, owner)).stream()
                        .anyMatch(candidate -> candidate.m_20191_().m_82400_(0.3).m_82371_(start, end).isPresent());
                boolean clearMuzzle = server.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
                if (!friendlyInLine && clearMuzzle) {
                // The shot counter picks the weapon. Every 5th shot is a unibeam if energy is over
                // 6,000 and the target has more than 30 max health. Otherwise every 3rd shot is a
                // laser. Shot 15 can therefore be either.
                Mark85Weapon weapon = (++autonomousShots % 5 == 0) && autonomousEnergy > 6_000 && target.m_21233_() > 30F
                        ? Mark85Weapon.UNIBEAM : autonomousShots % 3 == 0 ? Mark85Weapon.LASER : Mark85Weapon.REPULSOR;
                // Missiles only for a player owner and when nothing but the target stands near it.
                boolean missile = autonomousShots % 4 == 0 && m_20280_(target) > 100.0
                        && autonomousEnergy > 2_000 && resolvedOwner instanceof ServerPlayer
                        && server.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(6.0),
                        candidate -> candidate != shotTarget && !validCombatTarget(candidate, owner)).isEmpty();
                int cost = missile ? 1_700 : weapon.energyCost();
                // The counter has already advanced when energy runs short, so the next attempt
                // takes a different weapon slot.
                if (autonomousEnergy < cost) return;
                // The cooldown varies by weapon, plus a 0 to 3 tick id jitter to stagger a squad.
                nextCombatShot = f_19797_ + (missile ? 46 : weapon == Mark85Weapon.UNIBEAM ? 64
                        : weapon == Mark85Weapon.LASER ? 9 : 24) + (m_19879_() & 3);
                float intrusion = storedCircuits.m_128469_("SuitOS").m_128457_("Intrusion");
                float damage = weapon.damage()
                        * SuitPowerMode.byId(storedCircuits.m_128451_("PowerMode")).weapon
                        * (intrusion >= .65F ? .7F : 1F);
                if (missile) {
                    Mark85HomingMissileEntity projectile = (Mark85HomingMissileEntity) ModEntities.HOMING_MISSILE.get().m_20615_(server);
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
                Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this),
                        new BeamVisualPacket(start, end, weapon.ordinal(), 1.0F));
                server.m_5594_(null, m_20183_(), SoundEvents.f_11928_, SoundSource.NEUTRAL, 0.5F, 1.4F);
                }
            }
        } else {
            combatTarget = null;
            m_146926_(m_146909_() * 0.8F);
            destination = (homeGuardActive() ? Vec3.m_82539_(homeGuardOrigin) : owner.m_20182_()).m_82549_(slot.m_82490_(retreat ? 5.0 : 3.0))
                    .m_82520_(0.0, retreat ? 0.2 : 1.5, 0.0);
        }
        Vec3 delta = destination.m_82546_(m_20182_());
        // Routing is skipped within 0.1 blocks of the destination, because normalizing a near-zero
        // vector is unstable.
        Vec3 route = delta.m_82556_() > 0.01
                ? obstacleAwareRoute(m_20182_(), destination, delta.m_82541_(), owner, Mark85Part.CHEST, delta.m_82553_(), true)
                : Vec3.f_82478_;
        // Speed slows in proportion to distance, at 0.16 per block, and is capped by the leg count
        // and retreat.
        Vec3 desired = route.m_82541_().m_82490_(Math.min(thrusters == 1 ? 0.45 : retreat ? 0.7 : 1.15, delta.m_82553_() * 0.16));
        // Separation is recomputed every 5 ticks and held between updates. Each nearby squadmate
        // pushes with a strength inversely proportional to distance, floored at 0.3. The total is
        // capped at 0.30.
        if (f_19797_ % 5 == 0) {
            squadSeparation = Vec3.f_82478_;
            for (Mark7SuitEntity other : server.m_6443_(Mark7SuitEntity.class, m_20191_().m_82400_(2),
                    candidate -> candidate != this && candidate.canBeControlledBy(ownerUuid))) {
                Vec3 away = m_20182_().m_82546_(other.m_20182_());
                // Overlapping suits use their slot direction, so they still split apart.
                if (away.m_82556_() < .001) away = slot;
                squadSeparation = squadSeparation.m_82549_(away.m_82541_().m_82490_(.15 / Math.max(.3, away.m_82553_())));
            }
            if (squadSeparation.m_82556_() > .09) squadSeparation = squadSeparation.m_82541_().m_82490_(.30);
        }
        m_20256_(Mark85ServerEvents.autonomousMark42Flight(m_20184_(),
                desired.m_82490_(SuitPowerMode.byId(storedCircuits.m_128451_("PowerMode")).thrust).m_82549_(squadSeparation),
                m_146908_(), m_20186_(), thrusters == 1, m_20072_()));
        if (f_19797_ % 3 == 0 && !m_20096_()) {
            server.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + .1, m_20189_(), 1, .13, 0, .13, .01);
        }
        autonomousEnergy = Math.max(0, autonomousEnergy - 2);
        // A retreating suit within 2 blocks of its destination lands and idles.
        if (retreat && delta.m_82556_() < 4.0) {
            setSuitState(Mark7SuitState.IDLE);
            m_20242_(false);
            m_20256_(Vec3.f_82478_);
        }
        // Forces a velocity sync, because motion is set directly each tick.
        f_19864_ = true;
    }

    private boolean operationalPart(Mark85Part part) {
        // A part works only when it is present, has durability, and none of its stored circuits
        // has a tripped breaker or a voltage of 0.01 or less. A circuit with no stored tag does
        // not block the part.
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
        // Only a complete, unbroken, powered suit that is idle, equipped or in auto mode may
        // answer.
        if (!(m_9236_() instanceof ServerLevel server) || getPartMask() != allPartsMask() || isBroken()
                || entryCooldownTicks > 0 || autonomousEnergy < 1_000
                || (suitState() != Mark7SuitState.IDLE && suitState() != Mark7SuitState.FULLY_EQUIPPED && suitState() != Mark7SuitState.JARVIS_AUTO)) {
            return false;
        }
        // An existing rescue target overrides the owner lookup. The owner must be a player in the
        // same level within 192 blocks.
        LivingEntity owner = rescueTarget == null ? findOwner(server) : server.m_7654_().m_6846_().m_11259_(rescueTarget);
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != m_9236_() || !owner.m_6084_()
                || owner.m_20280_(this) > 192.0 * 192.0) {
        return false;
    }
        // A rescue triggers either at 25% health or less while hurt, or when falling more than 4
        // blocks at over 0.35 downward speed.
        if (!(owner.m_21223_() <= owner.m_21233_() * .25F && owner.f_20916_ > 0
                || owner.f_19789_ > 4F && owner.m_20184_().f_82480_ < -0.35)) return false;
        ItemStack worn = Mark85Data.equipped(player);
        // No rescue while the player already wears a deployed or active suit.
        if (!worn.m_41619_() && (Mark85Data.anyPartDeployed(worn) || Mark85Data.mode(worn) != 0)) return false;
        long now = server.m_46467_();
        // A 120-tick marker on the player stops several suits or repeat triggers from firing at
        // once.
        if (owner.getPersistentData().m_128454_("Mark42RescueUntil") > now) return false;
        // Every eligible suit runs the same search. The nearest one wins, with ties broken by
        // entity id, so exactly one suit passes the check below.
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
        owner.getPersistentData().m_128356_("Mark42RescueUntil", now + 120L);
        player.m_5661_(Component.m_237115_("message.ironmanmark85.emergency_assist"), true);
        return true;
    }

    public int maintenanceEnergy() { return autonomousEnergy; }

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
            // A missing part reports 0. Durability is a float fraction, so max durability must be
            // non-zero.
            tag.m_128350_(part.key(), (getPartMask() & maskFor(part)) != 0
                    ? storedDurabilityForLoose(part) / (float) maxDurabilityFor(part) : 0F);
        }
        return tag;
    }

    public void setPowerPriority(int mode) {
        // byId normalizes the mode, and the stored ordinal is mirrored into the SuitOS tag.
        storedCircuits.m_128405_("PowerMode", SuitPowerMode.byId(mode).ordinal());
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        os.m_128405_("PowerMode", storedCircuits.m_128451_("PowerMode"));
        storedCircuits.m_128365_("SuitOS", os);
    }

    public boolean fieldAid() {
        // The cost is 2.5% of capacity. For example, a capacity of 40,000 costs 1,000.
        int cost = 250 * AssemblyPower.capacity(getPartMask()) / 10_000;
        if (storedCircuits.m_128451_("AidCooldown") > 0 || autonomousEnergy < cost) return false;
        autonomousEnergy -= cost;
        storedCircuits.m_128405_("AidTicks", 400);
        storedCircuits.m_128405_("AidCooldown", 1_200);
        return true;
    }

    private long serverTime() { return m_9236_().m_46467_(); }

    public void offerIntrusion(UUID attacker, float strength) {
        if (getPartMask() != allPartsMask()) return;
        CompoundTag os = storedCircuits.m_128469_("SuitOS");
        // Quarantine blocks intrusions. A different attacker is ignored within 25 ticks of the
        // last contact, while the same attacker refreshes the contact.
        if (os.m_128451_("Quarantine") > 0 || os.m_128403_("Attacker") && !os.m_128342_("Attacker").equals(attacker)
                && serverTime() - os.m_128454_("Contact") < 25L) return;
        os.m_128362_("Attacker", attacker); os.m_128356_("Contact", serverTime());
        os.m_128350_("Strength", strength); storedCircuits.m_128365_("SuitOS", os);
    }

}
