package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitWeathering;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import java.util.Comparator;
import java.util.EnumMap;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ENTRY_OPEN = SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135035_);

    private static final double ASSEMBLY_DISTANCE = 0.6D;
    private static final int MAX_REPAIR_TICKS = 180;

    private int emergencyApproachTicks;
    private UUID targetUuid;
    private UUID assemblyId;
    private CompoundTag storedCircuits = new CompoundTag();

    private int autonomousEnergy = 120000;
    private UUID ownerUuid;
    private int requestedMask;
    private int entryTicks;
    private int collisionSoundCooldown;
    private int repairTicks;
    private int launchDelay;
    private int entryCooldownTicks;
    private Vec3 parkedCenter;
    private Vec3 parkedOffset;
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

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
        if (entryTicks >= 1) {
            attachTo(nearest, getPartMask());
        }
    }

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
        Vec3 suitForward = horizontalLookFromYaw(m_146908_());
        Vec3 fromSuit = player.m_20182_().m_82546_(m_20182_());
        Vec3 horizontal = new Vec3(fromSuit.f_82479_, 0.0D, fromSuit.f_82481_);
        if (horizontal.m_82556_() < 0.001D) {
            return true;
        }
        return horizontal.m_82541_().m_82526_(suitForward) < -0.28D;
    }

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
        Vec3 lead = target.m_20184_().m_82490_(Math.min(3.0D, distance / 4.0D));
        Vec3 desiredPoint = aim.m_82549_(lead);
        Vec3 route = obstacleAwareRoute(m_20182_(), desiredPoint, desiredPoint.m_82546_(m_20182_()), target, Mark85Part.CHEST, distance, true);
        double speed = Math.min(target.f_19789_ > 2.5F || emergencyApproachTicks > 0 ? 12.0D : 8.0D,
                Math.min(Math.sqrt(Math.max(0.0D, distance - 0.2D) * 2.4D), distance * 0.65D));
        speed = Math.min(speed, Math.max(0.12D, route.m_82553_() * 0.75D));
        Vec3 desired = route.m_82556_() > 0.0001D ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        if (distance < 6.0D) {
            desired = desired.m_82549_(target.m_20184_().m_82490_(1.0D - distance / 6.0D));
        }
        Vec3 motion = m_20184_().m_165921_(desired, distance < 3.0D ? 0.75D : 0.38D);
        m_20256_(safeFlightMotion(recoverStalledFlight(motion, route)));
        Vec3 flight = m_20184_();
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

    private boolean canAttachTo(LivingEntity target) {
        if (target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity || target == null || !target.m_6084_() || target.m_9236_() != m_9236_()) {
            return false;
        }
        if (Mark85ServerEvents.hasBlockingArmor(target)) {
            return false;
        }
        ItemStack stack = Mark85Data.equipped(target);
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
        if (!Mark85Data.anyPartDeployed(stack)) {
            Mark85Data.data(stack).m_128473_("IndependentPower");
            Mark85Data.data(stack).m_128473_("AssemblyPowerRemainder");
            if (storedCircuits.m_128425_("SuitOS", 10)) {
                Mark85Data.data(stack).m_128365_("SuitOS", storedCircuits.m_128469_("SuitOS").m_6426_());
            }
        }

        Mark85Data.data(stack).m_128362_("AssemblyId", assemblyId());
        CompoundTag suitData = Mark85Data.data(stack);
        suitData.m_128405_("HealthyDeployedPlates", suitData.m_128451_("HealthyDeployedPlates") & ~applied);

        CompoundTag circuits = suitData.m_128469_("Circuits");
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            if ((applied & maskFor(circuit.part)) != 0 && storedCircuits.m_128425_(circuit.name(), 10)) {
                circuits.m_128365_(circuit.name(), storedCircuits.m_128469_(circuit.name()).m_6426_());
            }
        }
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
        Mark85Data.consumeEnergy(stack, Math.max(250, Integer.bitCount(applied) * 520));
        if (Mark85Data.remoteSuit(stack)) {
            ForcedSuitState.set(target, stack);
        }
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

    private void repairOnChargingStation() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        ensureDurabilityMap();
        boolean damaged = isBroken();
        if (m_9236_().m_8055_(m_20183_().m_7495_()).m_60713_((Block) ModBlocks.CHARGING_STATION.get())
                || m_9236_().m_8055_(m_20183_()).m_60713_((Block) ModBlocks.CHARGING_STATION.get())) {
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
        boolean onStation = m_9236_().m_8055_(feet.m_7495_()).m_60713_((Block) ModBlocks.CHARGING_STATION.get())
                || m_9236_().m_8055_(feet).m_60713_((Block) ModBlocks.CHARGING_STATION.get());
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
        collisionSoundCooldown = 34;
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, volume, pitch);
    }

    private void playDamageSound(float volume, float pitch) {
        if (collisionSoundCooldown > 0) {
            return;
        }
        collisionSoundCooldown = getPartMask() == allPartsMask() ? 28 : 58;
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, volume, pitch);
    }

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
        if (!m_9236_().f_46443_ && canBeControlledBy(owner) && isCalledTo(target)) {
            clearCall();
        }
    }
}
