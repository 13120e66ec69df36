package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.item.PrimedTnt. Explosions are not simulated: the TNT is gone when its fuse runs out. */
public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    public void m_32085_(int fuse) { this.fuse = fuse; }

    public int m_32100_() { return fuse; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--fuse <= 0) m_146870_();
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128376_("Fuse", (short) fuse); }

    @Override
    protected void m_7378_(CompoundTag tag) { fuse = tag.m_128451_("Fuse"); }
}
