package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket. */
public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    /**
     * Drops the on-ground flag that the library's packet carries.
     */
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
    }
}
