/*
 * Carries a Mark 42 deploy request from the client: a target player UUID and a part number. On the
 * server, part -2 asks Mark85ServerEvents for the deployment roster and ignores the target. A part
 * from 0 up to the count of Mark85Part values, inclusive, is passed with the target to
 * handlePlayerTargetDeploy.
 */
package com.soldemex.ironmanmark85.network.packet;

import java.util.UUID;

/** Client request from the Mark 42 deploy radial; part -2 asks for the deployment roster. */
public record Mark42PlayerDeployPacket(UUID target, int part) {
    public static void encode(Mark42PlayerDeployPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.target); buffer.m_130130_(packet.part);
    }
    public static Mark42PlayerDeployPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new Mark42PlayerDeployPacket(buffer.m_130259_(), buffer.m_130242_());
    }
    public static void handle(Mark42PlayerDeployPacket packet, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> source) {
        net.minecraftforge.network.NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = context.getSender();
            if (player != null && packet.part == -2) {
                com.soldemex.ironmanmark85.server.Mark85ServerEvents.sendDeploymentRoster(player);
            } else if (player != null && packet.part >= 0 && packet.part <= com.soldemex.ironmanmark85.item.Mark85Part.values().length) {
                com.soldemex.ironmanmark85.server.Mark85ServerEvents.handlePlayerTargetDeploy(
                        player, packet.target, packet.part);
            }
        });
        context.setPacketHandled(true);
    }
}
