package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** Stand-in for the host class net.minecraft.world.level.material.FluidState. */
public class FluidState {
    // Water is the only fluid the stand-in's world holds.
    public static final FluidState EMPTY = new FluidState(false), WATER = new FluidState(true);
    public final boolean water;

    private FluidState(boolean water) {
        this.water = water;
    }

    public boolean m_76178_() {
        return !water;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return water && tag.equals(FluidTags.f_13131_);
    }
}
