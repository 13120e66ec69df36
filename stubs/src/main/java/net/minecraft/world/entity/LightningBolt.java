package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.LightningBolt. The strike is only visual; the bolt lives 2 ticks. */
public class LightningBolt extends Marker {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    /**
     * The cause is discarded, unlike Minecraft.
     */
    public void m_20879_(ServerPlayer cause) {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19797_ >= 2) m_146870_();
    }
}
