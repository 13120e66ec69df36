package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.world.level.ClipContext. */
public class ClipContext {
    public final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        // Unlike the host, block, fluid and entity are ignored.
        this.from = from;
        this.to = to;
    }

    /** Stand-in for the host class net.minecraft.world.level.ClipContext.Block. */
    public enum Block { COLLIDER }

    /** Stand-in for the host class net.minecraft.world.level.ClipContext.Fluid. */
    public enum Fluid { NONE }
}
