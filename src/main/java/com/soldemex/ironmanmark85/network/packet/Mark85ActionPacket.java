/*
 * Sends one action number from the client to the server, where Mark85ServerEvents.handleAction
 * interprets it for the sending player. The named constants give the action numbers, and ids 17 to
 * 19 have no constant here.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record Mark85ActionPacket(int action) {
    /**
     * These values are the numbers actually sent, so renumbering one without matching handleAction
     * changes which action runs.
     */
    public static final int TOGGLE_DEPLOY = 0;
    public static final int TOGGLE_HELMET = 1;
    public static final int TOGGLE_ATTACK = 2;
    public static final int TOGGLE_FLIGHT = 3;
    public static final int CYCLE_WEAPON = 4;
    public static final int TOGGLE_SHIELD = 5;
    public static final int FIRE_UNIBEAM = 6;
    public static final int FIRE_MISSILE = 7;
    public static final int SELF_DESTRUCT = 8;
    public static final int MARK7_EMERGENCY_ESCAPE = 9;
    public static final int CANCEL_NAVIGATION = 10;
    public static final int TOGGLE_FORCED_LOCK = 11;
    public static final int TOGGLE_JARVIS_MODE = 12;
    public static final int TOGGLE_REMOTE = 13;
    public static final int SHIFT_DEPLOY = 14;
    public static final int CALL_STANDBY = 15;
    public static final int TOGGLE_OPTICAL_STEALTH = 16;

    /**
     * Ids from 20 upward are per-part toggles: 20 plus the part index.
     */
    public static final int TOGGLE_PART_BASE = 20;

    public static void encode(Mark85ActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.action);
    }

    public static Mark85ActionPacket decode(FriendlyByteBuf buffer) {
        return new Mark85ActionPacket(buffer.m_130242_());
    }

    public static void handle(Mark85ActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // No range check happens in this packet, so every number, including ones with no
                // constant, reaches handleAction.
                Mark85ServerEvents.handleAction(player, packet.action);
            }
        });
        context.setPacketHandled(true);
    }
}
