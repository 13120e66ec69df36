package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.block.Mark2SuitStationBlock;
import com.soldemex.ironmanmark85.entity.IronSpiderWebEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitState;
import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.item.ElectricArrowItem;
import com.soldemex.ironmanmark85.item.EnergyShield;
import com.soldemex.ironmanmark85.item.EquipmentChangePermit;
import com.soldemex.ironmanmark85.item.FlightApproachPhysics;
import com.soldemex.ironmanmark85.item.FlightImpactPhysics;
import com.soldemex.ironmanmark85.item.FlightTurnLimiter;
import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.MechanicalPartLayout;
import com.soldemex.ironmanmark85.item.MjolnirItem;
import com.soldemex.ironmanmark85.item.NanoforgeCost;
import com.soldemex.ironmanmark85.item.NanoforgeMaterials;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.item.PlateBreakTransition;
import com.soldemex.ironmanmark85.item.ReactorProfile;
import com.soldemex.ironmanmark85.item.RemoteSuitBinding;
import com.soldemex.ironmanmark85.item.SuitDamageModel;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitResourceBalance;
import com.soldemex.ironmanmark85.item.SuitWeathering;
import com.soldemex.ironmanmark85.item.VisorSystems;
import com.soldemex.ironmanmark85.item.WebRopeConstraint;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.network.packet.Mark42WearerStatusPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85FlightPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85RepairPacket;
import com.soldemex.ironmanmark85.physics.SuitFlightDynamics;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The worn suit on the server: actions from the client, deployment of the standalone suits, the suit's
 * own tick, its weapons and damage model, repair and the nanoforge, and the jet flight and navigation.
 */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class Mark85ServerEvents {
    /**
     * Holds only static handlers and state; never instantiated.
     */
    private Mark85ServerEvents() {
    }

    /**
     * A called assembly keeps its claim on the wearer for 200 ticks (10 s): until then
     * Mark7SuitEntity.canAttachTo turns away pieces of any other assembly.
     */
    private static final long INBOUND_TICKS = 200L;

    /**
     * Mark7SuitRenderer draws the selection flash while 0 to 20 ticks of it remain.
     */
    private static final long SELECTION_FLASH_TICKS = 20L;

    /**
     * Mark42WearerStatusPacket.decode refuses a roster of more than 256 entries.
     */
    private static final int ROSTER_LIMIT = 256;

    /**
     * A released suit stands 1.2 blocks ahead of its wearer, facing the same way: clear of the
     * wearer's box, so the rear entry (Mark7SuitEntity.tryNearbyEntry) does not take them back in
     * at once, and with its open back toward them.
     */
    private static final double RELEASE_DISTANCE = 1.2D;

    /**
     * Loose parts called to stand by form the suit 1.5 blocks behind the owner, outside their box.
     */
    private static final double STANDBY_DISTANCE = 1.5D;

    /**
     * Pressure of one forced-lock command on a suit its sender does not own, in IntrusionLogic's
     * 0..2 scale: 1.0 raises the meter by 0.014 per step while the link lasts.
     */
    private static final float INTRUSION_STRENGTH = 1.0F;

    /** The assembly chosen with SHIFT_DEPLOY; only this class reads it. */
    private static final String SELECTED_ASSEMBLY = "SelectedAssembly";
    /**
     * Flag in a target's persistent data, set when forceSuit makes it wear a forced suit.
     */
    private static final String FORCED_TARGET = "ironmanmark85Mark7ForcedTarget";
    /**
     * Per-wearer lock on a forced suit: while true, MARK7_EMERGENCY_ESCAPE leaves the wearer
     * inside. Only the suit's strict owner flips it.
     */
    private static final String FORCED_LOCKED = "ironmanmark85Mark7ForcedLocked";
    /** Set while the jets hold the player up, so only this class gives their gravity back. */
    private static final String JET_GRAVITY = "ironmanmark85JetGravity";

    /**
     * An equipment change the suit makes itself: the tick it was made on, the slot and the stack
     * the slot holds afterwards (the empty stack when the slot was emptied).
     */
    private record Permit(int tick, EquipmentSlot slot, ItemStack to) {
    }

    /**
     * Weak keys let unloaded entities drop out, as in ForcedSuitState.
     */
    private static final Map<LivingEntity, Permit> PERMITS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Runs one action of Mark85ActionPacket; weapon ids go to handleWeaponAction, flight ids to
     * handleFlightAction, and unknown ids do nothing.
     */
    public static void handleAction(ServerPlayer player, int action) {
        // Runs on the server with the action id exactly as the client sent it.
        switch (action) {
            case Mark85ActionPacket.TOGGLE_DEPLOY -> toggleDeploy(player);
            case Mark85ActionPacket.TOGGLE_HELMET -> toggleHelmet(player);
            case Mark85ActionPacket.TOGGLE_ATTACK -> toggleAttack(player);
            case Mark85ActionPacket.TOGGLE_FLIGHT, Mark85ActionPacket.CANCEL_NAVIGATION ->
                    handleFlightAction(player, action);
            case Mark85ActionPacket.CYCLE_WEAPON, Mark85ActionPacket.TOGGLE_SHIELD,
                    Mark85ActionPacket.FIRE_UNIBEAM, Mark85ActionPacket.FIRE_MISSILE,
                    Mark85ActionPacket.SELF_DESTRUCT -> handleWeaponAction(player, action);
            case Mark85ActionPacket.MARK7_EMERGENCY_ESCAPE -> emergencyEscape(player);
            case Mark85ActionPacket.TOGGLE_FORCED_LOCK -> toggleForcedLocks(player);
            case Mark85ActionPacket.TOGGLE_JARVIS_MODE -> toggleJarvisMode(player);
            case Mark85ActionPacket.TOGGLE_REMOTE -> toggleRemote(player);
            case Mark85ActionPacket.SHIFT_DEPLOY -> selectNextAssembly(player);
            case Mark85ActionPacket.CALL_STANDBY -> callStandby(player);
            case Mark85ActionPacket.TOGGLE_OPTICAL_STEALTH -> toggleOpticalStealth(player);
            default -> {
                // Every id not named above is read as TOGGLE_PART_BASE plus a part ordinal.
                int part = action - Mark85ActionPacket.TOGGLE_PART_BASE;
                // Both bounds are checked, so an id below the base or past the last part does
                // nothing instead of indexing out of range.
                if (part >= 0 && part < Mark85Part.values().length) {
                    togglePart(player, Mark85Part.values()[part]);
                }
            }
        }
    }

    /**
     * A Mark 7 is taken off as a standalone suit, or its assembly is called onto the wearer. A nano
     * suit builds (mode 1) or stores (mode 2) over Mark85Data's build and store ticks. The Mark 2
     * comes and goes only at its station.
     */
    private static void toggleDeploy(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        // No suit, a suit someone else forced on the player, or a Mark 2 (which only its station
        // builds and stores): nothing to do.
        if (stack.m_41619_() || forcedByOther(player, stack) || Mark85Data.isMark2(stack)) {
            return;
        }
        if (Mark85Data.isMark7(stack)) {
            // Mark 7: any part out sends every deployed part off as one suit; none out calls the
            // whole chosen assembly, mask 0.
            if (Mark85Data.anyPartDeployed(stack)) {
                releaseMark7(player, stack, deployedMask(stack));
            } else {
                callAssembly(player, stack, 0);
            }
            return;
        }
        // A running sequence finishes first.
        if (Mark85Data.mode(stack) != 0) {
            return;
        }
        if (Mark85Data.anyPartDeployed(stack)) {
            // Storing takes everything that is out; tickSequence runs it to the end.
            Mark85Data.setMode(stack, 2);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.55F, 1.25F);
        } else if (!Mark85Data.arcOffline(stack)) {
            Mark85Data.setMode(stack, 1);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.65F);
        }
    }

    /**
     * One part on or off. A Mark 7 part leaves as a loose part or is called from the assembly; a
     * nano part forms or dissolves at once.
     */
    private static void togglePart(ServerPlayer player, Mark85Part part) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_() || forcedByOther(player, stack) || Mark85Data.isMark2(stack)) {
            return;
        }
        if (Mark85Data.isMark7(stack)) {
            if (Mark85Data.partDeployed(stack, part)) {
                // The chest leaves together with the reactor plate it carries.
                releaseMark7(player, stack, Mark7SuitEntity.physicalMask(part) & deployedMask(stack));
            } else {
                // A missing part is called from the chosen assembly with just its own bit.
                callAssembly(player, stack, Mark7SuitEntity.maskFor(part));
            }
            return;
        }
        // Nano parts wait while a build or store sequence is running.
        if (Mark85Data.mode(stack) != 0) {
            return;
        }
        boolean deploy = !Mark85Data.partDeployed(stack, part);
        // Only forming needs power; a part dissolves on a dead reactor too.
        if (deploy && Mark85Data.arcOffline(stack)) {
            return;
        }
        // A full deployment is split first, so the one part can go without the others.
        if (Mark85Data.transformed(stack)) {
            Mark85Data.splitFullDeployment(stack);
        }
        Mark85Data.setPartDeployed(stack, part, deploy);
        if (deploy && part == Mark85Part.HELMET) {
            // A formed helmet closes over the face, starting from open.
            Mark85Data.setHelmetOpen(stack, false);
            Mark85Data.setHelmetOpening(stack, false);
            Mark85Data.setHelmetAnim(stack, 0);
        }
    }

    /**
     * Opens or closes the deployed helmet. A motion reversed halfway starts from where it is: the
     * renderers read anim / HELMET_TICKS as the progress of the opening and 1 minus that of the
     * closing, so the counter is mirrored.
     */
    private static void toggleHelmet(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_() || !Mark85Data.partDeployed(stack, Mark85Part.HELMET)) {
            return;
        }
        boolean open = !Mark85Data.helmetOpen(stack);
        // Clamped so a count past its end mirrors to 0, never to a negative value. With
        // HELMET_TICKS of 20, a closing reversed at 5 (three quarters still open) starts opening
        // at 15, also three quarters open.
        int anim = Math.min(Mark85Data.helmetAnim(stack), Mark85Data.HELMET_TICKS);
        Mark85Data.setHelmetOpen(stack, open);
        Mark85Data.setHelmetOpening(stack, open);
        Mark85Data.setHelmetAnim(stack, Mark85Data.HELMET_TICKS - anim);
    }

    /**
     * Attack mode needs a deployed part; Mark85Data drops it when the last part goes.
     */
    private static void toggleAttack(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }
        // Turning attack mode off always works; turning it on needs a part out.
        if (Mark85Data.attackMode(stack)) {
            Mark85Data.setAttackMode(stack, false);
        } else if (Mark85Data.anyPartDeployed(stack)) {
            Mark85Data.setAttackMode(stack, true);
        }
    }

    /**
     * A Mark 86 toggles its own optics; any other stack, the empty one included, toggles whatever
     * is worn on the head.
     */
    private static void toggleOpticalStealth(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        long now = player.m_9236_().m_46467_();
        if (Mark85Data.isMark86(stack)) {
            Mark86Optics.toggle(stack, now);
        } else {
            OpticalConcealment.toggleGlasses(player.m_6844_(EquipmentSlot.HEAD), now);
        }
    }

    /**
     * The wearer of a forced suit gets out of it unless its owner locked it; the suit stays behind
     * as a standalone suit. A Mark 7 owner calls the assembly in emergency mode instead: whole or
     * split, with no launch delay (Mark7SuitEntity.emergencyRecall).
     */
    private static void emergencyEscape(ServerPlayer player) {
        ItemStack forced = ForcedSuitState.get(player);
        if (!forced.m_41619_()) {
            // A wearer locked in by the owner gets nothing from the escape.
            if (!player.getPersistentData().m_128471_(FORCED_LOCKED)) {
                // releaseMark7 places the parts under the forced stack's owner, not the wearer, so
                // the owner gets the suit back.
                releaseMark7(player, forced, deployedMask(forced));
                ForcedSuitState.clear(player);
            }
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        if (!Mark85Data.isMark7(stack)) {
            return;
        }
        List<Mark7SuitEntity> pieces = chosenAssembly(player, stack);
        // The claim is set before any piece is recalled, so it is in place whatever the pieces do
        // during the recall.
        if (!pieces.isEmpty()) {
            markInbound(player, stack, pieces.get(0).assemblyId());
        }
        for (Mark7SuitEntity piece : pieces) {
            piece.emergencyRecall(player, player.m_20148_());
        }
    }

    /**
     * Locks every wearer of the player's forced suits in this level, or unlocks them all when all
     * are locked already.
     */
    private static void toggleForcedLocks(ServerPlayer player) {
        List<LivingEntity> wearers = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof LivingEntity living && ownsForcedSuit(player, living)) {
                wearers.add(living);
            }
        }
        // Lock unless every wearer is already locked: a mixed set all become locked, a fully
        // locked set all unlock, and an empty set changes nothing.
        boolean lock = wearers.stream().anyMatch(wearer -> !wearer.getPersistentData().m_128471_(FORCED_LOCKED));
        for (LivingEntity wearer : wearers) {
            wearer.getPersistentData().m_128379_(FORCED_LOCKED, lock);
        }
    }

    /**
     * The chosen assembly's complete suits go to JARVIS_AUTO, or back to standing by when they are
     * in it already.
     */
    private static void toggleJarvisMode(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (!Mark85Data.isMark7(stack)) {
            return;
        }
        for (Mark7SuitEntity suit : chosenAssembly(player, stack)) {
            // A suit in JARVIS_AUTO goes back to FULLY_EQUIPPED, and the call updateSuitAbilities
            // uses to take a player's gravity away is made with false, giving it back.
            if (suit.suitState() == Mark7SuitState.JARVIS_AUTO) {
                suit.setSuitState(Mark7SuitState.FULLY_EQUIPPED);
                suit.m_20242_(false);
            } else if (suit.isStandaloneSuit() && (suit.suitState() == Mark7SuitState.IDLE
                    || suit.suitState() == Mark7SuitState.FULLY_EQUIPPED)) {
                // Only standalone suits that stand idle or fully equipped switch to JARVIS_AUTO;
                // loose parts and suits busy in another state are skipped.
                suit.setSuitState(Mark7SuitState.JARVIS_AUTO);
            }
        }
    }

    /**
     * Remote control of a complete suit, for a wearer out of the suit. It takes the suit that
     * applyFlightInput drives with the pilot's input: the nearest complete standalone suit of the worn
     * version in the box around the player. Letting go brakes the suit and parks it where it is.
     */
    private static void toggleRemote(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (!Mark85Data.isMark7(stack) || forcedByOther(player, stack)) {
            return;
        }
        int version = Mark85Data.getSuitVersion(stack);
        // Gathered before the branch: letting go needs every suit in REMOTE_CONTROL, taking
        // control needs the nearest one.
        List<Mark7SuitEntity> suits = player.m_284548_().m_6443_(Mark7SuitEntity.class, searchBox(player),
                suit -> suit.m_6084_() && suit.canBeControlledBy(player.m_20148_())
                        && suit.isStandaloneSuit() && suit.suitVersion() == version);
        if (Mark85Data.remoteControl(stack)) {
            Mark85Data.setRemoteControl(stack, false);
            for (Mark7SuitEntity suit : suits) {
                if (suit.suitState() == Mark7SuitState.REMOTE_CONTROL) {
                    // Each suit is sent to where it already is with zero velocity, which brakes
                    // and parks it.
                    suit.remoteTo(suit.m_20182_(), Vec3.f_82478_);
                }
            }
        } else if (!Mark85Data.anyPartDeployed(stack)) {
            // Taking control needs the wearer out of the suit, so any deployed part ignores the
            // request. The flag is set only when a suit is found, so the stack never claims
            // control with nothing to drive.
            suits.stream().min(Comparator.comparingDouble(suit -> suit.m_20280_(player))).ifPresent(suit -> {
                Mark85Data.setRemoteControl(stack, true);
                suit.setSuitState(Mark7SuitState.REMOTE_CONTROL);
            });
        }
    }

    /**
     * Chooses the next of the player's Mark 7 assemblies, in the order of their ids, and flashes
     * its pieces; after the last one the choice goes back to AUTO (number 0), the nearest assembly.
     */
    private static void selectNextAssembly(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (!Mark85Data.isMark7(stack)) {
            return;
        }
        List<Mark7SuitEntity> suits = controlledSuits(player, stack);
        // distinct and sorted give a fixed order by assembly id, so repeated presses walk the same
        // cycle. With three assemblies and the second chosen, next is 2; with the third chosen,
        // next is 3, past the end, and AUTO follows.
        List<UUID> assemblies = suits.stream().map(Mark7SuitEntity::assemblyId).distinct().sorted().toList();
        CompoundTag data = Mark85Data.data(stack);
        // A choice that is no longer found counts as AUTO, so the next one is the first.
        int next = (data.m_128403_(SELECTED_ASSEMBLY)
                ? assemblies.indexOf(data.m_128342_(SELECTED_ASSEMBLY)) : -1) + 1;
        long now = player.m_9236_().m_46467_();
        // Past the last assembly, which is also the case when none is found: back to AUTO, number
        // 0, with an empty flash list.
        if (next >= assemblies.size()) {
            data.m_128473_(SELECTED_ASSEMBLY);
            data.m_128405_("SelectedAssemblyNumber", 0);
            data.m_128405_("SelectedAssemblyVersion", 0);
            data.m_128385_("SelectionFlashEntities", new int[0]);
            // The flash ends at once, so nothing flashes for AUTO.
            data.m_128356_("SelectionFlashUntil", now);
            return;
        }
        UUID chosen = assemblies.get(next);
        List<Mark7SuitEntity> pieces = suits.stream().filter(suit -> suit.assemblyId().equals(chosen)).toList();
        data.m_128362_(SELECTED_ASSEMBLY, chosen);
        // Shown numbers count from 1; 0 stays reserved for AUTO.
        data.m_128405_("SelectedAssemblyNumber", next + 1);
        // pieces cannot be empty: chosen was taken from these same suits.
        data.m_128405_("SelectedAssemblyVersion", pieces.get(0).suitVersion());
        data.m_128385_("SelectionFlashEntities", pieces.stream().mapToInt(Entity::m_19879_).toArray());
        data.m_128356_("SelectionFlashUntil", now + SELECTION_FLASH_TICKS);
    }

    /**
     * Calls the chosen assembly to stand by: a complete suit lands ahead of the owner, open for
     * entry (Mark7SuitEntity.beginRendezvous); loose parts hold their places of the suit behind
     * the owner.
     */
    private static void callStandby(ServerPlayer player) {
        ItemStack stack = Mark85Data.equipped(player);
        if (!Mark85Data.isMark7(stack)) {
            return;
        }
        // STANDBY_DISTANCE against the horizontal facing; every loose part gets the same backward
        // shift.
        Vec3 behind = forward(player).m_82490_(-STANDBY_DISTANCE);
        for (Mark7SuitEntity piece : chosenAssembly(player, stack)) {
            // Only a piece carrying every part counts as a complete suit and lands for entry.
            if (piece.getPartMask() == Mark7SuitEntity.allPartsMask()) {
                piece.beginRendezvous(player);
            } else {
                Vec3 place = Mark7SuitEntity.getAttachmentTarget(player, piece.primaryPart());
                piece.remoteTo(player.m_20182_(), place.m_82546_(player.m_20182_()).m_82549_(behind));
            }
        }
    }

    /**
     * Deploys toward the entity with this network id: wheel index 0 sends the whole suit and 1 to 7
     * the part of ordinal index - 1; -1 is the forced-lock command on a wearer of a remote Mark 7.
     */
    public static void handleTargetDeploy(ServerPlayer player, int targetEntityId, int wheelIndex) {
        // No entity with this id, a non-living one or a dead one ends the command here.
        if (!(player.m_284548_().m_6815_(targetEntityId) instanceof LivingEntity target) || !target.m_6084_()) {
            return;
        }
        if (wheelIndex == -1) {
            forcedLockCommand(player, target);
        } else if (wheelIndex >= 0 && wheelIndex <= Mark85Part.values().length) {
            // The upper bound is inclusive, as index 0 is the whole suit: with seven parts, 7 is
            // valid and means ordinal 6. Negative indexes other than -1 do nothing.
            deployToTarget(player, target, wheelIndex);
        }
    }

    /**
     * The Mark 42 radial's deployment onto a listed wearer; part 0 is the whole suit, 1 to 7 the
     * part of ordinal part - 1.
     */
    public static void handlePlayerTargetDeploy(ServerPlayer player, UUID target, int part) {
        // No target, a non-living one or a dead one ends the request.
        if (player.m_284548_().m_8791_(target) instanceof LivingEntity living && living.m_6084_()) {
            deployToTarget(player, living, part);
        }
    }

    /**
     * Answers the Mark 42 radial with every online player and every wearer of the requester's
     * forced suits in the requester's level: the parts each one has deployed (bit 1 << ordinal) and
     * whether the suit worn is the requester's remote suit. At most ROSTER_LIMIT entries.
     */
    public static void sendDeploymentRoster(ServerPlayer player) {
        List<Mark42WearerStatusPacket.Entry> entries = new ArrayList<>();
        // Online players come first, then the non-player wearers in this level. The cap is checked
        // before each add, so the list never exceeds ROSTER_LIMIT and wearers are the first to be
        // cut.
        for (ServerPlayer wearer : player.f_8924_.m_6846_().m_11314_()) {
            if (entries.size() >= ROSTER_LIMIT) {
                break;
            }
            entries.add(wearerStatus(player, wearer));
        }
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entries.size() >= ROSTER_LIMIT) {
                break;
            }
            // Players were listed in the first loop; skipping them here keeps a forced player from
            // appearing twice.
            if (entity instanceof LivingEntity living && !(living instanceof Player)
                    && ownsForcedSuit(player, living)) {
                entries.add(wearerStatus(player, living));
            }
        }
        // Only the requester receives the roster.
        Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Mark42WearerStatusPacket(entries));
    }

    /**
     * One roster row: the wearer's UUID, its deployed mask (0 with no suit), and whether the
     * viewer strictly owns the remote suit it wears.
     */
    private static Mark42WearerStatusPacket.Entry wearerStatus(ServerPlayer viewer, LivingEntity wearer) {
        ItemStack stack = Mark85Data.equipped(wearer);
        boolean owned = !stack.m_41619_() && Mark85Data.remoteSuit(stack)
                && Mark85Data.strictlyOwnedBy(stack, viewer.m_20148_());
        return new Mark42WearerStatusPacket.Entry(wearer.m_20148_(),
                stack.m_41619_() ? 0 : deployedMask(stack), owned);
    }

    /**
     * Sends the player's suit, or one part of it, onto the target. A Mark 7 assembly flies to it
     * and locks on; a target without a suit first gets a forced suit of the assembly's version,
     * owned by the player. A Mark 86 sends the nearest of its standalone suits.
     */
    private static void deployToTarget(ServerPlayer player, LivingEntity target, int wheelIndex) {
        ItemStack own = Mark85Data.equipped(player);
        // Mask 0 asks for the whole suit; otherwise wheel index 3, say, asks for the part of
        // ordinal 2.
        int mask = wheelIndex == 0 ? 0 : Mark7SuitEntity.maskFor(Mark85Part.values()[wheelIndex - 1]);
        // A Mark 86 skips the armour check and the assembly choice: the nearest Mark 86 the player
        // controls answers.
        if (Mark85Data.isMark86(own)) {
            player.m_284548_().m_6443_(Mark86SuitEntity.class, searchBox(player),
                            suit -> suit.m_6084_() && suit.canBeControlledBy(player.m_20148_())).stream()
                    .min(Comparator.comparingDouble(suit -> suit.m_20280_(player)))
                    .ifPresent(suit -> suit.callTo(target, mask, player.m_20148_()));
            return;
        }
        // Armour on the target keeps a Mark 7 from closing over it, so nothing is sent.
        if (!Mark85Data.isMark7(own) || hasBlockingArmor(target)) {
            return;
        }
        List<Mark7SuitEntity> pieces = chosenAssembly(player, own);
        if (pieces.isEmpty()) {
            return;
        }
        ItemStack worn = Mark85Data.equipped(target);
        // A target without a suit gets a forced one first, so the pieces have a stack to attach to
        // and an owner to answer to.
        if (worn.m_41619_()) {
            worn = forceSuit(player, target, pieces.get(0).suitVersion());
        }
        // The claim goes on the target's stack, not the sender's, since the pieces attach to the
        // target.
        markInbound(target, worn, pieces.get(0).assemblyId());
        for (Mark7SuitEntity piece : pieces) {
            if (mask == 0) {
                piece.callTo(target, 0, player.m_20148_());
            } else {
                piece.callSeparatedPartsTo(target, mask, player.m_20148_());
            }
        }
    }

    /**
     * Sets up a forced suit as SuitUpgradeGameTests does: the target is flagged, a lease is issued
     * on an empty remote reactor of the given version owned by the player, and the lease becomes
     * the target's forced suit. Returns the suit as the target wears it.
     */
    private static ItemStack forceSuit(ServerPlayer player, LivingEntity target, int version) {
        ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(suit, version);
        Mark85Data.setOwner(suit, player.m_20148_());
        Mark85Data.setRemoteSuit(suit, true);
        // Starts with no part out; the incoming pieces deploy them.
        Mark85Data.setAllPartsDeployed(suit, false);
        target.getPersistentData().m_128379_(FORCED_TARGET, true);
        RemoteSuitBinding.issue(target, suit);
        ForcedSuitState.set(target, suit);
        // Read back through equipped rather than returning suit, so the caller works on what the
        // target actually wears.
        return Mark85Data.equipped(target);
    }

    /**
     * On a wearer of the player's remote suit the command locks or unlocks it; on a suit of someone
     * else, worn or standing, it is an intrusion attempt on the suit's operating system.
     */
    private static void forcedLockCommand(ServerPlayer player, LivingEntity target) {
        if (target instanceof Mark7SuitEntity suit) {
            // Only someone who cannot control the standing suit makes an intrusion attempt; for
            // the owner the command does nothing here.
            if (!suit.canBeControlledBy(player.m_20148_())) {
                suit.offerIntrusion(player.m_20148_(), INTRUSION_STRENGTH);
            }
            return;
        }
        ItemStack worn = Mark85Data.equipped(target);
        // Only a worn remote Mark 7 answers; a suit its wearer owns outright is out of reach of
        // this command.
        if (!Mark85Data.isMark7(worn) || !Mark85Data.remoteSuit(worn)) {
            return;
        }
        // Strict ownership, not mere control, decides who may lock.
        if (Mark85Data.strictlyOwnedBy(worn, player.m_20148_())) {
            CompoundTag data = target.getPersistentData();
            // Toggles this one wearer, unlike toggleForcedLocks, which sets every wearer alike.
            data.m_128379_(FORCED_LOCKED, !data.m_128471_(FORCED_LOCKED));
        } else {
            // Each command is one intrusion step at INTRUSION_STRENGTH, stamped with the game
            // time.
            SuitOperatingSystem.offerIntrusion(worn, player.m_20148_(), player.m_9236_().m_46467_(),
                    INTRUSION_STRENGTH);
        }
    }

    /**
     * The Mark 2 station puts its suit on a player wearing a reactor while it is loaded, and takes
     * a deployed Mark 2 back while it is empty; the suit builds and stores on the wearer over
     * Mark85Data's build and store ticks. The reactor is a Mark 2 while it carries the suit.
     */
    public static void startMark2StationSequence(Player player, BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        ItemStack stack = Mark85Data.equipped(player);
        // A remote suit's reactor does not count, so a forced wearer cannot take the station's
        // Mark 2.
        boolean reactor = ReactorProfile.isReactor(stack) && !Mark85Data.remoteSuit(stack);
        if (state.m_61143_(Mark2SuitStationBlock.LOADED)) {
            if (!reactor) {
                player.m_5661_(Component.m_237115_("message.ironmanmark85.mark2_station_reactor"), true);
                return;
            }
            // No build over a suit already out or a running sequence; the station stays loaded.
            if (Mark85Data.anyPartDeployed(stack) || Mark85Data.mode(stack) != 0) {
                return;
            }
            // Reconfigured only when needed, so a reactor that is a Mark 2 already is left as it
            // is.
            if (!Mark85Data.isMark2(stack)) {
                Mark85Data.configureSuitVersion(stack, Mark85Data.SUIT_MARK_2);
            }
            Mark85Data.setMode(stack, 1);
            // The station shows empty from the moment the build starts, not when it ends.
            level.m_7731_(pos, state.m_61124_(Mark2SuitStationBlock.LOADED, false), 3);
            level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.8F, 1.1F);
        } else if (reactor && Mark85Data.isMark2(stack) && Mark85Data.anyPartDeployed(stack)
                && Mark85Data.mode(stack) == 0) {
            Mark85Data.setMode(stack, 2);
            level.m_7731_(pos, state.m_61124_(Mark2SuitStationBlock.LOADED, true), 3);
            level.m_5594_(null, pos, SoundEvents.f_11738_, SoundSource.BLOCKS, 0.8F, 1.1F);
        } else {
            // Every other case, a Mark 2 still in a sequence included, is reported as an empty
            // station.
            player.m_5661_(Component.m_237115_("message.ironmanmark85.mark2_station_empty"), true);
        }
    }

    /**
     * Armour keeps a suit from closing over its wearer: anything worn on the head, chest, legs or
     * feet blocks, except the reactor in the chest, which the suit is built around.
     */
    public static boolean hasBlockingArmor(LivingEntity entity) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.m_6844_(slot);
            // Any reactor is allowed in the chest slot, remote or not; every other item in the
            // four slots blocks.
            if (!stack.m_41619_() && !(slot == EquipmentSlot.CHEST && ReactorProfile.isReactor(stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A forced wearer's death frees the suit: its deployed parts stay behind as one standalone
     * suit of its owner, with their durability, and the lease ends. No reactor item is dropped, as
     * the lease never was one.
     */
    @SubscribeEvent
    public static void onForcedSuitDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        ItemStack state = ForcedSuitState.get(entity);
        if (state.m_41619_()) {
            return;
        }
        // Only the deployed parts stay behind; with none out releaseMark7 places nothing and the
        // lease still ends.
        releaseMark7(entity, state, deployedMask(state));
        ForcedSuitState.clear(entity);
    }

    /**
     * A remote reactor worn in a mob's chest slot becomes the mob's forced suit, and the slot is
     * emptied; then the forced suit ticks.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        // Only non-player entities turn a remote Mark 7 reactor in the chest slot into a forced
        // suit.
        if (!(entity instanceof Player) && ReactorProfile.isReactor(chest)
                && Mark85Data.isMark7(chest) && Mark85Data.remoteSuit(chest)) {
            // migrateLegacy runs first so that valid judges the stack as it now stands.
            RemoteSuitBinding.migrateLegacy(entity, chest);
            if (RemoteSuitBinding.valid(entity, chest)) {
                ForcedSuitState.set(entity, chest);
                // The permit comes before the slot is emptied, so the change event this causes
                // matches it and is not taken for the suit being pulled off.
                PERMITS.put(entity, new Permit(entity.f_19797_, EquipmentSlot.CHEST, ItemStack.f_41583_));
                entity.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            }
        }
        // Runs for every living entity on the server, whether its suit was bound this tick,
        // earlier, or never.
        ForcedSuitState.tick(entity);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity living && event.getEntity() instanceof ServerPlayer viewer) {
            // A player who starts seeing a wearer gets its forced suit state, so a suit bound
            // before they came near still shows.
            ForcedSuitState.sendTo(viewer, living);
        }
    }

    /**
     * A chest slot change that the suit did not make itself: a Mark 7 taken off its wearer with
     * parts deployed leaves those parts behind as a standalone suit.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || event.getSlot() != EquipmentSlot.CHEST) {
            return;
        }
        Permit permit = PERMITS.get(entity);
        // An emptying permit accepts any empty result; a stack permit accepts only that very stack
        // object. EquipmentChangePermit judges the tick.
        if (permit != null && EquipmentChangePermit.accepts(permit.tick(), entity.f_19797_,
                permit.to().m_41619_() ? event.getTo().m_41619_() : event.getTo() == permit.to(),
                permit.slot() == event.getSlot())) {
            return;
        }
        ItemStack from = event.getFrom();
        // Only an owned, non-remote Mark 7 with parts out leaves a standalone suit behind; any
        // other chest change places nothing.
        if (Mark85Data.isMark7(from) && !Mark85Data.remoteSuit(from) && Mark85Data.anyPartDeployed(from)) {
            releaseMark7(entity, from, deployedMask(from));
        }
    }

    /**
     * The worn suit's own tick on the server: its owner, the build or store sequence, the helmet motion, the
     * Mark 7 attach animations, the visor boot, the Mark 86 optics, the circuits, reserve cells,
     * wear and operating system. The suit's own changes to the chest stack are permitted for the
     * equipment change check.
     */
    @SubscribeEvent
    public static void onSuitTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        // Runs before the empty check so that the gravity the jets took comes back once the suit
        // is gone.
        updateSuitAbilities(player, stack);
        if (stack.m_41619_()) {
            return;
        }
        // A worn suit with no owner becomes its wearer's; a remote suit stays its issuer's.
        if (Mark85Data.owner(stack) == null && !Mark85Data.remoteSuit(stack)) {
            Mark85Data.setOwner(stack, player.m_20148_());
        }
        long now = player.m_9236_().m_46467_();
        tickSequence(stack);
        // Counts up to HELMET_TICKS and holds there; toggleHelmet mirrors from this value.
        if (Mark85Data.helmetAnim(stack) < Mark85Data.HELMET_TICKS) {
            Mark85Data.setHelmetAnim(stack, Mark85Data.helmetAnim(stack) + 1);
        }
        Mark85Data.tickMark7AttachAnimations(stack);
        VisorSystems.tick(stack);
        Mark86Optics.tick(stack, now);
        // As TonyStarkEntity ticks its suit: the circuits and the operating system every 5 ticks,
        // as their counters expect; the reserve cells charge only while the suit stands by.
        if (player.f_19797_ % 5 == 0) {
            SuitElectricalSystem.tick(stack, player.m_5842_());
            SuitOperatingSystem.tick(stack, now);
        }
        SuitElectricalSystem.tickPressure(stack, player);
        // Reserve cells charge only when the suit is neither in flight nor in attack mode.
        SuitEmergencyPower.tick(stack, !Mark85Data.flightMode(stack) && !Mark85Data.attackMode(stack));
        SuitWeathering.tick(Mark85Data.data(stack).m_128469_("Circuits"), player, Mark85Data.anyPartDeployed(stack));
        // Tag writes on the worn stack can show up as an equipment change; a permit for this very
        // stack marks them as the suit's own.
        if (player.m_6844_(EquipmentSlot.CHEST) == stack) {
            PERMITS.put(player, new Permit(player.f_19797_, EquipmentSlot.CHEST, stack));
        }
    }

    /**
     * Mode 1 builds the suit over Mark85Data.buildTicks and closes its helmet at the end; mode 2
     * stores it over storeTicks. A stored Mark 2 leaves its reactor a plain Mark 42 reactor again.
     */
    private static void tickSequence(ItemStack stack) {
        int mode = Mark85Data.mode(stack);
        if (mode != 1 && mode != 2) {
            return;
        }
        // Counts from 1 on the first call: with buildTicks of 40 the build completes on the 40th
        // tick.
        int ticks = Mark85Data.modeTicks(stack) + 1;
        Mark85Data.setModeTicks(stack, ticks);
        if (mode == 1 && ticks >= Mark85Data.buildTicks(stack)) {
            // A finished build has every part out, the sequence reset, and the helmet shut with
            // its motion already at its end.
            Mark85Data.setAllPartsDeployed(stack, true);
            Mark85Data.setMode(stack, 0);
            Mark85Data.setHelmetOpen(stack, false);
            Mark85Data.setHelmetOpening(stack, false);
            Mark85Data.setHelmetAnim(stack, Mark85Data.HELMET_TICKS);
        } else if (mode == 2 && ticks >= Mark85Data.storeTicks(stack)) {
            // This also ends the sequence: mode and its ticks go back to 0.
            Mark85Data.setAllPartsDeployed(stack, false);
            // A stored Mark 2 is configured as SUIT_MARK_7 again.
            if (Mark85Data.isMark2(stack)) {
                Mark85Data.configureSuitVersion(stack, Mark85Data.SUIT_MARK_7);
            }
        }
    }

    /**
     * In jet flight (flight mode on a powered suit with a leg deployed and not remotely driven, as
     * JetFlightInput and the client's flight toggle check; the Iron Spider has no jets) the jets
     * hold the player up: no gravity, and no creative flight to compete with them. Out of it the
     * gravity the jets took is given back. The velocity is left as it is.
     */
    private static void updateSuitAbilities(ServerPlayer player, ItemStack stack) {
        boolean jet = !stack.m_41619_() && !Mark85Data.isIronSpider(stack) && Mark85Data.flightMode(stack)
                && !Mark85Data.remoteControl(stack) && !Mark85Data.arcOffline(stack)
                && (Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG)
                || Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG));
        CompoundTag data = player.getPersistentData();
        if (jet) {
            // Turned off only while on, so the call after it runs just when something changed.
            if (player.m_150110_().f_35935_) {
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
            player.m_20242_(true);
            // The flag records that this class took the gravity, so only gravity taken here is
            // given back; a player without gravity for any other reason keeps that state.
            data.m_128379_(JET_GRAVITY, true);
        } else if (data.m_128471_(JET_GRAVITY)) {
            // Gravity comes back once, then the flag is dropped, so later ticks leave it alone.
            player.m_20242_(false);
            data.m_128473_(JET_GRAVITY);
        }
    }

    /**
     * Takes the parts of mask off the wearer as one Mark 7 suit entity of the suit's owner (the
     * wearer when it has none), with their durability, circuits and reserve; a whole suit stands
     * ready for entry. Returns null when nothing was placed.
     */
    private static Mark7SuitEntity releaseMark7(LivingEntity wearer, ItemStack stack, int mask) {
        // An empty mask or a client level places nothing.
        if (mask == 0 || !(wearer.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Mark7SuitEntity suit = ModEntities.MARK_7_SUIT.get().m_20615_(level);
        if (suit == null) {
            return null;
        }
        // A stack with no owner makes the wearer the owner of the placed suit.
        UUID owner = Mark85Data.owner(stack) == null ? wearer.m_20148_() : Mark85Data.owner(stack);
        suit.setOwner(owner);
        // The mask comes first: captureDurability moves the reserve of the parts the entity holds.
        suit.setPartMask(mask);
        suit.captureDurability(stack);
        // Only a whole suit becomes standalone; a partial release stays a set of loose parts.
        if (mask == Mark7SuitEntity.allPartsMask()) {
            suit.becomeStandalone(owner);
        }
        Vec3 place = wearer.m_20182_().m_82549_(forward(wearer).m_82490_(RELEASE_DISTANCE));
        // Faces along the wearer's yaw with level pitch, so its open back points at the wearer.
        suit.m_7678_(place.f_82479_, place.f_82480_, place.f_82481_, wearer.m_146908_(), 0.0F);
        // If the level refuses the entity, the stack is left untouched: the parts stay on the
        // wearer and nothing is lost.
        if (!level.m_7967_(suit)) {
            return null;
        }
        if (mask == Mark7SuitEntity.allPartsMask()) {
            Mark85Data.setAllPartsDeployed(stack, false);
        } else {
            // A full deployment is split before single parts are switched off, as in togglePart.
            if (Mark85Data.transformed(stack)) {
                Mark85Data.splitFullDeployment(stack);
            }
            for (Mark85Part part : Mark85Part.values()) {
                if ((mask & Mark7SuitEntity.maskFor(part)) != 0) {
                    Mark85Data.setPartDeployed(stack, part, false);
                }
            }
        }
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 0.72F, 1.55F);
        return suit;
    }

    /**
     * Calls the chosen assembly onto the wearer: whole for mask 0, else the parts of mask.
     */
    private static void callAssembly(ServerPlayer player, ItemStack stack, int mask) {
        List<Mark7SuitEntity> pieces = chosenAssembly(player, stack);
        if (pieces.isEmpty()) {
            return;
        }
        // The claim is set before any piece is called, so it is in place whatever the pieces do
        // during the call.
        markInbound(player, stack, pieces.get(0).assemblyId());
        for (Mark7SuitEntity piece : pieces) {
            if (mask == 0) {
                piece.callTo(player, 0);
            } else {
                piece.callSeparatedPartsTo(player, mask, player.m_20148_());
            }
        }
    }

    /**
     * Claims the wearer for one assembly until INBOUND_TICKS from now on the level's clock; a
     * later call replaces the claim.
     */
    private static void markInbound(LivingEntity wearer, ItemStack stack, UUID assembly) {
        CompoundTag data = Mark85Data.data(stack);
        data.m_128362_("MechanicalInboundAssembly", assembly);
        data.m_128356_("MechanicalInboundUntil", wearer.m_9236_().m_46467_() + INBOUND_TICKS);
    }

    /**
     * The pieces of the Mark 7 the player works with: the assembly chosen with SHIFT_DEPLOY while a
     * piece of it is found, else the one of the nearest piece.
     */
    private static List<Mark7SuitEntity> chosenAssembly(ServerPlayer player, ItemStack stack) {
        List<Mark7SuitEntity> suits = controlledSuits(player, stack);
        if (suits.isEmpty()) {
            return suits;
        }
        CompoundTag data = Mark85Data.data(stack);
        // selected is null when no choice was stored; equals(null) is always false, so the nearest
        // piece decides then, as it does for a choice whose pieces are gone.
        UUID selected = data.m_128403_(SELECTED_ASSEMBLY) ? data.m_128342_(SELECTED_ASSEMBLY) : null;
        // get cannot fail: suits was checked non-empty above.
        UUID chosen = suits.stream().anyMatch(suit -> suit.assemblyId().equals(selected)) ? selected
                : suits.stream().min(Comparator.comparingDouble(suit -> suit.m_20280_(player))).get().assemblyId();
        return suits.stream().filter(suit -> suit.assemblyId().equals(chosen)).toList();
    }

    /**
     * Live Mark 7 pieces the player controls whose version the worn reactor can take, in the box
     * around the player.
     */
    private static List<Mark7SuitEntity> controlledSuits(ServerPlayer player, ItemStack stack) {
        // Filtering by what the worn reactor can bind means suits of other versions are never
        // offered for any command.
        return player.m_284548_().m_6443_(Mark7SuitEntity.class, searchBox(player),
                suit -> suit.m_6084_() && suit.canBeControlledBy(player.m_20148_())
                        && Mark85Data.canBindMechanicalVersion(stack, suit.suitVersion()));
    }

    /**
     * The 180 by 96 block box around the player in which Mark85Hud tracks a suit.
     */
    private static AABB searchBox(ServerPlayer player) {
        // Inflates the player's box by 180 blocks each way on x and z and 96 on y.
        return player.m_20191_().m_82377_(180.0D, 96.0D, 180.0D);
    }

    /** Bit 1 << ordinal for each deployed part. */
    private static int deployedMask(ItemStack stack) {
        int mask = 0;
        for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part)) {
                mask |= Mark7SuitEntity.maskFor(part);
            }
        }
        return mask;
    }

    /**
     * A suit forced onto the player by someone else answers only to its owner; its wearer gets out
     * through MARK7_EMERGENCY_ESCAPE.
     */
    private static boolean forcedByOther(ServerPlayer player, ItemStack stack) {
        // A non-remote suit is never treated as forced, whoever owns it.
        return Mark85Data.remoteSuit(stack) && !Mark85Data.strictlyOwnedBy(stack, player.m_20148_());
    }

    /**
     * True when the wearer has a forced suit that the player owns strictly.
     */
    private static boolean ownsForcedSuit(ServerPlayer player, LivingEntity wearer) {
        ItemStack state = ForcedSuitState.get(wearer);
        return !state.m_41619_() && Mark85Data.strictlyOwnedBy(state, player.m_20148_());
    }

    /** Horizontal facing: at yaw 0 it is +z. */
    private static Vec3 forward(Entity entity) {
        // Example: yaw 90 gives (-1, 0, 0), facing -x.
        double yaw = Math.toRadians(entity.m_146908_());
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /**
     * A hand beam is fully charged after 80 ticks, the span the client clamps the charge to and
     * its gauge shows as full.
     */
    private static final int FULL_CHARGE_TICKS = 80;

    /**
     * Reach of the beams, half the 128 blocks BeamTraceRenderer still draws.
     */
    private static final double BEAM_RANGE = 64.0D;

    /**
     * One block breaks per 12 points of beam damage, the damage of a plain repulsor shot.
     */
    private static final float DAMAGE_PER_BROKEN_BLOCK = 12.0F;

    /**
     * Reach of a web shot.
     */
    private static final double WEB_RANGE = 48.0D;

    /**
     * Web fluid one shot takes: a full shooter of 260 holds 26 shots.
     */
    private static final int WEB_SHOT_FLUID = 10;

    /**
     * A web line is held from 64% of the wearer's height, where the web entity and the HUD measure
     * it from.
     */
    private static final double WEB_HOLD_HEIGHT = 0.64D;

    /**
     * An electric shock of 80 ticks shorts a standalone Mark 7 at intensity 1; a worn suit loses
     * 150 energy per tick of shock.
     */
    private static final float FULL_SHOCK_TICKS = 80.0F;
    private static final int SHOCK_ENERGY_PER_TICK = 150;

    /**
     * An electric web does one point of damage per 7 ticks of shock, 4 for the web's 28.
     */
    private static final float SHOCK_TICKS_PER_DAMAGE = 7.0F;

    /**
     * An electric arrow shocks for 40 ticks (2 s).
     */
    private static final int ARROW_SHOCK_TICKS = 40;

    /**
     * A hit wears 420 part durability per point of damage and at least 60, as on the suit
     * TonyStarkEntity wears.
     */
    private static final float PART_WEAR_PER_DAMAGE = 420.0F;
    private static final int MIN_PART_WEAR = 60;

    /**
     * Hit height as a share of body height: from 0.78 up (1.4 of a player's 1.8 blocks) is the
     * head, below 0.42 (0.76, the hips) the legs.
     */
    private static final double HEAD_LINE = 0.78D;
    private static final double HIP_LINE = 0.42D;

    /**
     * A torso hit more than 0.3 blocks, half a player's width, off the middle lands on an arm.
     */
    private static final double ARM_OFFSET = 0.3D;

    /**
     * A hit of 20 points or more gives the HUD shake and the tumble full strength.
     */
    private static final float FULL_IMPACT_DAMAGE = 20.0F;

    /**
     * A hit sets a flying suit tumbling for 40 ticks (2 s), as long as a crash does.
     */
    private static final int HIT_TUMBLE_TICKS = 40;

    /**
     * A combat contact shows for 100 ticks (5 s) after the last blow either way.
     */
    private static final long COMBAT_CONTACT_TICKS = 100L;

    /**
     * The Mark 86 adapts by 0.01 per point of damage of a type: a 20-point hit adapts it 20%.
     */
    private static final float ADAPTATION_PER_DAMAGE = 0.01F;

    /**
     * One repair step restores 1% of the part's maximum; sent every other tick, a wrecked part is
     * whole again after 10 s.
     */
    private static final float REPAIR_STEP = 0.01F;

    /**
     * The nuclear blast reaches 24 blocks, the radius NuclearBlast breaks blocks in.
     */
    private static final double NUCLEAR_RADIUS = 24.0D;

    /**
     * Inside the blast a living thing takes at least 8 damage.
     */
    private static final float NUCLEAR_MIN_DAMAGE = 8.0F;

    /**
     * The radiation zone covers 32 blocks around the blast for 2400 ticks (2 min); every 20 ticks
     * a player there without a sealed suit takes 2 damage.
     */
    private static final double NUCLEAR_ZONE_RADIUS = 32.0D;
    private static final long NUCLEAR_ZONE_TICKS = 2400L;
    private static final float RADIATION_DAMAGE = 2.0F;

    /**
     * Centre and expiry tick of one radiation zone; no level is held.
     */
    private record NuclearZone(Vec3 center, long until) {
    }

    /**
     * Shared by every level and checked only from player ticks on the server.
     */
    private static final List<NuclearZone> NUCLEAR_ZONES = new ArrayList<>();

    /**
     * The entity each player's visor has locked on, which their missiles home on.
     */
    private static final Map<ServerPlayer, UUID> LOCKED_TARGETS = new WeakHashMap<>();

    /**
     * Each player's live web per hand, left at index 0 and right at 1.
     */
    private static final Map<ServerPlayer, IronSpiderWebEntity[]> WEB_LINES = new WeakHashMap<>();

    /**
     * CYCLE_WEAPON steps the weapon, or the web mode of the Iron Spider; TOGGLE_SHIELD;
     * FIRE_UNIBEAM from the chest; FIRE_MISSILE, nuclear while one is loaded; SELF_DESTRUCT sets
     * off the player's standalone Mark 7 suits around them.
     */
    static void handleWeaponAction(ServerPlayer player, int action) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }
        switch (action) {
            case Mark85ActionPacket.CYCLE_WEAPON -> {
                if (Mark85Data.isIronSpider(stack)) {
                    Mark85Data.cycleWebMode(stack);
                    // The new web mode's name is shown to the player.
                    player.m_5661_(Component.m_237115_(Mark85Data.webMode(stack).translationKey()), true);
                } else {
                    Mark85Data.cycleWeapon(stack);
                }
            }
            case Mark85ActionPacket.TOGGLE_SHIELD -> {
                // The shield drops at any time but comes up only on a live reactor with armour out.
                if (Mark85Data.shieldMode(stack)) {
                    Mark85Data.setShieldMode(stack, false);
                } else if (!Mark85Data.arcOffline(stack) && Mark85Data.anyPartDeployed(stack)) {
                    Mark85Data.setShieldMode(stack, true);
                }
            }
            case Mark85ActionPacket.FIRE_UNIBEAM -> {
                // The unibeam needs the chest part working, not an arm.
                if (weaponsReady(stack) && Mark85Data.weaponAvailable(stack, Mark85Weapon.UNIBEAM)
                        && Mark85Data.operationalPart(stack, Mark85Part.CHEST)) {
                    // The unibeam leaves the chest, half a block below the eyes, uncharged.
                    fireWeapon(player, stack, Mark85Weapon.UNIBEAM, player.m_146892_().m_82520_(0.0D, -0.5D, 0.0D), 1.0F);
                }
            }
            case Mark85ActionPacket.FIRE_MISSILE -> {
                if (weaponsReady(stack)) {
                    // A loaded nuclear missile goes first; otherwise a micro missile.
                    launchMissile(player, stack, Mark85Data.nuclearMissileLoaded(stack));
                }
            }
            case Mark85ActionPacket.SELF_DESTRUCT -> {
                // The 180 by 96 block box around the player in which the suits are driven remotely.
                for (Mark7SuitEntity suit : player.m_284548_().m_6443_(Mark7SuitEntity.class,
                        player.m_20191_().m_82377_(180.0D, 96.0D, 180.0D),
                        suit -> suit.m_6084_() && suit.isOwnedBy(player.m_20148_()))) {
                    // The filter uses isOwnedBy rather than canBeControlledBy, so only the
                    // player's own suits detonate.
                    suit.selfDestruct(player.m_20148_());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Fires the selected weapon from one hand, as the client asks on release, or every 2 ticks for
     * the laser. A missile weapon launches its missile; the rest are beams whose damage, cost and
     * thickness a full charge doubles.
     */
    public static void fireBeam(ServerPlayer player, boolean rightHand, int chargeTicks) {
        ItemStack stack = Mark85Data.equipped(player);
        // Each hand checks its own arm part and its own weapon circuit.
        if (stack.m_41619_() || !weaponsReady(stack)
                || !Mark85Data.operationalPart(stack, rightHand ? Mark85Part.RIGHT_ARM : Mark85Part.LEFT_ARM)
                || !SuitElectricalSystem.weaponOnline(stack, rightHand)) {
            return;
        }
        Mark85Weapon weapon = Mark85Data.weapon(stack);
        // Missile weapons ignore the charge.
        if (weapon == Mark85Weapon.MICRO_MISSILE || weapon == Mark85Weapon.NUCLEAR_MISSILE) {
            launchMissile(player, stack, weapon == Mark85Weapon.NUCLEAR_MISSILE);
            return;
        }
        // The charge is clamped here again, as the client's clamp is not to be trusted.
        float power = 1.0F + Mth.m_14045_(chargeTicks, 0, FULL_CHARGE_TICKS) / (float) FULL_CHARGE_TICKS;
        fireWeapon(player, stack, weapon, handPosition(player, rightHand), power);
    }

    /**
     * Keeps the player's lock; an id naming no other living entity clears it, as -1 does.
     */
    public static void setLockTarget(ServerPlayer player, int entityId) {
        // Negative ids skip the lookup; the player's own id clears the lock too.
        Entity entity = entityId < 0 ? null : player.m_284548_().m_6815_(entityId);
        if (entity instanceof LivingEntity living && living != player && living.m_6084_()) {
            // Kept by UUID and resolved again at launch, so a target that died or left gives no
            // homing target.
            LOCKED_TARGETS.put(player, living.m_20148_());
        } else {
            LOCKED_TARGETS.remove(player);
        }
    }

    /**
     * A held web button shoots a web from that hand, or swings on it once it holds; letting go drops
     * it, whether it is still flying or anchored.
     */
    public static void handleIronSpiderWebInput(ServerPlayer player, boolean leftDown, boolean rightDown) {
        ItemStack stack = Mark85Data.equipped(player);
        // The state in which the client sends web input and IronSpiderWebEntity keeps its web.
        if (stack.m_41619_() || !Mark85Data.isIronSpider(stack) || !Mark85Data.transformed(stack)
                || !Mark85Data.attackMode(stack) || Mark85Data.arcOffline(stack)) {
            return;
        }
        // Left hand, then right, each with its own line; both may hold webs at once.
        webHand(player, stack, false, leftDown);
        webHand(player, stack, true, rightDown);
    }

    /**
     * An electric web's hit: damage from the player, one point per 7 ticks of shock, and the shock.
     */
    public static void applyWebShock(ServerPlayer player, LivingEntity target, int ticks) {
        // Float division: 28 ticks give 4 damage, 10 ticks about 1.43.
        target.m_6469_(player.m_284548_().m_269111_().m_269075_(player), ticks / SHOCK_TICKS_PER_DAMAGE);
        electricShock(target, ticks);
    }

    /**
     * A nuclear missile's detonation: NuclearBlast breaks the blocks, the living things in reach
     * take the missile's damage from full at ground zero down to the edge, and a radiation zone
     * stays behind.
     */
    public static void detonateNuclearMissile(ServerLevel level, Vec3 pos, Entity owner, DamageSource source,
            float damage) {
        NuclearBlast.detonate(level, pos, owner);
        // The query box is a cube; the distance check below trims it to a sphere.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(pos, pos).m_82400_(NUCLEAR_RADIUS),
                candidate -> candidate.m_6084_() && candidate != owner)) {
            double distance = living.m_20182_().m_82554_(pos);
            if (distance > NUCLEAR_RADIUS) {
                continue;
            }
            // Falls off linearly but never below NUCLEAR_MIN_DAMAGE: with 100 damage, 12 blocks
            // out takes 50, and 23 blocks out about 4.2, raised to 8.
            living.m_6469_(source, (float) Math.max(NUCLEAR_MIN_DAMAGE, damage * (1.0D - distance / NUCLEAR_RADIUS)));
            Vec3 push = living.m_20182_().m_82546_(pos);
            // Nothing standing exactly at the blast point is pushed, having no direction to go.
            if (push.m_82556_() > 0.001D) {
                // Pushed 1.2 along the line from the blast and 0.35 up, on top of the current
                // motion.
                living.m_20256_(living.m_20184_().m_82549_(push.m_82541_().m_82490_(1.2D)).m_82520_(0.0D, 0.35D, 0.0D));
                // Sends the new motion to the client.
                living.f_19864_ = true;
            }
        }
        // The zone is added after the damage, so its time runs from the blast.
        addNuclearZone(pos);
        level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 2.0D, 1.5D, 2.0D, 0.0D);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F, 0.5F);
    }

    /**
     * Leaves radiation around pos. The zone is timed on the overworld clock, which every level
     * shares.
     */
    public static void addNuclearZone(Vec3 pos) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server running, no zone is kept.
        if (server == null) {
            return;
        }
        NUCLEAR_ZONES.add(new NuclearZone(pos, server.m_129783_().m_46467_() + NUCLEAR_ZONE_TICKS));
    }

    /**
     * Once a second a player inside a radiation zone takes damage, unless a sealed suit keeps it
     * out.
     */
    @SubscribeEvent
    public static void onNuclearZoneTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Each player checks every 20 of their own ticks, and not at all while no zone exists.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0
                || NUCLEAR_ZONES.isEmpty()) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        NUCLEAR_ZONES.removeIf(zone -> zone.until() <= now);
        // Squared distances avoid a square root: 32 squared is 1024.
        boolean exposed = NUCLEAR_ZONES.stream().anyMatch(zone ->
                zone.center().m_82557_(player.m_20182_()) < NUCLEAR_ZONE_RADIUS * NUCLEAR_ZONE_RADIUS);
        // One dose per check however many zones overlap.
        if (exposed && !Mark85Data.hasEnvironmentalSeal(Mark85Data.equipped(player))) {
            player.m_6469_(player.m_9236_().m_269111_().m_269264_(), RADIATION_DAMAGE);
        }
    }

    /**
     * Zones hold no level, so none outlives the server.
     */
    @SubscribeEvent
    public static void clearNuclearZones(ServerStoppedEvent event) {
        NUCLEAR_ZONES.clear();
    }

    /**
     * The suit's damage model. The shield takes the hit first, then the Mark 86's adaptation; the
     * part at the hit's height wears, and only what SuitDamageModel lets through reaches the
     * wearer. A hit on a part that is not out, is broken, or is the open helmet goes through whole.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        DamageSource source = event.getSource();
        // Mjolnir's smash is applied first, to every living entity, before the suit looks at the
        // hit.
        MjolnirItem.applySmash(event);
        if (source.m_7640_() != null
                && source.m_7640_().getPersistentData().m_128471_(ElectricArrowItem.ELECTRIC_ARROW_TAG)) {
            electricShock(entity, ARROW_SHOCK_TICKS);
        }
        long now = entity.m_9236_().m_46467_();
        // Damage an entity does to itself has no attacker.
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living && living != entity ? living : null;
        if (attacker != null) {
            // The attacker's own suit records whom it is fighting too.
            recordContact(Mark85Data.equipped(attacker), entity, now);
        }
        ItemStack stack = Mark85Data.equipped(entity);
        // With no part out the hit goes on as the event holds it.
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)) {
            return;
        }
        if (attacker != null) {
            recordContact(stack, attacker, now);
        }
        float damage = event.getAmount();
        if (Mark85Data.shieldMode(stack)) {
            // The shield takes its share first; only the rest reaches the adaptation and the
            // parts.
            damage = EnergyShield.intercept(stack, damage, now).remaining();
        }
        if (Mark85Data.isMark86(stack)) {
            // The Mark 86 blunts a damage type by what it has learned of it, then learns from this
            // hit.
            String type = source.m_19385_();
            // Reduced by what was learned before this hit, and learning uses the reduced amount:
            // 30% learned turns 20 into 14 and adds 0.14.
            damage *= 1.0F - Mark85Data.getDamageReduction(stack, type);
            Mark85Data.increaseAdaptation(stack, type, damage * ADAPTATION_PER_DAMAGE);
        }
        // A fully absorbed hit leaves no HUD impact, tumble or wear.
        if (damage <= 0.0F) {
            event.setAmount(0.0F);
            return;
        }
        Mark85Part part = hitPart(entity, source);
        CompoundTag data = Mark85Data.data(stack);
        data.m_128356_("HudImpactTick", now);
        data.m_128405_("HudImpactPart", part.ordinal());
        // Capped at 1: 10 damage gives 0.5, 30 gives 1.
        data.m_128350_("HudImpactStrength", Math.min(1.0F, damage / FULL_IMPACT_DAMAGE));
        if (Mark85Data.flightMode(stack)) {
            hitTumble(entity, stack, source, part, damage, now);
        }
        // && binds tighter than ||: the hit goes through whole for a part not working, or for the
        // helmet while it is open.
        if (!Mark85Data.operationalPart(stack, part) || part == Mark85Part.HELMET && Mark85Data.helmetOpen(stack)) {
            event.setAmount(damage);
            return;
        }
        // The masks are read before this hit wears the part, so PlateBreakTransition compares
        // against the state from before it.
        int healthy = 0;
        int broken = 0;
        for (Mark85Part each : Mark85Part.values()) {
            if (Mark85Data.isPartBroken(stack, each)) {
                broken |= MechanicalPartLayout.mask(each);
            } else if (Mark85Data.partDeployed(stack, each)) {
                healthy |= MechanicalPartLayout.mask(each);
            }
        }
        // 0.1 damage wears the 60 minimum; 2 damage wears 840.
        Mark85Data.damagePart(stack, part, Math.max(MIN_PART_WEAR, Math.round(damage * PART_WEAR_PER_DAMAGE)));
        // A plate that broke with this hit falls off; the reactor has no plate bit and never does.
        if (Mark85Data.isPartBroken(stack, part)
                && PlateBreakTransition.shouldEject(MechanicalPartLayout.mask(part), healthy, broken)) {
            Mark85Data.setPartDeployed(stack, part, false);
            if (entity.m_9236_() instanceof ServerLevel level) {
                Vec3 from = hitOrigin(source);
                Vec3 at = from != null ? from : entity.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 16, 0.3D, 0.3D, 0.3D, 0.08D);
            }
        }
        // Read after the wear, so this hit's own damage to the part counts toward what gets
        // through.
        float integrity = Mark85Data.partRatio(stack, part);
        float through = Mark85Data.isMark43(stack)
                ? SuitDamageModel.mark43Isolation(integrity)
                : SuitDamageModel.normalPenetration(integrity);
        // The power mode's penetration scales the final amount on top.
        event.setAmount(damage * through * SuitOperatingSystem.powerMode(stack).penetration);
    }

    /**
     * One repair step on a part: USE_STOCK spends the suit's nano stock, half a nano per point, the
     * rate of the suits' own slow repair; TRANSFER moves integrity over from the soundest other part,
     * never past the point where both stand even.
     */
    public static void repair(ServerPlayer player, int mode, Mark85Part part) {
        ItemStack stack = Mark85Data.equipped(player);
        // The client sends only while some part is out or a build is running.
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack) && Mark85Data.mode(stack) == 0) {
            return;
        }
        int max = Mark85Data.getMaxPartDurability(stack, part);
        int current = Mark85Data.part(stack, part);
        // Max 5000 gives a step of 50, cut down to what is missing; a tiny max still steps by 1.
        int step = Math.min(max - current, Math.max(1, Math.round(max * REPAIR_STEP)));
        // A part already whole needs nothing.
        if (step <= 0) {
            return;
        }
        if (mode == Mark85RepairPacket.USE_STOCK) {
            // Half a nano per point, at least 1: a step of 50 costs 25, a step of 1 costs 1.
            // Without the nano nothing changes.
            if (Mark85Data.consumeNano(stack, Math.max(1, step / 2))) {
                Mark85Data.setPart(stack, part, current + step);
            }
        } else if (mode == Mark85RepairPacket.TRANSFER) {
            Mark85Part donor = null;
            // The soundest part other than the one repaired; on a tie the earlier part in enum
            // order stays donor.
            for (Mark85Part candidate : Mark85Part.values()) {
                if (candidate != part && (donor == null
                        || Mark85Data.partRatio(stack, candidate) > Mark85Data.partRatio(stack, donor))) {
                    donor = candidate;
                }
            }
            // As a ratio, never more than one step and never more than half the gap, so the two
            // meet at most in the middle. Donor 0.5 and target 0.49 give 0.005.
            float share = Math.min(step / (float) max,
                    (Mark85Data.partRatio(stack, donor) - Mark85Data.partRatio(stack, part)) / 2.0F);
            if (share <= 0.0F) {
                return;
            }
            // Each side converts the ratio with its own maximum, so parts of different size trade
            // the same ratio, not the same points.
            Mark85Data.setPart(stack, donor, Mark85Data.part(stack, donor)
                    - Math.round(share * Mark85Data.getMaxPartDurability(stack, donor)));
            Mark85Data.setPart(stack, part, current + Math.round(share * max));
        }
    }

    /**
     * Forges count of the item at once, as Mark85NanoforgeScreen prices it: the plan's materials
     * from the inventory, NanoforgeCost's nano per item and per item a thousandth of the suit's
     * capacity in energy, at least 2000. Without them nothing is taken.
     */
    public static void startNanoforge(ServerPlayer player, ResourceLocation itemId, int count) {
        ItemStack suit = Mark85Data.equipped(player);
        if (!Mark85Data.supportsNanoforge(suit) || !Mark85Data.transformed(suit) || Mark85Data.arcOffline(suit)) {
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // No item, or a stack that is empty, as with a count of 0 or less, gives an empty result
        // and nothing happens.
        ItemStack result = item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
        if (result.m_41619_()) {
            return;
        }
        // A null plan means the inventory lacks the materials.
        int[] plan = NanoforgeMaterials.plan(player, result, count);
        int nanoCost = NanoforgeCost.estimate(result) * count;
        // A maximum of 5,000,000 gives 5000 per item; anything up to 2,000,000 gives the 2000
        // floor.
        int energyCost = Math.max(2000, Mark85Data.getMaxEnergy(suit) / 1000) * count;
        // The energy check applies the suit's multiplier and rounds up.
        if (plan == null || Mark85Data.nano(suit) < nanoCost
                || Mark85Data.energy(suit) < Math.ceil(energyCost * Mark85Data.energyCostMultiplier(suit))) {
            player.m_5661_(Component.m_237110_("message.ironmanmark85.nanoforge_materials", nanoCost), true);
            return;
        }
        // Everything was checked first, so a failed forge spends nothing.
        Mark85Data.consumeEnergy(suit, energyCost);
        Mark85Data.consumeNano(suit, nanoCost);
        for (int slot = 0; slot < plan.length; slot++) {
            if (plan[slot] > 0) {
                // plan follows the inventory slot order; each entry is the count taken from that
                // slot.
                player.m_150109_().f_35974_.get(slot).m_41774_(plan[slot]);
            }
        }
        // A result the inventory cannot take goes to the drop call instead, so it is not lost.
        if (!player.m_150109_().m_36054_(result)) {
            player.m_36176_(result, false);
        }
    }

    /**
     * Weapons fire in attack mode on working weapon hardware; the Iron Spider has webs instead.
     */
    private static boolean weaponsReady(ItemStack stack) {
        return Mark85Data.weaponHardwareOnline(stack) && Mark85Data.attackMode(stack) && !Mark85Data.isIronSpider(stack);
    }

    /**
     * A beam from start along the look: the first living thing before a block takes the damage;
     * otherwise the block hit breaks, with its neighbours in a radius of 1 to 2 blocks as the charge
     * grows. Clients around and the shooter see the beam.
     */
    private static void fireWeapon(ServerPlayer player, ItemStack stack, Mark85Weapon weapon, Vec3 start, float power) {
        // Paid first; without the energy nothing fires. A full charge doubles the cost.
        if (!Mark85Data.consumeEnergy(stack,
                Math.round(SuitResourceBalance.weaponCost(weapon, Mark85Data.getMaxEnergy(stack)) * power))) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(BEAM_RANGE));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // The beam ends at the block, so the entity search never reaches past a wall.
            end = blockHit.m_82450_();
        }
        // Dead entities and spectators are skipped; the 1-block padding catches targets beside the
        // line.
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, start, end,
                new AABB(start, end).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity && candidate != player && candidate.m_6084_()
                        && !candidate.m_5833_());
        float damage = weapon.damage() * SuitOperatingSystem.powerMode(stack).weapon * power;
        if (entityHit != null) {
            end = entityHit.m_82450_();
            entityHit.m_82443_().m_6469_(level.m_269111_().m_269075_(player), damage);
        } else if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // Blocks break only when no entity took the beam: 24 damage breaks 2, 5 still breaks
            // 1.
            WeaponDestruction.enqueue(level, Vec3.m_82512_(blockHit.m_82425_()), power,
                    Math.max(1, Math.round(damage / DAMAGE_PER_BROKEN_BLOCK)));
        }
        BeamVisualPacket visual = new BeamVisualPacket(start, end, weapon.ordinal(), power);
        // The shooter and everyone tracking them see the beam, hit or miss.
        Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), visual);
    }

    /**
     * Launches a homing missile at the locked target, or one the missile finds itself. It leaves
     * 0.25 above the eyes and 0.6 ahead, clear of the wearer, at the 0.9 blocks per tick the
     * standalone suits launch theirs at. A nuclear one unloads the suit.
     */
    private static void launchMissile(ServerPlayer player, ItemStack stack, boolean nuclear) {
        Mark85Weapon weapon = nuclear ? Mark85Weapon.NUCLEAR_MISSILE : Mark85Weapon.MICRO_MISSILE;
        ServerLevel level = player.m_284548_();
        // Checked before the entity is made, so an unavailable missile costs nothing.
        if (!Mark85Data.weaponAvailable(stack, weapon)) {
            return;
        }
        Mark85HomingMissileEntity missile = ModEntities.HOMING_MISSILE.get().m_20615_(level);
        if (missile == null
                || !Mark85Data.consumeEnergy(stack, SuitResourceBalance.weaponCost(weapon, Mark85Data.getMaxEnergy(stack)))) {
            return;
        }
        UUID lock = LOCKED_TARGETS.get(player);
        // A lock whose target is dead or not found gives no target, and the missile finds its own.
        LivingEntity target = lock != null && level.m_8791_(lock) instanceof LivingEntity living && living.m_6084_()
                ? living : null;
        float damage = weapon.damage() * SuitOperatingSystem.powerMode(stack).weapon;
        if (nuclear) {
            missile.configureNuclear(player, target, damage);
        } else {
            missile.configure(player, target, damage);
        }
        Vec3 look = player.m_20154_();
        missile.m_20219_(player.m_146892_().m_82520_(0.0D, 0.25D, 0.0D).m_82549_(look.m_82490_(0.6D)));
        missile.m_20256_(look.m_82490_(0.9D));
        // The nuclear load is cleared only when the missile entered the level; the energy is spent
        // either way.
        if (level.m_7967_(missile) && nuclear) {
            Mark85Data.setNuclearMissileLoaded(stack, false);
        }
    }

    /**
     * The firing hand, where the client draws its charge sparks: 0.55 ahead of the eyes, 0.34 to
     * the side and 0.42 down.
     */
    private static Vec3 handPosition(ServerPlayer player, boolean rightHand) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down the side comes from the yaw, as on the client.
        double yaw = Math.toRadians(player.m_146908_());
        flat = flat.m_82556_() < 0.001D ? new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)) : flat.m_82541_();
        Vec3 side = new Vec3(flat.f_82481_, 0.0D, -flat.f_82479_).m_82490_(rightHand ? 0.34D : -0.34D);
        return player.m_146892_().m_82549_(look.m_82490_(0.55D)).m_82549_(side).m_82520_(0.0D, -0.42D, 0.0D);
    }

    private static void webHand(ServerPlayer player, ItemStack stack, boolean rightHand, boolean down) {
        IronSpiderWebEntity[] lines = WEB_LINES.computeIfAbsent(player, ignored -> new IronSpiderWebEntity[2]);
        int hand = rightHand ? 1 : 0;
        // A removed entity counts as no web.
        IronSpiderWebEntity web = lines[hand] != null && !lines[hand].m_213877_() ? lines[hand] : null;
        // Letting go discards the web and its anchor whether it was flying or holding.
        if (!down) {
            if (web != null) {
                web.m_146870_();
            }
            lines[hand] = null;
            if (Mark85Data.webAttached(stack, rightHand)) {
                Mark85Data.clearWebAnchor(stack, rightHand);
            }
            return;
        }
        if (Mark85Data.webAttached(stack, rightHand)) {
            swing(player, stack, rightHand);
            return;
        }
        // A web still flying is left to find its anchor; a miss frees the hand for the next shot.
        if (web != null || !Mark85Data.consumeWebFluid(stack, rightHand, WEB_SHOT_FLUID)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(WEB_RANGE));
        BlockHitResult aim = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Aimed at the block in the look, else at the end of WEB_RANGE; it leaves from the hand.
        web = IronSpiderWebEntity.create(level, player, rightHand, Mark85Data.webModeIndex(stack),
                handPosition(player, rightHand), aim.m_6662_() == HitResult.Type.BLOCK ? aim.m_82450_() : end);
        // Kept only when the level took it; the fluid is spent either way.
        if (web != null && level.m_7967_(web)) {
            lines[hand] = web;
        }
    }

    /**
     * Keeps the swinging wearer within the web line, and a swing ends no fall.
     */
    private static void swing(ServerPlayer player, ItemStack stack, boolean rightHand) {
        // Measured from WEB_HOLD_HEIGHT of the body: about 1.15 blocks up on a 1.8-block player.
        Vec3 hold = player.m_20182_().m_82520_(0.0D, player.m_20206_() * WEB_HOLD_HEIGHT, 0.0D)
                .m_82546_(Mark85Data.webAnchor(stack, rightHand));
        Vec3 motion = player.m_20184_();
        WebRopeConstraint.Motion next = WebRopeConstraint.constrain(hold.f_82479_, hold.f_82480_, hold.f_82481_,
                motion.f_82479_, motion.f_82480_, motion.f_82481_, Mark85Data.webLength(stack, rightHand));
        player.m_20256_(new Vec3(next.x(), next.y(), next.z()));
        player.f_19789_ = 0.0F;
        // Sends the motion to the client, which moves its own player.
        player.f_19864_ = true;
    }

    /**
     * A standalone Mark 7 shorts out; anything else is slowed for the shock's ticks, and a worn
     * suit loses charge.
     */
    private static void electricShock(LivingEntity target, int ticks) {
        if (target instanceof Mark7SuitEntity mark7) {
            // 80 ticks give intensity 1; an arrow's 40 give 0.5.
            mark7.electricShortCircuit(ticks / FULL_SHOCK_TICKS);
            return;
        }
        ItemStack suit = Mark85Data.equipped(target);
        if (!suit.m_41619_() && Mark85Data.anyPartDeployed(suit)) {
            // Only a suit with a part out loses charge: 40 ticks drain 6000.
            Mark85Data.consumeEnergy(suit, ticks * SHOCK_ENERGY_PER_TICK);
        }
        // Amplifier 1, the second level, for exactly the shock's ticks.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 1));
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                    target.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.1D);
        }
    }

    /**
     * Marks other as the suit's combat contact for COMBAT_CONTACT_TICKS; only a suit with a part
     * out records, and a newer blow replaces the older contact.
     */
    private static void recordContact(ItemStack stack, LivingEntity other, long now) {
        if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)) {
            return;
        }
        CompoundTag data = Mark85Data.data(stack);
        data.m_128405_("CombatContactId", other.m_19879_());
        data.m_128362_("CombatContactUUID", other.m_20148_());
        data.m_128356_("CombatContactUntil", now + COMBAT_CONTACT_TICKS);
    }

    /**
     * Where a hit comes from: a striking body's middle, else the source's position; null for
     * damage with no position.
     */
    private static Vec3 hitOrigin(DamageSource source) {
        return source.m_7640_() instanceof LivingEntity striker ? striker.m_20191_().m_82399_() : source.m_7270_();
    }

    /**
     * The part at the hit: by its height on the body the head, the legs or the torso, and beside
     * the torso an arm. A hit without a position lands on the chest.
     */
    private static Mark85Part hitPart(LivingEntity wearer, DamageSource source) {
        Vec3 from = hitOrigin(source);
        if (from == null) {
            return Mark85Part.CHEST;
        }
        Vec3 offset = from.m_82546_(wearer.m_20182_());
        // The 0.1 floor keeps a body of no height from dividing by zero.
        double height = offset.f_82480_ / Math.max(0.1D, wearer.m_20206_());
        // Sideways in SuitFlightPose's axes.
        double yaw = Math.toRadians(wearer.m_146908_());
        double right = offset.f_82479_ * Math.cos(yaw) + offset.f_82481_ * Math.sin(yaw);
        // Head first, then legs, so the arm test only ever sees the torso band.
        if (height >= HEAD_LINE) {
            return Mark85Part.HELMET;
        }
        if (height < HIP_LINE) {
            return right >= 0.0D ? Mark85Part.RIGHT_LEG : Mark85Part.LEFT_LEG;
        }
        if (Math.abs(right) > ARM_OFFSET) {
            return right > 0.0D ? Mark85Part.RIGHT_ARM : Mark85Part.LEFT_ARM;
        }
        return Mark85Part.CHEST;
    }

    /**
     * A hit sets a flying suit tumbling: its direction in the suit's forward, right and up axes
     * (those of SuitFlightPose) and its damage give the spin SuitTumble reads back.
     */
    private static void hitTumble(LivingEntity wearer, ItemStack stack, DamageSource source, Mark85Part part,
            float damage, long now) {
        Vec3 from = hitOrigin(source);
        // Points from the source to the body's middle, the way the hit drives the suit.
        Vec3 push = from == null ? Vec3.f_82478_ : wearer.m_20191_().m_82399_().m_82546_(from);
        // No source, or one at the body's middle, gives no direction and so no tumble.
        if (push.m_82556_() < 1.0E-6D) {
            return;
        }
        Vec3 direction = push.m_82541_();
        double yaw = Math.toRadians(wearer.m_146908_());
        double forward = -direction.f_82479_ * Math.sin(yaw) + direction.f_82481_ * Math.cos(yaw);
        double right = direction.f_82479_ * Math.cos(yaw) + direction.f_82481_ * Math.sin(yaw);
        FlightImpactPhysics.Spin spin = FlightImpactPhysics.impulse(part, forward, right, direction.f_82480_, damage);
        CompoundTag data = Mark85Data.data(stack);
        data.m_128356_("TumbleStart", now);
        data.m_128405_("TumbleDuration", HIT_TUMBLE_TICKS);
        data.m_128350_("TumblePitchRate", spin.pitch());
        data.m_128350_("TumbleRollRate", spin.roll());
    }

    /**
     * Gravity of the suit body in SuitFlightDynamics: 9.81 m/s² is 0.024525 blocks per tick
     * squared at 20 ticks per second.
     */
    private static final double SUIT_GRAVITY = 0.024525D;

    /**
     * Share of the gap to the wanted velocity closed each tick with both thrusters; one thruster
     * closes half of it. At 0.2 about 90% of the gap is gone after 10 ticks.
     */
    private static final double FLIGHT_RESPONSE = 0.2D;

    /**
     * A push from terrain above 0.5 blocks per tick (10 m/s) is a crash that sets the suit
     * tumbling.
     */
    private static final double CRASH_SPEED = 0.5D;

    /**
     * A crash tumble lasts 40 ticks (2 s); FlightImpactPhysics.rotation fades its last 16.
     */
    private static final int CRASH_TUMBLE_TICKS = 40;

    /**
     * Within 2 blocks (4 squared) of its destination a route counts as reached.
     */
    private static final double ROUTE_ARRIVAL_SQUARED = 4.0D;

    /**
     * TOGGLE_FLIGHT switches jet flight off, or on where the suit can fly; CANCEL_NAVIGATION drops
     * the route.
     */
    static void handleFlightAction(ServerPlayer player, int action) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }
        if (action == Mark85ActionPacket.TOGGLE_FLIGHT) {
            if (Mark85Data.flightMode(stack)) {
                Mark85Data.setFlightMode(stack, false);
                // Leaving flight drops the route and the solver's state, so the next flight starts
                // fresh.
                clearRoute(stack);
                SuitFlightDynamics.clear(player);
            } else if (canFly(stack)) {
                // Switched on only where canFly allows; otherwise the request does nothing.
                Mark85Data.setFlightMode(stack, true);
            }
        } else if (action == Mark85ActionPacket.CANCEL_NAVIGATION) {
            clearRoute(stack);
        }
    }

    /**
     * One tick of pilot input: drives the remote Mark 7, or flies the worn suit toward the wished
     * direction at cruise speed, or brakes it to a hover when no key is held.
     */
    public static void applyFlightInput(ServerPlayer player, Mark85FlightPacket packet) {
        ItemStack stack = Mark85Data.equipped(player);
        if (stack.m_41619_()) {
            return;
        }
        // Remote driving comes first and runs whatever the flight mode.
        if (Mark85Data.isMark7(stack) && Mark85Data.remoteControl(stack)) {
            driveRemoteMark7(player, stack, packet);
            return;
        }
        // While a route is set the autopilot in onNavigationTick flies the suit, until arrival or
        // CANCEL_NAVIGATION.
        if (!Mark85Data.flightMode(stack) || Mark85Data.arcOffline(stack)
                || Mark85Data.data(stack).m_128441_("RouteTick")) {
            return;
        }
        Vec3 wish = flightWish(player, packet);
        // Boost doubles the cruise speed.
        double speed = cruiseSpeed(stack) * (packet.boost() ? 2.0D : 1.0D);
        // No key held gives zero, which flyToward brakes toward as a hover. Forward and strafe
        // together, about 1.41 long, are scaled back to cruise speed, so diagonals are no faster.
        flyToward(player, stack, wish.m_82556_() > 1.0E-4D ? wish.m_82541_().m_82490_(speed) : Vec3.f_82478_);
    }

    /**
     * Starts auto-flight to the block at x, y, z, aiming at the middle of its floor.
     */
    public static void setNavigationTarget(ServerPlayer player, int x, int y, int z) {
        ItemStack stack = Mark85Data.equipped(player);
        if (!canFly(stack)) {
            return;
        }
        // A position route drops any player target, so onNavigationTick does not move it.
        Mark85Data.data(stack).m_128473_("RouteTarget");
        // Block 10, 64, -3 aims at 10.5, 64, -2.5.
        startRoute(player, stack, new Vec3(x + 0.5D, y, z + 0.5D));
    }

    /**
     * Starts auto-flight to an online player; onNavigationTick moves the route along with them.
     */
    public static void navigateToPlayer(ServerPlayer player, UUID target) {
        ItemStack stack = Mark85Data.equipped(player);
        // Found in any level; onNavigationTick drops the route on its first tick when the target
        // is in another level.
        ServerPlayer found = player.f_8924_.m_6846_().m_11259_(target);
        if (!canFly(stack) || found == null) {
            return;
        }
        Mark85Data.data(stack).m_128362_("RouteTarget", target);
        startRoute(player, stack, found.m_20182_());
    }

    /**
     * Flies a suit with a route toward its destination each tick and keeps RouteTick fresh for
     * FlightRouteRenderer, which trusts a route only within 12 ticks of it.
     */
    @SubscribeEvent
    public static void onNavigationTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        // RouteTick marks a live route; clearRoute removes it with the rest.
        if (stack.m_41619_() || !Mark85Data.data(stack).m_128441_("RouteTick")) {
            return;
        }
        CompoundTag data = Mark85Data.data(stack);
        // A suit that left flight mode or lost its reactor drops the route.
        if (!Mark85Data.flightMode(stack) || Mark85Data.arcOffline(stack)) {
            clearRoute(stack);
            return;
        }
        if (data.m_128403_("RouteTarget")) {
            ServerPlayer target = player.f_8924_.m_6846_().m_11259_(data.m_128342_("RouteTarget"));
            // A target that logged out or is in another level cannot be flown to.
            if (target == null || target.m_9236_() != player.m_9236_()) {
                clearRoute(stack);
                return;
            }
            writeRoute(player, data, target.m_20182_());
        }
        Vec3 offset = new Vec3(data.m_128459_("RouteX"), data.m_128459_("RouteY"), data.m_128459_("RouteZ"))
                .m_82546_(player.m_20182_());
        if (offset.m_82556_() < ROUTE_ARRIVAL_SQUARED) {
            clearRoute(stack);
            return;
        }
        // Refreshed on every flying tick, well within the 12 ticks FlightRouteRenderer allows.
        data.m_128356_("RouteTick", player.m_9236_().m_46467_());
        Vec3 direction = offset.m_82541_();
        Vec3 motion = player.m_20184_();
        // From rest the heading counts as aligned; otherwise FlightApproachPhysics slows the
        // approach for a heading that points away from the route, and brakes toward the end.
        double alignment = motion.m_82556_() > 1.0E-4D ? motion.m_82541_().m_82526_(direction) : 1.0D;
        // Never faster than cruise, whatever the approach would allow.
        double speed = Math.min(cruiseSpeed(stack), FlightApproachPhysics.cornerSpeed(offset.m_82553_(), alignment));
        // Calibrating while FlightTurnLimiter still holds the heading back from the route.
        data.m_128379_("FlightCalibrating", flyToward(player, stack, direction.m_82490_(speed)));
    }

    /**
     * New velocity of a suit flying on its own, one tick on from current toward desired; the
     * callers cap the speed. The heading swings no faster than FlightTurnLimiter allows and
     * FLIGHT_RESPONSE of the gap is closed per tick, half of it on a single thruster. Water drags
     * 20% off the result. The callers fly the suit without gravity, so none enters here, and this
     * model uses neither yaw nor y.
     */
    public static Vec3 autonomousMark42Flight(Vec3 current, Vec3 desired, float yaw, double y,
            boolean singleThruster, boolean inWater) {
        Vec3 heading = FlightTurnLimiter.limit(current, desired);
        // One thruster closes 0.1 of the gap a tick: after 10 ticks about 65% of it is gone,
        // against about 89% for two.
        Vec3 next = current.m_82549_(heading.m_82546_(current)
                .m_82490_(singleThruster ? FLIGHT_RESPONSE / 2.0D : FLIGHT_RESPONSE));
        // Water takes 20% off the whole velocity, every tick.
        return inWater ? next.m_82490_(0.8D) : next;
    }

    /**
     * One tick of jet flight toward the wanted velocity through the suit's rigid body. Returns
     * true while FlightTurnLimiter holds the heading back from the wanted direction.
     */
    private static boolean flyToward(ServerPlayer player, ItemStack stack, Vec3 wanted) {
        boolean left = thrusterOnline(stack, Mark85Part.LEFT_LEG, SuitElectricalSystem.Circuit.LEFT_THRUSTER);
        boolean right = thrusterOnline(stack, Mark85Part.RIGHT_LEG, SuitElectricalSystem.Circuit.RIGHT_THRUSTER);
        // 0, 1 or 2 working thrusters.
        int emitters = (left ? 1 : 0) + (right ? 1 : 0);
        Vec3 current = player.m_20184_();
        Vec3 heading = FlightTurnLimiter.limit(current, wanted);
        // Working thrusters carry the suit's weight and close part of the gap to the heading;
        // without them the body only falls.
        Vec3 support = emitters > 0 ? new Vec3(0.0D, SUIT_GRAVITY, 0.0D) : Vec3.f_82478_;
        // Both thrusters close 0.2 of the gap, one closes 0.1, none closes nothing.
        Vec3 blend = heading.m_82546_(current).m_82490_(FLIGHT_RESPONSE * emitters / 2.0D);
        // Mass 1.0 is the solver's 120 kg body; the suit data holds no mass of its own.
        Vec3 velocity = SuitFlightDynamics.step(player, stack, current, support, blend, 1.0D, left, right);
        // Decided before the step, from the limiter alone.
        boolean held = heading.m_82557_(wanted) > 1.0E-6D;
        // step hands back the player's own motion when it already ran this tick, so there is
        // nothing new to apply.
        if (velocity == current) {
            return held;
        }
        // What the step would give with no terrain: current plus support and blend, less gravity.
        // The rest of the new velocity is the push of a collision.
        Vec3 expected = current.m_82549_(support).m_82549_(blend).m_82520_(0.0D, -SUIT_GRAVITY, 0.0D);
        crashTumble(player, stack, velocity.m_82546_(expected));
        player.m_20256_(velocity);
        // Sends the motion to the client, which moves its own player.
        player.f_19864_ = true;
        // The jets draw 210 a tick, what TonyStarkEntity pays for its suit's flight.
        if (emitters > 0) {
            // Charged every tick with at least one thruster, whatever the speed, hovering
            // included.
            Mark85Data.consumeEnergy(stack, 210);
        }
        return held;
    }

    /**
     * A push from terrain above CRASH_SPEED sets the suit tumbling. The solver models the suit as
     * one box around the chest, so the chest takes the hit; the push direction in the suit's
     * forward, right and up axes (those of SuitFlightPose) and its size in m/s as the damage give
     * the spin, which SuitTumble reads back.
     */
    private static void crashTumble(ServerPlayer player, ItemStack stack, Vec3 push) {
        if (push.m_82553_() <= CRASH_SPEED) {
            return;
        }
        Vec3 direction = push.m_82541_();
        double yaw = Math.toRadians(player.m_146908_());
        double forward = -direction.f_82479_ * Math.sin(yaw) + direction.f_82481_ * Math.cos(yaw);
        double right = direction.f_82479_ * Math.cos(yaw) + direction.f_82481_ * Math.sin(yaw);
        // The push in blocks per tick times 20 is m/s, used as the damage: 0.6 becomes 12.
        FlightImpactPhysics.Spin spin = FlightImpactPhysics.impulse(Mark85Part.CHEST, forward, right,
                direction.f_82480_, (float) (push.m_82553_() * 20.0D));
        CompoundTag data = Mark85Data.data(stack);
        data.m_128356_("TumbleStart", player.m_9236_().m_46467_());
        data.m_128405_("TumbleDuration", CRASH_TUMBLE_TICKS);
        data.m_128350_("TumblePitchRate", spin.pitch());
        data.m_128350_("TumbleRollRate", spin.roll());
    }

    /**
     * Forward follows the full look, so looking up or down climbs or dives. Strafe is horizontal
     * and positive to the left, as the movement keys give it: at yaw 0 the look is +z and left is
     * +x. Up and down add straight up or down.
     */
    private static Vec3 flightWish(ServerPlayer player, Mark85FlightPacket packet) {
        double yaw = Math.toRadians(player.m_146908_());
        // Example: yaw 90 gives left as (0, 0, 1).
        Vec3 left = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // Up and down cancel when both are held; forward may carry height from the look, so the
        // wish can be longer than 1 before its caller normalises it.
        return player.m_20154_().m_82490_(packet.forward()).m_82549_(left.m_82490_(packet.strafe()))
                .m_82520_(0.0D, (packet.up() ? 1.0D : 0.0D) - (packet.down() ? 1.0D : 0.0D), 0.0D);
    }

    /**
     * The input drives the Mark 7 that TOGGLE_REMOTE put under remote control: the nearest of the
     * player's suits of the worn version in that state within searchBox.
     */
    private static void driveRemoteMark7(ServerPlayer player, ItemStack stack, Mark85FlightPacket packet) {
        int version = Mark85Data.getSuitVersion(stack);
        // Chosen afresh each tick: with two suits in REMOTE_CONTROL only the nearer one obeys.
        player.m_284548_().m_6443_(Mark7SuitEntity.class, searchBox(player),
                        suit -> suit.m_6084_() && suit.canBeControlledBy(player.m_20148_())
                                && suit.suitState() == Mark7SuitState.REMOTE_CONTROL
                                && suit.suitVersion() == version).stream()
                .min(Comparator.comparingDouble(suit -> suit.m_20280_(player)))
                .ifPresent(suit -> suit.remoteDrive(flightWish(player, packet), packet.brake(),
                        player.m_146908_(), player.m_146909_()));
    }

    /**
     * Cruise is 0.95 times the suit's flight multiplier, the cap TonyStarkEntity flies its suit
     * at, times the thrust of the power mode.
     */
    private static double cruiseSpeed(ItemStack stack) {
        // Multiplier 1 and thrust 1 give 0.95 blocks per tick, 19 m/s.
        return 0.95D * Mark85Data.flightMultiplier(stack) * SuitOperatingSystem.powerMode(stack).thrust;
    }

    /**
     * Jet flight needs a deployed leg and an online reactor, as the client's flight toggle checks;
     * the Iron Spider has no jets.
     */
    private static boolean canFly(ItemStack stack) {
        return !stack.m_41619_() && !Mark85Data.isIronSpider(stack) && !Mark85Data.arcOffline(stack)
                && (Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG)
                || Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG));
    }

    private static boolean thrusterOnline(ItemStack stack, Mark85Part leg, SuitElectricalSystem.Circuit circuit) {
        // A leg counts only when the part works and its circuit gives output.
        return Mark85Data.operationalPart(stack, leg) && SuitElectricalSystem.output(stack, circuit) > 0F;
    }

    private static void startRoute(ServerPlayer player, ItemStack stack, Vec3 destination) {
        // A route turns flight mode on, so onNavigationTick does not drop it on the next tick.
        Mark85Data.setFlightMode(stack, true);
        writeRoute(player, Mark85Data.data(stack), destination);
    }

    private static void writeRoute(ServerPlayer player, CompoundTag data, Vec3 destination) {
        data.m_128347_("RouteX", destination.f_82479_);
        data.m_128347_("RouteY", destination.f_82480_);
        data.m_128347_("RouteZ", destination.f_82481_);
        // RouteTick is set with the route, so it counts as live at once.
        data.m_128356_("RouteTick", player.m_9236_().m_46467_());
    }

    private static void clearRoute(ItemStack stack) {
        CompoundTag data = Mark85Data.data(stack);
        // FlightCalibrating goes too, so no stale flag outlasts the route.
        for (String key : new String[] {"RouteX", "RouteY", "RouteZ", "RouteTick", "RouteTarget",
                "FlightCalibrating"}) {
            data.m_128473_(key);
        }
    }
}
