package net.minecraft.client.particle;

/** Stand-in for the host class net.minecraft.client.particle.ParticleRenderType. */
public interface ParticleRenderType {
    ParticleRenderType f_107430_ = new ParticleRenderType() {};
}
