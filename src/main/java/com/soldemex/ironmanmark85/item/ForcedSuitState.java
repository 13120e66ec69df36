/*
 * Keeps one leased suit stack per entity: the server caches it, mirrors it into persistent data
 * under KEY and sends it in a ForcedSuitStatePacket, while clients cache what they receive. set
 * installs a validated lease, and tick revalidates it and clears it once its binding fails. clear
 * drops the lease everywhere, and forget unloads the cache but keeps the stored copy. The level's
 * f_46443_ flag selects the side.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.ForcedSuitStatePacket;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/** Server-owned forced suit state per entity, persisted to NBT and synced to tracking clients. */
public final class ForcedSuitState {
    private static final String KEY = "ironmanmark85ForcedSuitState";
    /**
     * Weak keys let an otherwise unreferenced entity drop out of the map, and the synchronized
     * wrapper makes each single map call atomic.
     */
    private static final Map<LivingEntity, ItemStack> SERVER_STATES = Collections.synchronizedMap(
            new WeakHashMap<>()
    );
    private static final Map<LivingEntity, ItemStack> CLIENT_STATES = Collections.synchronizedMap(
            new WeakHashMap<>()
    );
    /**
     * Holds the last stack broadcast for each entity, and tick compares against it so an unchanged
     * lease is not resent.
     */
    private static final Map<LivingEntity, ItemStack> SENT = Collections.synchronizedMap(
            new WeakHashMap<>()
    );

    private ForcedSuitState() {
    }

    /**
     * A true f_46443_ selects CLIENT_STATES, which set refuses to write, so the two sides never
     * share entries.
     */
    private static Map<LivingEntity, ItemStack> states(LivingEntity owner) {
        return owner.m_9236_().f_46443_ ? CLIENT_STATES : SERVER_STATES;
    }

    public static ItemStack get(LivingEntity owner) {
        if (owner == null) {
            return ItemStack.f_41583_;
        }
        ItemStack state = states(owner).get(owner);
        if (state != null) {
            return state;
        }
        // Only the server falls back to persistent data, and a stored stack that fails the Mark7
        // or remoteSuit check is neither cached nor removed, so empty is returned.
        if (!owner.m_9236_().f_46443_
                && owner.getPersistentData().m_128425_(KEY, 10)) {
            state = ItemStack.m_41712_(owner.getPersistentData().m_128469_(KEY));
            if (Mark85Data.isMark7(state) && Mark85Data.remoteSuit(state)) {
                states(owner).put(owner, state);
                return state;
            }
        }
        return ItemStack.f_41583_;
    }

    public static void set(LivingEntity owner, ItemStack suit) {
        if (owner.m_9236_().f_46443_) {
            throw new IllegalStateException("Server owns forced suit state");
        }
        if (!Mark85Data.isMark7(suit)
                || !Mark85Data.remoteSuit(suit)
                || !RemoteSuitBinding.valid(owner, suit)) {
            throw new IllegalArgumentException("Invalid forced suit lease");
        }
        // The lease is cached, then persisted, then broadcast, so persistent data and SENT both
        // hold it when the call returns.
        ItemStack lease = suit.m_41777_();
        lease.m_41764_(1);
        states(owner).put(owner, lease);
        persist(owner);
        broadcast(owner, lease);
    }

    public static void clear(LivingEntity owner) {
        // hadState is read before the removals below, because otherwise the persistent-data check
        // would always be false and no empty update would be sent.
        boolean hadState = states(owner).remove(owner) != null
                || owner.getPersistentData().m_128441_(KEY);
        SENT.remove(owner);
        owner.getPersistentData().m_128473_(KEY);
        owner.getPersistentData().m_128473_("ironmanmark85ForcedSuitLease");
        owner.getPersistentData().m_128473_("ironmanmark85Mark7ForcedTarget");
        owner.getPersistentData().m_128473_("ironmanmark85Mark7ForcedLocked");
        if (hadState && !owner.m_9236_().f_46443_) {
            broadcast(owner, ItemStack.f_41583_);
        }
    }

    public static void tick(LivingEntity owner) {
        if (owner.m_9236_().f_46443_) {
            return;
        }
        // get reloads a lease from persistent data after forget, so an unloaded lease resumes
        // here.
        ItemStack state = get(owner);
        if (state.m_41619_()) {
            return;
        }
        if (!RemoteSuitBinding.valid(owner, state)) {
            clear(owner);
            return;
        }
        // Keep the exact lease durable while it is active; every 4 ticks resend it if it changed since the last broadcast.
        persist(owner);
        if (owner.f_19797_ % 4 != 0) {
            return;
        }
        if (!ItemStack.m_41728_(state, SENT.getOrDefault(owner, ItemStack.f_41583_))) {
            broadcast(owner, state);
        }
    }

    public static void persist(LivingEntity owner) {
        ItemStack state = states(owner).get(owner);
        // A missing cache entry leaves persistent data untouched, and only clear deletes the
        // stored lease.
        if (state == null || state.m_41619_() || owner.m_9236_().f_46443_) {
            return;
        }
        owner.getPersistentData().m_128365_(KEY, state.m_41739_(new CompoundTag()));
    }

    /** Persists the state, then drops the cached and sent copies. */
    public static void forget(LivingEntity owner) {
        // Unlike clear, this keeps the persistent copy and sends nothing to clients.
        persist(owner);
        states(owner).remove(owner);
        SENT.remove(owner);
    }

    public static void receive(LivingEntity owner, ItemStack state) {
        if (!owner.m_9236_().f_46443_) {
            return;
        }
        // An empty stack means the server cleared the lease, while a non-empty stack that fails
        // the checks is ignored and the old entry stays.
        if (state.m_41619_()) {
            states(owner).remove(owner);
        } else if (Mark85Data.isMark7(state) && Mark85Data.remoteSuit(state)) {
            states(owner).put(owner, state.m_41777_());
        }
    }

    public static void sendTo(ServerPlayer viewer, LivingEntity owner) {
        // Uses get, so an uncached server lease is loaded first, and nothing is sent when the
        // state is empty.
        ItemStack state = get(owner);
        if (!state.m_41619_()) {
            Mark85Network.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> viewer),
                    packet(owner, state)
            );
        }
    }

    private static ForcedSuitStatePacket packet(LivingEntity owner, ItemStack state) {
        return new ForcedSuitStatePacket(owner.m_19879_(), owner.m_20148_(), state.m_41777_());
    }

    private static void broadcast(LivingEntity owner, ItemStack state) {
        // SENT is updated before sending so that tick's change check compares against this
        // broadcast.
        SENT.put(owner, state.m_41777_());
        Mark85Network.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                packet(owner, state)
        );
    }
}
