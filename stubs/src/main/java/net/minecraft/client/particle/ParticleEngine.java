// Stand-in for Minecraft's ParticleEngine, written for this mod's calls; not the real thing.
// Keeps the particles added (at most 16384; a particle's limit group caps how many of that group are alive).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleLimit;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public synchronized void add(Particle particle) {
        var limit = particle.getParticleLimit();
        if (limit.isPresent()) {
            ParticleLimit group = limit.get();
            long alive = particles.stream().filter(p -> p.getParticleLimit().filter(l -> l == group).isPresent()).count();
            if (alive >= group.limit()) return;
        }
        particles.add(particle);
        if (particles.size() > 16384) particles.remove(0);
    }
    public synchronized void tick() { particles.forEach(Particle::tick); particles.removeIf(p -> !p.isAlive()); }
    public synchronized List<Particle> particles() { return List.copyOf(particles); }
    public synchronized void clearParticles() { particles.clear(); }
}
