/*
 * Keeps one radar session per player on the server, opened either from a powered home the player
 * owns and stands in or from the worn suit, and answers it with snapshot packets of nearby living
 * contacts and commandable suits. Client requests arrive through act, which checks the session,
 * throttles requests, validates the target and sends orders to home drones through
 * HomeDefenseService or to Mark7 suits directly. Each snapshot renews the session and records for
 * every contact the tick when its details unlock. Orders against a contact that is still locked
 * can be queued in the session, and the server tick handler replays them once the contact unlocks.
 * Sessions live only in a static map, which is cleared on logout and on server stop.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitState;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.home.HomePolicy;
import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.home.HomeService;
import com.soldemex.ironmanmark85.item.AssemblyPower;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.RadarPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge event bus so the static logout, tick and stop handlers below are called.
 */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class RadarService {
    private RadarService() {}

    /**
     * Keyed by player UUID, so a player has at most one session; opening either radar replaces the
     * previous session together with its unlock ticks and any queued order.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Every long field holds a level time tick that is compared against the current "now".
     */
    private static final class Session {
        /**
         * RadarPacket.NONE marks a suit radar; any other value is a home id looked up in
         * HomeSavedData.
         */
        final UUID home;
        /**
         * Captured at opening; valid fails once the player's level key differs from it.
         */
        final ResourceKey<Level> dimension;
        /**
         * Maps a contact's UUID to the tick its details unlock; when ordering, a contact missing
         * from this map counts as not yet resolvable.
         */
        final Map<UUID, Long> ready = new HashMap<>();
        /**
         * Expiry tick: snapshot sets it to now + 100 and a queued order may push it further;
         * actions and drone viewing are refused once it has passed.
         */
        long until;
        /**
         * Earliest tick for the next command, which spaces commands at least one tick apart.
         */
        long next;
        /**
         * Earliest tick for the next refresh request, action 1.
         */
        long refreshAfter;
        /**
         * Last tick at which the queued order may still be replayed.
         */
        long pendingUntil;
        /**
         * Holds at most one queued order; a newer queued order replaces it, and any command that
         * gets past the spacing check clears it.
         */
        RadarPacket pending;

        Session(ServerPlayer player, UUID home) {
            this.home = home;
            dimension = player.m_9236_().m_46472_();
        }
    }

    /**
     * Only the home's owner, standing inside it while it has power, can open a home radar;
     * otherwise the call does nothing and any existing session is kept.
     */
    public static void openHome(ServerPlayer player, HomeSavedData.Home home) {
        if (!home.owner.equals(player.m_20148_()) || !home.contains(player.m_20183_()) || home.power <= 0) return;
        sessions.put(player.m_20148_(), new Session(player, home.id));
        snapshot(player, true);
    }

    /**
     * Glasses in the head slot are enough on their own; without them the equipped suit must be
     * present, its arc must not be offline and its helmet must be operational.
     */
    private static boolean suitOnline(ServerPlayer player) {
        ItemStack suit = Mark85Data.equipped(player);
        if (OpticalConcealment.glasses(player.m_6844_(EquipmentSlot.HEAD))) return true;
        return !suit.m_41619_() && !Mark85Data.arcOffline(suit)
                && Mark85Data.operationalPart(suit, Mark85Part.HELMET);
    }

    /**
     * Returns null for suit sessions and also when the home id is gone from HomeSavedData, so
     * after valid has passed, a null result means a suit session.
     */
    private static HomeSavedData.Home home(ServerPlayer player, Session session) {
        return session.home.equals(RadarPacket.NONE) ? null
                : HomeSavedData.get(player.m_284548_()).homes.get(session.home);
    }

    /**
     * Rechecks on every use the conditions the session was opened under: player state, same
     * dimension and no active suit camera, then either the suit conditions or the home's owner,
     * its power and the player's position inside it.
     */
    private static boolean valid(ServerPlayer player, Session session) {
        if (session == null || !player.m_6084_() || player.m_5833_()
                || session.dimension != player.m_9236_().m_46472_() || SuitCameraService.active(player)) return false;
        HomeSavedData.Home home = home(player, session);
        if (session.home.equals(RadarPacket.NONE))
            return suitOnline(player);
        return home != null && home.owner.equals(player.m_20148_())
                && home.power > 0 && home.contains(player.m_20183_());
    }

    /**
     * A suit session accepts any drone the player owns, while a home session accepts only drones
     * of that home.
     */
    public static boolean mayViewDrone(ServerPlayer player, HomeDroneEntity drone) {
        Session session = sessions.get(player.m_20148_());
        if (!drone.owned(player.m_20148_()) || !valid(player, session) || session.until < player.m_9236_().m_46467_())
            return false;
        HomeSavedData.Home home = home(player, session);
        return home == null || home.id.equals(drone.homeId());
    }

    /**
     * Codes other than 4, 0, 1, 2, 3, 5, 6 and 7 still pass the session checks, use up the command
     * slot and clear the queued order before stopping.
     */
    public static void act(ServerPlayer player, RadarPacket message) {
        long now = player.m_9236_().m_46467_();
        // 4 closes the radar session
        if (message.action() == 4) {
            sessions.remove(player.m_20148_());
            return;
        }
        // 0 opens the suit radar
        if (message.action() == 0) {
            // The 10-tick reopen cooldown is stored in the player's persistent data, so it holds
            // across sessions: opening at tick 200 blocks another open until tick 210.
            if (!suitOnline(player) || SuitCameraService.active(player)
                    || player.getPersistentData().m_128454_("RadarOpenAfter") > now) return;
            player.getPersistentData().m_128356_("RadarOpenAfter", now + 10L);
            sessions.put(player.m_20148_(), new Session(player, RadarPacket.NONE));
            snapshot(player, true);
            return;
        }
        Session session = sessions.get(player.m_20148_());
        // Every remaining action needs a valid, unexpired session whose home matches the packet's
        // home, which rejects packets meant for a radar that has since been replaced.
        if (!valid(player, session) || session.until < now || !session.home.equals(message.home()) || session.next > now) return;
        // 1 requests a refreshed snapshot
        if (message.action() == 1) {
            // Refreshes are limited to one per 5 ticks; extra requests are dropped without a
            // reply.
            if (session.refreshAfter <= now) {
                session.refreshAfter = now + 5L;
                snapshot(player, false);
            }
            return;
        }
        // Set before the action filter, so even a rejected command uses up this tick's slot and
        // discards the queued order.
        session.next = now + 1L;
        session.pending = null;
        if (!Set.of(2, 3, 6, 5, 7).contains(message.action())) return;
        HomeSavedData.Home home = home(player, session);
        // Home radars center on the home origin with range 200 and suit radars center on the
        // player with range 100; the target range check and dispatch positions both use these
        // values.
        Vec3 center = home == null ? player.m_20182_() : Vec3.m_82512_(home.origin);
        int range = home == null ? 100 : 200;
        if (message.action() == 7) {
            if (home != null) {
                HomeDefenseService.loadMissile(player, home);
                snapshot(player, false);
            }
            return;
        }
        // Action 3 (recall) needs no target, so a null here is only rejected for the other
        // actions.
        LivingEntity target = player.m_284548_().m_8791_(message.target()) instanceof LivingEntity living ? living : null;
        // Rejects the player itself, the mod's suits and drones, allies in either direction,
        // anything beyond range from center (compared squared, so 200 blocks gives 40000), anyone
        // HomePolicy lets into the home, and players while player.f_8924_.m_129799_() is false.
        if (message.action() != 3 && (target == null || target == player || !target.m_6084_()
                || target instanceof Mark7SuitEntity || target instanceof Mark86SuitEntity
                || target instanceof HomeDroneEntity || target.m_7307_(player) || player.m_7307_(target)
                || target.m_20238_(center) > (double) range * range
                || home != null && HomePolicy.mayEnter(home.owner, target.m_20148_(), home.guests)
                || target instanceof ServerPlayer && !player.f_8924_.m_129799_())) return;
        // targets still being resolved can only be queued
        if (message.action() != 3
                && session.ready.getOrDefault(target.m_20148_(), Long.MAX_VALUE) > now) {
            // Only contacts already seen in a snapshot, and only actions 2 and 6, are queued: the
            // order waits up to 80 ticks and the session is kept alive at least 100 ticks. An
            // unseen target or action 5 is dropped.
            if (session.ready.containsKey(target.m_20148_())
                    && (message.action() == 2 || message.action() == 6)) {
                session.pending = message;
                session.pendingUntil = now + 80L;
                session.until = Math.max(session.until, now + 100L);
                player.m_5661_(Component.m_237115_("radar.ironmanmark85.queued"), true);
            }
            return;
        }
        // Action 5 is carried out only for a home session, but the snapshot is sent either way.
        if (message.action() == 5) {
            if (home != null) HomeDefenseService.nuclear(player, home, target);
            snapshot(player, false);
            return;
        }
        int count = 0;
        // LinkedHashSet drops duplicate ids while keeping the client's order, so a suit listed
        // twice is commanded once.
        for (UUID id : new LinkedHashSet<>(message.suits())) {
            // An id that HomeDefenseService maps to a home is handled there and is never tried as
            // a suit, even when the home or distance check skips it.
            HomeSavedData.Home droneHome = HomeDefenseService.homeFor(player, id);
            if (droneHome != null) {
                // droneHome == home compares references, relying on both coming from the same
                // HomeSavedData; the 1024-block limit is compared as a squared distance.
                if ((home == null || droneHome == home) && player.m_20238_(Vec3.m_82512_(droneHome.origin)) < 1024.0 * 1024.0)
                    count += HomeDefenseService.command(player, droneHome, id, target,
                            message.action() == 2, message.action() == 3);
                continue;
            }
            // Action 6 never reaches suits; a suit must be controllable by the player and either
            // assigned to or standing in the home, or, for a suit radar, within 256 blocks.
            if (message.action() != 6
                    && player.m_284548_().m_8791_(id) instanceof Mark7SuitEntity suit
                    && suit.canBeControlledBy(player.m_20148_()) && suit.m_6084_()
                    && (home == null || suit.assignedToHome(home.id) || home.contains(suit.m_20183_()))
                    && (home != null || suit.m_20280_(player) <= 256D * 256D)) {
                if (message.action() == 3) {
                    // Recall sends the suit to the player's position for a suit radar, or to the
                    // home origin offset by (5, -4, 5) for a home radar.
                    if (suit.radarReturn(player.m_20148_(), home == null ? player.m_20183_() : home.origin.m_7918_(5, -4, 5)))
                        count++;
                } else if (!suit.isCalled() && suit.suitState() != Mark7SuitState.REMOTE_CONTROL) {
                    // Dispatching from a home radar first assigns the suit to that home, which is
                    // why the home saved data is flagged after the loop.
                    if (home != null) HomeService.assign(player.m_284548_(), home, suit);
                    if (suit.radarDispatch(player.m_20148_(), target, BlockPos.m_274446_(center),
                            home == null ? null : roof(player.m_284548_(), home, suit))) count++;
                }
            }
        }
        // Flagged after every home command, even when no suit was assigned.
        if (home != null) HomeSavedData.get(player.m_284548_()).m_77762_();
        player.m_5661_(Component.m_237110_("radar.ironmanmark85.orders", new Object[] {count}), true);
        snapshot(player, false);
    }

    /**
     * Only suits inside the home and not above origin Y + roofOffset get a point. The search tries
     * heights roofOffset+2 through roofOffset+9 and, at each height, x offsets 0, 3 and -3 at z 2,
     * returning the first point where both level checks pass. With roofOffset 6 that gives 24
     * candidates from y 8 to y 15; null means dispatch without a roof point.
     */
    private static Vec3 roof(ServerLevel level, HomeSavedData.Home home, Mark7SuitEntity suit) {
        if (!home.contains(suit.m_20183_()) || suit.m_20186_() > home.origin.m_123342_() + home.roofOffset()) return null;
        for (int y = home.roofOffset() + 2; y < home.roofOffset() + 10; y++)
            for (int x : new int[] {0, 3, -3}) {
                Vec3 point = Vec3.m_82539_(home.origin.m_7918_(x, y, 2));
                if (level.m_45756_(suit, suit.m_20191_().m_82383_(point.m_82546_(suit.m_20182_())))
                        && level.m_6425_(BlockPos.m_274446_(point)).m_76178_()) return point;
            }
        return null;
    }

    /**
     * Rebuilds and sends the whole radar view; a session that has become invalid is removed from
     * the map here instead.
     */
    private static void snapshot(ServerPlayer player, boolean open) {
        Session session = sessions.get(player.m_20148_());
        if (!valid(player, session)) { sessions.remove(player.m_20148_()); return; }
        long now = player.m_9236_().m_46467_();
        // Without a later snapshot or a queued order extending it, actions and drone viewing are
        // refused 100 ticks after this.
        session.until = now + 100L;
        HomeSavedData.Home home = home(player, session);
        Vec3 center = home == null ? player.m_20182_() : Vec3.m_82512_(home.origin);
        int range = home == null ? 100 : 200;
        // The box query is widened by range on every axis, and the squared-distance filter then
        // narrows it to a sphere.
        List<LivingEntity> found = player.m_284548_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(range),
                entity -> entity != player && entity.m_6084_() && !entity.m_5833_()
                        && entity.m_20238_(center) <= range * (double) range);
        // Nearest first, so the 192-contact cap drops the farthest contacts.
        found.sort(Comparator.comparingDouble(entity -> entity.m_20238_(center)));
        ListTag contacts = new ListTag();
        Set<UUID> visible = new HashSet<>();
        for (LivingEntity entity : found) {
            if (contacts.size() >= 192) break;
            visible.add(entity.m_20148_());
            // details are revealed after a delay that grows with distance
            long ready = session.ready.computeIfAbsent(entity.m_20148_(),
                    id -> now + 4L + (long) (entity.m_20182_().m_82554_(center) * 0.15D));
            // A contact first seen 40 blocks from center at tick 1000 unlocks at 1000 + 4 + 6 =
            // 1010; computeIfAbsent keeps that first value on later snapshots.
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", entity.m_20148_());
            tag.m_128347_("X", entity.m_20185_()); tag.m_128347_("Y", entity.m_20186_()); tag.m_128347_("Z", entity.m_20189_());
            boolean friendly = entity.m_7307_(player) || entity instanceof Mark7SuitEntity suit && suit.isOwnedBy(player.m_20148_())
                    || home != null && HomePolicy.mayEnter(home.owner, entity.m_20148_(), home.guests);
            LivingEntity aggressiveTarget = entity instanceof Mob mob ? mob.m_5448_() : null;
            boolean targetsPlayer = aggressiveTarget != null && (aggressiveTarget == player
                    || home != null && HomePolicy.mayEnter(home.owner, aggressiveTarget.m_20148_(), home.guests));
            // Friendly (2) takes precedence over targeting the player or a home guest (3), which
            // takes precedence over Enemy (1); everything else is 0, so a hostile mob targeting
            // the player is sent as 3.
            tag.m_128405_("Kind", friendly ? 2
                    : targetsPlayer ? 3
                    : entity instanceof Enemy ? 1 : 0);
            // Ticks left until unlock, clamped at 0.
            tag.m_128405_("Wait", (int) Math.max(0L, ready - now));
            // Identity, health, size and gear are sent only after the contact unlocks; before that
            // the client gets only position, kind and wait.
            if (ready <= now) {
                tag.m_128359_("Name", entity.m_5446_().getString());
                tag.m_128350_("Health", entity.m_21223_());
                tag.m_128350_("MaxHealth", entity.m_21233_());
                tag.m_128359_("Type", BuiltInRegistries.f_256780_
                        .m_7981_(entity.m_6095_()).toString());
                tag.m_128379_("Player", entity instanceof Player);
                tag.m_128350_("Width", entity.m_20205_());
                tag.m_128350_("Height", entity.m_20206_());
                if (aggressiveTarget != null) tag.m_128359_("Aggro", aggressiveTarget.m_5446_().getString());
                ListTag gear = new ListTag();
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack worn = entity.m_6844_(slot);
                    // A new stack is built from the worn item instead of serializing the worn
                    // stack; only the m_41773_ value is carried over.
                    ItemStack safe = worn.m_41619_() ? ItemStack.f_41583_ : new ItemStack(worn.m_41720_());
                    if (!safe.m_41619_() && safe.m_41763_()) safe.m_41721_(worn.m_41773_());
                    CompoundTag item = new CompoundTag();
                    // Slot holds the EquipmentSlot ordinal, so the client must read it in the same
                    // enum order.
                    item.m_128405_("Slot", slot.ordinal());
                    item.m_128365_("Item", safe.m_41739_(new CompoundTag()));
                    gear.add(item);
                }
                tag.m_128365_("Gear", gear);
            }
            contacts.add(tag);
        }
        // Contacts that have left view lose their unlock tick and start a fresh delay when seen
        // again; until then they cannot be ordered against.
        session.ready.keySet().retainAll(visible);
        ListTag suits = new ListTag();
        // Scans every entity in the level, caps the list at 64 suits and includes only fully
        // assembled suits whose part mask equals allPartsMask.
        for (Entity entity : player.m_284548_().m_8583_())
            if (suits.size() < 64 && entity instanceof Mark7SuitEntity suit && suit.m_6084_()
                    && suit.canBeControlledBy(player.m_20148_())
                    && suit.getPartMask() == Mark7SuitEntity.allPartsMask()
                    && (home == null ? suit.m_20280_(player) < 256D * 256D
                    : suit.assignedToHome(home.id) || home.contains(suit.m_20183_()))) {
                CompoundTag tag = new CompoundTag();
                tag.m_128362_("Entity", suit.m_20148_());
                tag.m_128359_("Name", suit.m_8077_() ? suit.m_7755_().getString()
                        : "MARK " + suit.suitVersion());
                tag.m_128405_("Energy", suit.maintenanceEnergy());
                tag.m_128405_("Capacity", AssemblyPower.capacity(suit.getPartMask()));
                suits.add(tag);
            }
        CompoundTag root = new CompoundTag();
        // Home is echoed back so the client's later packets carry it and pass the home match in
        // act.
        root.m_128362_("Home", session.home); root.m_128405_("Range", range);
        root.m_128347_("X", center.f_82479_); root.m_128347_("Y", center.f_82480_); root.m_128347_("Z", center.f_82481_);
        // HomeDefenseService.roster receives the suit list before the list is attached to the
        // packet.
        HomeDefenseService.roster(player, home, suits);
        root.m_128405_("Missiles", home == null ? 0 : home.missiles);
        root.m_128365_("Contacts", contacts); root.m_128365_("Suits", suits);
        // Sent to this player only; open separates a session's first snapshot from refreshes.
        Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RadarPacket.Snapshot(root, open));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the session and any queued order when the player leaves.
        sessions.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void pending(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Iterates over a copy because act can reach snapshot, which removes sessions that have
        // become invalid.
        for (UUID id : List.copyOf(sessions.keySet())) {
            Session session = sessions.get(id);
            if (session.pending == null) continue;
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A queued order is replayed only while its player is online, the session is valid and
            // the 80-tick window is still open; otherwise the order is discarded.
            if (player != null && valid(player, session) && session.pendingUntil >= player.m_9236_().m_46467_()) {
                // While the target is still locked, or has been pruned from ready, the order waits
                // for a later tick; replaying goes through act again, so all of act's checks and
                // the one-tick spacing apply.
                if (session.ready.getOrDefault(session.pending.target(), Long.MAX_VALUE) <= player.m_9236_().m_46467_())
                    act(player, session.pending);
            } else session.pending = null;
        }
    }

    /**
     * Clears the static map, which would otherwise keep sessions after the server stops.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { sessions.clear(); }
}
