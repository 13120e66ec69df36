package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Stand-in for the host class net.minecraft.core.particles.DustParticleOptions. */
public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
}
