/*
 * Sends an entity's id, its UUID and an ItemStack state to the client, where
 * ForcedSuitStateClient.receive takes the packet on the main thread. encode writes the three
 * fields in the order id, UUID, stack, and decode must read them back in that same order.
 */
package com.soldemex.ironmanmark85.network.packet;

import com.soldemex.ironmanmark85.client.ForcedSuitStateClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ForcedSuitStatePacket(int entityId, java.util.UUID entityUuid, ItemStack state) {
    public static void encode(ForcedSuitStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId); buffer.m_130077_(packet.entityUuid); buffer.m_130055_(packet.state);
    }
    public static ForcedSuitStatePacket decode(FriendlyByteBuf buffer) {
        return new ForcedSuitStatePacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130267_());
    }
    public static void handle(ForcedSuitStatePacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        // The client-only call sits behind unsafeRunWhenOn, so class loading on the server never
        // reaches ForcedSuitStateClient.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ForcedSuitStateClient.receive(packet)));
        context.setPacketHandled(true);
    }
}
