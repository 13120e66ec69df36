/*
 * Applies forced suit state packets on the client, holding those whose entity is not yet present.
 * receive tries to apply at once; a failure is stored per entity UUID with an expiry 100 game
 * ticks ahead. The end-of-tick handler retries every stored packet until it applies or expires.
 * Both entry points clear the store whenever the client level object changes, including to null.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.ForcedSuitState;
import com.soldemex.ironmanmark85.network.packet.ForcedSuitStatePacket;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class ForcedSuitStateClient {
    private record Pending(ForcedSuitStatePacket packet, long expires) {}
    /**
     * Insertion order lets the oldest entry be evicted first, and the store never grows past 256;
     * a put for a UUID already stored replaces its packet but keeps its original position.
     */
    private static final LinkedHashMap<UUID, Pending> PENDING = new LinkedHashMap<>();
    private static Object world;

    public static void receive(ForcedSuitStatePacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) { world = level; PENDING.clear(); }
        if (level == null) return;
        // Once applied, any older stored packet for the same entity is dropped so it cannot
        // overwrite this state later.
        if (apply(packet)) { PENDING.remove(packet.entityUuid()); return; }
        if (PENDING.size() >= 256) PENDING.remove(PENDING.keySet().iterator().next());
        PENDING.put(packet.entityUuid(), new Pending(packet, level.m_46467_() + 100));
    }

    private static boolean apply(ForcedSuitStatePacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;
        Entity entity = level.m_6815_(packet.entityId());
        // The UUID must match too, so a packet is not applied to a different entity that holds the
        // same numeric id.
        if (entity instanceof LivingEntity living && living.m_20148_().equals(packet.entityUuid())) {
            ForcedSuitState.receive(living, packet.state());
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) { world = level; PENDING.clear(); }
        if (level == null) return;
        // Because of short-circuit evaluation, apply runs only for entries that have not expired;
        // both outcomes remove the entry.
        PENDING.values().removeIf(p -> level.m_46467_() > p.expires() || apply(p.packet()));
    }

    private ForcedSuitStateClient() {}
}
