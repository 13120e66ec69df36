package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.Marker: a plain entity with no data of its own. */
public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) { super(type, level); }

    @Override
    protected void m_8097_() {}

    /**
     * Minecraft's Marker loads its data tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}
}
