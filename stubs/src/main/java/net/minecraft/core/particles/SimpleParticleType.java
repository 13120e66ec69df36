package net.minecraft.core.particles;

/** Stand-in for the host class net.minecraft.core.particles.SimpleParticleType. */
public record SimpleParticleType(String id) implements ParticleOptions {
}
