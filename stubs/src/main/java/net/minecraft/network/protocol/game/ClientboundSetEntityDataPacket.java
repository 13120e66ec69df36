package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.protocol.Packet;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
}
