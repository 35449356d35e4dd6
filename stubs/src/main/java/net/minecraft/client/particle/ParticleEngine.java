// Stand-in for Minecraft's ParticleEngine, written for this mod's calls; not the real thing.
// Keeps the particles added (at most 16384; a particle's limit group caps how many of that group are alive).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleLimit;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    protected net.minecraft.client.multiplayer.ClientLevel level;

    /** The client level the particles are in (null: none). */
    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) { this.level = level; clearParticles(); }
    /** Makes and adds the particle for these options; null when none is made. */
    public Particle createParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }
    /** There are no particle providers here: vanilla options make no particle. */
    private Particle makeParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) { return null; }

    /**
     * Adds the particle at once, unlike Minecraft, which queues it and only adds it on the
     * engine's next tick.
     */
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
