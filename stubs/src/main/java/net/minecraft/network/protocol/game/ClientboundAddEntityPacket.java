package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Stand-in for the host class net.minecraft.network.protocol.game.ClientboundAddEntityPacket. */
public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    /**
     * Omits the velocity, head rotation and data that the library's packet carries.
     */
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
    }
}
