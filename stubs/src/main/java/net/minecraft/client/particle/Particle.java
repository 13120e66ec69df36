package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/** Stand-in for the host class net.minecraft.client.particle.Particle: a moving point with an age, never drawn. */
public abstract class Particle {
    public final ClientLevel level;
    public final RandomSource f_107223_ = RandomSource.m_216327_();
    public double x, y, z, f_107209_, f_107210_, f_107211_, f_107215_, f_107216_, f_107217_;
    public float f_107227_ = 1, f_107228_ = 1, f_107229_ = 1, f_107226_, f_172258_ = 0.98F;
    /**
     * Lifetime is a fixed 20 ticks here; the game draws it at random.
     */
    public int age, f_107225_ = 20;
    public boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        m_107264_(x, y, z);
        f_107209_ = x; f_107210_ = y; f_107211_ = z;
    }

    public abstract ParticleRenderType m_7556_();

    public void m_107264_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public AABB m_107277_() { return new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1); }
    public boolean m_107276_() { return !removed; }
    public void m_107274_() { removed = true; }

    /** Ages the particle and moves it by its velocity under gravity and friction (no collision). */
    public void m_5989_() {
        f_107209_ = x; f_107210_ = y; f_107211_ = z;
        if (age++ >= f_107225_) { m_107274_(); return; }
        f_107216_ -= 0.04 * f_107226_;
        m_107264_(x + f_107215_, y + f_107216_, z + f_107217_);
        f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
    }
}
