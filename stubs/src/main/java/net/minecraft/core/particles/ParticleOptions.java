package net.minecraft.core.particles;

/** Stand-in for the host class net.minecraft.core.particles.ParticleOptions. */
public interface ParticleOptions {
}
