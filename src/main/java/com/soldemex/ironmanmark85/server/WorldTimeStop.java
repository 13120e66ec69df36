/*
 * Tracks one server-wide time stop as the owner's UUID plus a set of entity UUIDs exempted from
 * it, sending every client a TimeStopStatePacket after each change. While it is active, freezes is
 * true for entities whose level has f_46443_ unset, other than the owner and exempt entities. The
 * owner starts and ends it with toggle, neither of which works while WorldRewind is active, and
 * flips an entity's exemption by attacking it while holding a TimeStoneItem in the main hand. It
 * ends when the owner logs out or is missing or dead at the end of a server tick, and server stop
 * resets it without sending.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.item.TimeStoneItem;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.TimeStopStatePacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class WorldTimeStop {
    /**
     * Null means no time stop; the state is static and shared by all levels.
     */
    private static UUID owner;
    private static final Set<UUID> exemptions = new HashSet<>();

    public static boolean active() {
        return owner != null;
    }

    public static boolean blocksFrozen() {
        return active();
    }

    public static boolean blockEntitiesFrozen(Level level) {
        // Always false when level.f_46443_ is set.
        return !level.f_46443_ && active();
    }

    public static boolean freezes(Entity entity) {
        // The owner is never frozen.
        return !entity.m_9236_().f_46443_ && active() && !entity.m_20148_().equals(owner)
                && !exemptions.contains(entity.m_20148_());
    }

    public static boolean toggle(ServerPlayer player) {
        // Another player's active stop is reported to the caller and left running.
        if (active() && !player.m_20148_().equals(owner)) {
            player.m_5661_(Component.m_237115_("message.ironmanmark85.time_busy"), true);
            return false;
        }
        if (WorldRewind.active()) {
            return false;
        }
        if (active()) {
            clear();
        } else {
            owner = player.m_20148_();
            // Each new stop starts with no exemptions.
            exemptions.clear();
            sync();
        }
        // Chosen after the change, so the message reports the new state.
        player.m_5661_(Component.m_237115_(active() ? "message.ironmanmark85.time_stopped"
                : "message.ironmanmark85.time_resumed"), true);
        return true;
    }

    private static void sync() {
        // Sends the owner, null after clear, and a copy of the exemptions to every player.
        Mark85Network.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new TimeStopStatePacket(owner, Set.copyOf(exemptions)));
    }

    private static void clear() {
        owner = null;
        exemptions.clear();
        sync();
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active()
                || !player.m_20148_().equals(owner) || WorldRewind.active()
                || !(player.m_21205_().m_41720_() instanceof TimeStoneItem)) {
            return;
        }
        // The hit is cancelled and used to flip the target's exemption instead.
        event.setCanceled(true);
        UUID target = event.getTarget().m_20148_();
        // remove returns false when the target was frozen, so the first hit frees it and the next
        // freezes it again.
        if (!exemptions.remove(target)) {
            exemptions.add(target);
        }
        sync();
        player.m_5661_(Component.m_237110_(exemptions.contains(target)
                ? "message.ironmanmark85.time_target_free" : "message.ironmanmark85.time_target_stopped",
                event.getTarget().m_5446_()), true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A joining player gets the current state; nothing is sent while inactive.
        if (active()) {
            sync();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Looks the owner up by UUID; a missing server, absent player or dead player ends the
        // stop.
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(owner);
        if (player == null || !player.m_6084_()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_20148_().equals(owner)) {
            clear();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Reset without sync because the server has already stopped.
        owner = null;
        exemptions.clear();
    }
}
