package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host class net.minecraft.client.particle.ParticleEngine: keeps and ticks particles. */
public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();

    public void m_107344_(Particle particle) { particles.add(particle); }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.m_5989_();
        particles.removeIf(p -> !p.m_107276_());
    }
}
