/*
 * Runs the server side of home defense: it keeps each home's drone slots (tags with Id, Entity,
 * Status, Energy, component and timing keys) in step with live drone entities, deploys and
 * commands drones, and manages nuclear missile stock and launches. Slot Status moves from 0 to 1
 * when deploy spawns a drone, from 1 to 2 when the tick handler has not seen the drone for over
 * 600 ticks, and from 2 back to 0 once a rebuild is paid for. Home power pays for deployments,
 * rebuilds, recharges and launches, and those paths mark HomeSavedData dirty. Approach notices
 * become clickable chat options that run the ironhome_response command, which feeds back into
 * command. Per-player cooldowns and the nuclear confirmation live in player persistent data, while
 * approach notices share one static map cleared when the server stops.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class HomeDefenseService {
    /**
     * Maps home id plus mob UUID to the tick before which no further approach notice is sent for
     * that pair; it is static, so every level shares it, and tick prunes it only past 2,048
     * entries.
     */
    private static final Map<String, Long> notices = new HashMap<>();

    private HomeDefenseService() {
    }

    /**
     * Returns the drone slot whose Id equals id, or null for a null id or no match; slots lacking
     * an Id key are skipped.
     */
    public static CompoundTag slot(HomeSavedData.Home home, UUID id) {
        if (id == null) return null;
        for (var value : home.drones) {
            var slot = (CompoundTag) value;
            if (slot.m_128403_("Id") && slot.m_128342_("Id").equals(id)) return slot;
        }
        return null;
    }

    /**
     * Searches every home the player owns for a slot whose Id or current Entity UUID is id, so
     * both a slot id and a live drone's entity id lead to the same home; null when nothing
     * matches.
     */
    public static HomeSavedData.Home homeFor(ServerPlayer player, UUID id) {
        for (var home : HomeSavedData.get(player.m_284548_()).homes.values()) {
            if (!home.owner.equals(player.m_20148_())) continue;
            for (var value : home.drones) {
                var slot = (CompoundTag) value;
                if (slot.m_128342_("Id").equals(id) || (slot.m_128403_("Entity") && slot.m_128342_("Entity").equals(id))) {
                    return home;
                }
            }
        }
        return null;
    }

    /**
     * Appends one row per drone slot for the client roster: with a null filter, every owned home
     * whose origin is under 1,048,576 squared distance (1024 blocks) from the player, otherwise
     * only the filter home if the player owns it. Filling stops for good at 80 rows, even partway
     * through a home.
     */
    public static void roster(ServerPlayer player, HomeSavedData.Home filter, ListTag output) {
        for (var home : HomeSavedData.get(player.m_284548_()).homes.values()) {
            if (!home.owner.equals(player.m_20148_())
                    || (filter == null ? !(player.m_20238_(Vec3.m_82512_(home.origin)) < 1_048_576) : home != filter))
                continue;
            // Labels restart at 01 for each home and follow slot order, matching the DRONE NN name
            // deploy gives the drone at the same index.
            int label = 0;
            for (var value : home.drones) {
                if (output.size() >= 80) return;
                var slot = (CompoundTag) value;
                var row = new CompoundTag();
                // A slot counts as active only when its Entity UUID resolves to a live
                // HomeDroneEntity in the player's level; a stale UUID gives an inactive row.
                var deployed = slot.m_128403_("Entity")
                        ? player.m_284548_().m_8791_(slot.m_128342_("Entity"))
                        : null;
                boolean drone = deployed instanceof HomeDroneEntity;
                // The row's Entity key carries the slot Id, not the spawned entity; the live
                // entity UUID goes under Camera only while the drone exists.
                row.m_128362_("Entity", slot.m_128342_("Id"));
                if (drone) row.m_128362_("Camera", slot.m_128342_("Entity"));
                row.m_128359_("Name", "DRONE " + String.format(Locale.ROOT, "%02d", ++label));
                row.m_128379_("Drone", true);
                row.m_128379_("Active", drone);
                row.m_128405_("Status", slot.m_128451_("Status"));
                row.m_128405_("Mode", drone ? ((HomeDroneEntity) deployed).mode() : -1);
                // Energy comes from the live drone's parts tag when deployed, else from the slot;
                // Capacity is the same 12000 ceiling the tick recharge clamps to.
                row.m_128405_("Energy", drone ? ((HomeDroneEntity) deployed).parts().m_128451_("Energy") : slot.m_128451_("Energy"));
                row.m_128405_("Capacity", 12000);
                output.add(row);
            }
        }
    }

    /**
     * True while the ignore expiry stored for target is later than time; unknown targets default
     * to 0 and so are not ignored.
     */
    public static boolean ignored(HomeSavedData.Home home, UUID target, long time) {
        return home.ignoredTargets.getOrDefault(target, 0L) > time;
    }

    /**
     * Excludes the owner itself, dead entities, drones, Mark 7 suits and anything m_7307_ reports
     * for the owner; what remains counts as hostile only as a Mob whose m_5448_ is the owner, or
     * as the owner's m_21188_.
     */
    public static boolean hostileTo(LivingEntity entity, LivingEntity owner) {
        return entity != owner && entity.m_6084_()
                && !(entity instanceof HomeDroneEntity) && !(entity instanceof Mark7SuitEntity)
                && !entity.m_7307_(owner)
                && (entity instanceof Mob mob && mob.m_5448_() == owner || entity == owner.m_21188_());
    }

    /**
     * Gate for attack orders and launches: false for a null home or target, dead targets, the home
     * owner, listed guests, drones, Mark 7 suits, and ServerPlayers whenever the server's
     * m_129799_ check is false.
     */
    public static boolean mayAttack(HomeSavedData.Home home, LivingEntity target) {
        return home != null && target != null && target.m_6084_() && !target.m_20148_().equals(home.owner)
                && !home.guests.contains(target.m_20148_())
                && !(target instanceof HomeDroneEntity)
                && !(target instanceof Mark7SuitEntity)
                && !(target instanceof ServerPlayer player && !player.f_8924_.m_129799_());
    }

    /**
     * Spawns the drone for a ready slot: Status must be 0, the slot needs at least 1000 energy and
     * the home at least 500 power, which is deducted only after the entity is added. Returns null
     * on failure, restoring Status 0 if adding the entity fails.
     */
    public static HomeDroneEntity deploy(ServerLevel level, HomeSavedData.Home home, CompoundTag slot) {
        if (slot == null || slot.m_128451_("Status") != 0
                || slot.m_128451_("Energy") < 1000
                || home.power < 500)
            return null;
        var drone = ModEntities.HOME_DRONE.get().m_20615_(level);
        if (drone == null) return null;
        Vec3 spawn = null;
        // Tries up to 12 candidates in rows of four at roofOffset + 3, + 5 and + 7 above the
        // origin, spread in x by slot index and i. For slot index 0 and i = 0 the x offset is (0 -
        // 2) * 1.5 + (0 - 1) * 2 = -5, with z + 2.
        for (int i = 0; i < 12; i++) {
            var point = Vec3.m_82539_(home.origin.m_6630_(home.roofOffset() + 3 + i / 4 * 2))
                    .m_82520_((home.drones.indexOf(slot) % 5 - 2) * 1.5 + (i % 4 - 1) * 2, 0, 2);
            level.m_46745_(BlockPos.m_274446_(point));
            int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82481_));
            // Lifts the point to at least three blocks above the surface height of its column, so
            // terrain higher than the roof does not bury it.
            point = new Vec3(point.f_82479_, Math.max(point.f_82480_, floor + 3), point.f_82481_);
            // Accepts the first point where the drone's box, moved there, has no collisions and
            // the block holds no fluid.
            if (level.m_45756_(drone, drone.m_20191_().m_82383_(point.m_82546_(drone.m_20182_())))
                    && level.m_6425_(BlockPos.m_274446_(point)).m_76178_()) {
                spawn = point;
                break;
            }
        }
        if (spawn == null) return null;
        drone.configure(home, slot);
        drone.m_20219_(spawn);
        drone.m_6593_(net.minecraft.network.chat.Component.m_237113_("DRONE " +
                String.format(Locale.ROOT, "%02d", home.drones.indexOf(slot) + 1)));
        // The slot is marked deployed with this entity's UUID and a fresh LastSeen before
        // spawning, so the tick handler does not count the new drone as lost; a failed add reverts
        // Entity and Status.
        slot.m_128362_("Entity", drone.m_20148_());
        slot.m_128405_("Status", 1);
        slot.m_128356_("LastSeen", level.m_46467_());
        if (!level.m_7967_(drone)) {
            slot.m_128473_("Entity"); slot.m_128405_("Status", 0); return null;
        }
        home.power -= 500;
        HomeSavedData.get(level).m_77762_();
        return drone;
    }

    /**
     * Orders one drone slot, where id may be the slot Id or an owned live drone's entity UUID.
     * With ret it only recalls an existing drone; otherwise it needs a target, checks mayAttack
     * for attacks, deploys the slot when no drone is live, and returns 1 only when the drone
     * accepts the order.
     */
    public static int command(ServerPlayer player, HomeSavedData.Home home, UUID id, LivingEntity target, boolean attack, boolean ret) {
        var slot = slot(home, id);
        HomeDroneEntity drone = null;
        if (player.m_284548_().m_8791_(id) instanceof HomeDroneEntity live && live.owned(player.m_20148_())) {
            drone = live;
        } else if (slot != null && slot.m_128403_("Entity")
                && player.m_284548_().m_8791_(slot.m_128342_("Entity")) instanceof HomeDroneEntity live) {
            drone = live;
        }
        if (ret) {
            if (drone == null) return 0;
            drone.returnHome();
            return 1;
        }
        if (target == null || (attack && !mayAttack(home, target))) return 0;
        if (drone == null && slot != null) drone = deploy(player.m_284548_(), home, slot);
        return drone != null && drone.owned(player.m_20148_()) && drone.command(target, attack) ? 1 : 0;
    }

    /**
     * Calls up to count drones, 1 to 10, from the nearest owned home within 1024 blocks; refused
     * while the suit camera is active, when dead, or when the player wears neither the optical
     * glasses nor a suit with a deployed part and an online arc.
     */
    public static void support(ServerPlayer player, int count, boolean assist) {
        if (count < 1 || count > 10 || SuitCameraService.active(player)
                || !player.m_6084_()) return;
        var worn = Mark85Data.equipped(player);
        if (!OpticalConcealment.glasses(player.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD))
                && (worn.m_41619_() || !Mark85Data.anyPartDeployed(worn) || Mark85Data.arcOffline(worn))) return;
        long time = player.m_9236_().m_46467_();
        // A 40-tick cooldown in persistent data; it is set before any home is found, so an
        // unavailable reply still starts it.
        if (player.getPersistentData().m_128454_("DroneSupportAfter") > time) return;
        player.getPersistentData().m_128356_("DroneSupportAfter", time + 40L);
        var home = HomeSavedData.get(player.m_284548_()).homes.values().stream()
                .filter(candidate -> candidate.owner.equals(player.m_20148_())
                        && player.m_20238_(Vec3.m_82512_(candidate.origin)) < 1_048_576)
                .min(java.util.Comparator.comparingDouble(candidate -> player.m_20238_(Vec3.m_82512_(candidate.origin))))
                .orElse(null);
        // Walks slots in order, deploying each ready one until count succeed; slots that fail
        // deploy are skipped, so fewer may arrive.
        int deployed = 0;
        if (home != null)
            for (var value : home.drones) {
                if (deployed >= count) break;
                var drone = deploy(player.m_284548_(), home, (CompoundTag) value);
                if (drone != null) {
                    drone.assist(player.m_20148_(), assist);
                    deployed++;
                }
            }
        // The message carries the number actually deployed and uses the unavailable text when none
        // were.
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                deployed > 0 ? "defense.ironmanmark85.requested" : "defense.ironmanmark85.unavailable", deployed));
    }

    /**
     * A missile bay loads one nuclear missile from the main hand when under 16 are stored, then
     * reports stock and opens the home radar whether or not one was loaded; a drone dock only
     * opens the radar. Other devices return false.
     */
    public static boolean use(ServerLevel level, HomeSavedData.Home home, ServerPlayer player, HomeDevice device) {
        if (device == HomeDevice.MISSILE_BAY) {
            var stack = player.m_21205_();
            if (stack.m_150930_(ModItems.NUCLEAR_MISSILE.get()) && home.missiles < 16) {
                home.missiles++;
                if (!player.m_7500_()) stack.m_41774_(1);
                HomeSavedData.get(level).m_77762_();
            }
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("defense.ironmanmark85.ammo", home.missiles));
            RadarService.openHome(player, home);
            return true;
        }
        if (device == HomeDevice.DRONE_DOCK) {
            RadarService.openHome(player, home);
            return true;
        }
        return false;
    }

    /**
     * Launches one nuclear missile in two steps, needing mayAttack, a stored missile, 100000 power
     * and a missile-bay entry whose block is still a HomeSystemBlock of that device.
     */
    public static void nuclear(ServerPlayer player, HomeSavedData.Home home, LivingEntity target) {
        if (!mayAttack(home, target) || home.missiles < 1
                || home.power < 100000) return;
        boolean bay = home.devices.entrySet().stream().anyMatch(entry -> {
            if (entry.getValue() != HomeDevice.MISSILE_BAY) return false;
            var state = player.m_284548_().m_8055_(BlockPos.m_122022_(entry.getKey()));
            return state.m_60734_() instanceof HomeSystemBlock system && system.device == HomeDevice.MISSILE_BAY;
        });
        if (!bay) return;
        long time = player.m_9236_().m_46467_();
        var data = player.getPersistentData();
        // A first request for this target arms a short confirmation window; repeating it within the window launches.
        boolean confirmed = data.m_128403_("NuclearConfirmTarget")
                && target.m_20148_().equals(data.m_128342_("NuclearConfirmTarget"))
                && home.id.equals(data.m_128403_("NuclearConfirmHome") ? data.m_128342_("NuclearConfirmHome") : null)
                && data.m_128454_("NuclearConfirmUntil") >= time;
        // Confirmation needs the same target and home and a time no later than
        // NuclearConfirmUntil: after arming at tick 1000, a repeat by tick 1100 launches. Arming
        // also sends a 120-tick radar warning.
        if (!confirmed) {
            data.m_128362_("NuclearConfirmTarget", target.m_20148_());
            data.m_128362_("NuclearConfirmHome", home.id);
            data.m_128356_("NuclearConfirmUntil", time + 100L);
            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("defense.ironmanmark85.confirm"));
            warn(player.m_284548_(), target.m_20182_(), 120);
            return;
        }
        var missile = ModEntities.HOMING_MISSILE.get().m_20615_(player.m_284548_());
        if (missile == null) return;
        // Launches from the first valid bay in map iteration order, falling back to the roof above
        // the origin.
        var bayPosition = home.devices.entrySet().stream()
                .filter(entry -> {
                    if (entry.getValue() != HomeDevice.MISSILE_BAY) return false;
                    var state = player.m_284548_().m_8055_(BlockPos.m_122022_(entry.getKey()));
                    return state.m_60734_() instanceof HomeSystemBlock system
                            && system.device == HomeDevice.MISSILE_BAY;
                })
                .map(entry -> BlockPos.m_122022_(entry.getKey())).findFirst()
                .orElse(home.origin.m_6630_(home.roofOffset()));
        // Climb height is at least 8 above the launch point and 6 above the surface of the bay
        // column; start y 65.5 with surface 80 gives 86.
        int roof = player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                bayPosition.m_123341_(), bayPosition.m_123343_());
        var start = Vec3.m_82512_(bayPosition).m_82520_(0, 1.5, 0);
        // Returns without consuming anything if the missile's box would collide at the launch
        // point.
        if (!player.m_284548_().m_45756_(missile, missile.m_20191_().m_82383_(start.m_82546_(missile.m_20182_())))) return;
        missile.m_20219_(start);
        missile.configureNuclear(player, target, 60F);
        missile.homeLaunch(Math.max(start.f_82480_ + 8, roof + 6));
        // Stock, power and the confirmation expiry are consumed only once the missile is added;
        // removing NuclearConfirmUntil makes the next request arm a new window instead of
        // launching again.
        if (player.m_284548_().m_7967_(missile)) {
            home.missiles--;
            home.power -= 100000;
            HomeSavedData.get(player.m_284548_()).m_77762_();
            data.m_128473_("NuclearConfirmUntil");
            warn(player.m_284548_(), target.m_20182_(), 240);
        }
    }

    /**
     * Loads a missile from anywhere in the inventory for the owner standing inside the home, up to
     * 16; returns false with an action-bar reason when no bay block exists or no missile is
     * carried.
     */
    public static boolean loadMissile(ServerPlayer player, HomeSavedData.Home home) {
        if (!home.owner.equals(player.m_20148_()) || !home.contains(player.m_20183_())
                || home.missiles >= 16) return false;
        boolean bay = home.devices.entrySet().stream().anyMatch(entry -> {
            if (entry.getValue() != HomeDevice.MISSILE_BAY) return false;
            var state = player.m_284548_().m_8055_(BlockPos.m_122022_(entry.getKey()));
            return state.m_60734_() instanceof HomeSystemBlock system && system.device == HomeDevice.MISSILE_BAY;
        });
        if (!bay) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("defense.ironmanmark85.no_bay"), true);
            return false;
        }
        // Takes from the first matching stack in inventory index order; when m_7500_ is true the
        // stack is left intact.
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            var stack = player.m_150109_().m_8020_(index);
            if (!stack.m_150930_(ModItems.NUCLEAR_MISSILE.get())) continue;
            if (!player.m_7500_()) stack.m_41774_(1);
            home.missiles++;
            HomeSavedData.get(player.m_284548_()).m_77762_();
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("defense.ironmanmark85.ammo", home.missiles));
            return true;
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237115_("defense.ironmanmark85.no_ammo"), true);
        return false;
    }

    /**
     * Warns each player in level under 9,216 squared distance (96 blocks) from center: the chat
     * line is throttled to once per 100 ticks per player, while the radar packet with impactTicks
     * goes out on every call.
     */
    public static void warn(ServerLevel level, Vec3 center, int impactTicks) {
        for (var player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(center) < 9_216) {
                if (player.getPersistentData().m_128454_("NuclearWarningAfter") <= level.m_46467_()) {
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("defense.ironmanmark85.nuclear_warning"));
                    player.getPersistentData().m_128356_("NuclearWarningAfter", level.m_46467_() + 100L);
                }
                Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new RadarPacket.Warning(center, impactTicks));
            }
        }
    }

    /**
     * Runs every 20 ticks, in the end phase and for server levels only, over each home saved in
     * this level: advances slot lifecycles, recharges docked drones, expires ignores and notifies
     * the online owner of approaching mobs.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 20 != 0) return;
        long time = level.m_46467_();
        for (var home : HomeSavedData.get(level).homes.values()) {
            for (var value : home.drones) {
                var slot = (CompoundTag) value;
                // A deployed slot's LastSeen is refreshed while its entity can be found; after
                // more than 600 ticks unseen it becomes Status 2 with a rebuild due 200 ticks
                // later, and Generation advances.
                if (slot.m_128451_("Status") == 1 && slot.m_128403_("Entity")) {
                    if (level.m_8791_(slot.m_128342_("Entity")) instanceof HomeDroneEntity)
                        slot.m_128356_("LastSeen", time);
                    else if (time - slot.m_128454_("LastSeen") > 600L) {
                        slot.m_128405_("Status", 2);
                        slot.m_128356_("RebuildAt", time + 200L);
                        slot.m_128473_("Entity");
                        slot.m_128405_("Generation", slot.m_128451_("Generation") + 1);
                    }
                }
                // Rebuilding waits for the due tick and 40000 power; it leaves Status 0 with zero
                // energy and each component at 100, so the slot must recharge to deploy's 1000
                // minimum first.
                if (slot.m_128451_("Status") == 2 && slot.m_128454_("RebuildAt") <= time
                        && home.power >= 40000) {
                    home.power -= 40000;
                    slot.m_128405_("Status", 0);
                    slot.m_128473_("Entity");
                    slot.m_128405_("Generation", slot.m_128451_("Generation") + 1);
                    slot.m_128405_("Energy", 0);
                    for (var part : HomeDroneEntity.COMPONENTS) slot.m_128405_(part, 100);
                }
                // Docked slots gain 200 energy, capped at 12000, and 3 per component, capped at
                // 100, each cycle; 250 power is charged per slot only if something rose. From
                // zero, 1000 energy takes 5 cycles (100 ticks) and full charge 60 cycles.
                if (slot.m_128451_("Status") == 0 && home.power >= 250) {
                    boolean charged = false;
                    if (slot.m_128451_("Energy") < 12000) {
                        slot.m_128405_("Energy", Math.min(12000,
                                slot.m_128451_("Energy") + 200));
                        charged = true;
                    }
                    for (var part : HomeDroneEntity.COMPONENTS) {
                        if (slot.m_128451_(part) < 100) {
                            slot.m_128405_(part, Math.min(100,
                                    slot.m_128451_(part) + 3));
                            charged = true;
                        }
                    }
                    if (charged) home.power -= 250;
                }
            }
            home.ignoredTargets.entrySet().removeIf(entry -> entry.getValue() < time);
            var owner = level.m_7654_().m_6846_().m_11259_(home.owner);
            // Notices need the owner online in this same level, home security on, and m_46805_
            // true for the origin.
            if (owner != null && owner.m_9236_() == level && home.security && level.m_46805_(home.origin)) {
                // Candidates are Mobs within 200 blocks of the origin's box whose m_5448_ is the
                // owner and that are not ignored.
                var entities = level.m_6443_(Mob.class, new AABB(home.origin).m_82400_(200),
                        mob -> mob.m_5448_() == owner && !HomeDefenseService.ignored(home, mob.m_20148_(), time));
                for (var mob : entities) {
                    var direction = Vec3.m_82512_(home.origin).m_82546_(mob.m_20182_());
                    // Skips mobs whose velocity does not point toward the origin: its dot product
                    // with the unnormalised offset must exceed 0.02.
                    if (mob.m_20184_().m_82526_(direction) <= 0.02) continue;
                    String key = home.id + ":" + mob.m_20148_();
                    // Each home and mob pair gets at most one notice per 300 ticks.
                    if (notices.getOrDefault(key, 0L) > time) continue;
                    notices.put(key, time + 300L);
                    var text = net.minecraft.network.chat.Component.m_237110_("defense.ironmanmark85.approaching",
                            mob.m_5446_(), Math.round(mob.m_20182_().m_82554_(Vec3.m_82512_(home.origin))));
                    // Appends monitor, attack and ignore options, attack in red, each running
                    // ironhome_response with the home id, mob UUID and choice when clicked.
                    for (String response : new String[]{"monitor", "attack", "ignore"}) {
                        text.m_7220_(net.minecraft.network.chat.Component.m_237113_(" ")).m_7220_(
                                net.minecraft.network.chat.Component.m_237115_("defense.ironmanmark85." + response)
                                        .m_130938_(style -> style.m_131140_(response.equals("attack")
                                                        ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.AQUA)
                                                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                                        "/ironhome_response " + home.id + " " + mob.m_20148_() + " " + response))));
                    }
                    owner.m_213846_(text);
                }
            }
            // Marks saved data dirty each cycle for each home, since slot tags and power may have
            // changed above.
            HomeSavedData.get(level).m_77762_();
        }
        // Expired notice entries are pruned only once the map exceeds 2,048 keys.
        if (notices.size() > 2_048) notices.entrySet().removeIf(entry -> entry.getValue() < time);
    }

    @SubscribeEvent
    public static void commands(net.minecraftforge.event.RegisterCommandsEvent event) {
        // Registers ironhome_response home target mode, the command the notice buttons run; it
        // returns 0 when the home is unknown or not the sender's.
        event.getDispatcher().register(Commands.m_82127_("ironhome_response")
                .then(Commands.m_82129_("home", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .then(Commands.m_82129_("target", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .then(Commands.m_82129_("mode", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .executes(context -> {
                                            var player = context.getSource().m_81375_();
                                            try {
                                                var home = HomeSavedData.get(player.m_284548_()).homes.get(
                                                        UUID.fromString(com.mojang.brigadier.arguments.StringArgumentType.getString(context, "home")));
                                                var target = UUID.fromString(com.mojang.brigadier.arguments.StringArgumentType.getString(context, "target"));
                                                var mode = com.mojang.brigadier.arguments.StringArgumentType.getString(context, "mode");
                                                if (home == null || !home.owner.equals(player.m_20148_())) return 0;
                                                if (mode.equals("ignore")) {
                                                    // ignore stores a 6000-tick expiry for the target
                                                    // UUID without checking that the entity exists.
                                                    home.ignoredTargets.put(target, player.m_9236_().m_46467_() + 6000L);
                                                    return 1;
                                                }
                                                // monitor and attack need the target to be a loaded
                                                // LivingEntity under 40,000 squared distance (200
                                                // blocks) from the origin; any other mode returns 0.
                                                if (!(player.m_284548_().m_8791_(target) instanceof LivingEntity living)
                                                        || living.m_20238_(Vec3.m_82512_(home.origin)) > 40_000 || !java.util.Set.of("monitor", "attack").contains(mode))
                                                    return 0;
                                                int commanded = 0;
                                                // Commands slots in order until two accept,
                                                // deploying docked drones as needed; the result
                                                // counts accepted orders.
                                                for (var value : home.drones) {
                                                    if (commanded >= 2) break;
                                                    commanded += command(player, home, ((CompoundTag) value).m_128342_("Id"), living, mode.equals("attack"), false);
                                                }
                                                return commanded;
                                            } catch (IllegalArgumentException invalid) {
                                                // A malformed home or target UUID makes
                                                // UUID.fromString throw, which ends here with 0.
                                                return 0;
                                            }
                                        })))));
    }

    @SubscribeEvent
    public static void stop(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clearing notice cooldowns keeps them from carrying into a later server run.
        notices.clear();
    }
}
