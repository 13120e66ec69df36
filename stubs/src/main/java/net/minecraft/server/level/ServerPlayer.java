package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

/** Stand-in for the host class net.minecraft.server.level.ServerPlayer. Chat it receives goes out on its connection. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0, profile);
        f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** Entities here never change level, so this moves the player within its own level. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) { m_7678_(x, y, z, yaw, pitch); }

    /** The client would be told of the changed abilities; there is none. */
    public void m_6885_() {}

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        pickUpItems();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** Takes into the inventory the item entities it stands at (within a block sideways, half a block up or down), unless they are not yet to be picked up or an EntityItemPickupEvent listener cancels it. */
    private void pickUpItems() {
        for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1, 0.5, 1))) {
            if (item.pickupDelay > 0 || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(this, item))) continue;
            if (m_150109_().m_36054_(item.m_32055_())) item.m_146870_();
        }
    }

    @Override
    public void m_213846_(Component message) { m_5661_(message, false); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { f_8906_.m_9829_(new ClientboundSystemChatPacket(message, actionBar)); }
}
