package net.minecraft.world.phys;

/** Stand-in for the host class net.minecraft.world.phys.HitResult. */
public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) { f_82445_ = location; }

    public Vec3 m_82450_() { return f_82445_; }

    public abstract Type m_6662_();

    /** Stand-in for the host class net.minecraft.world.phys.HitResult.Type. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
