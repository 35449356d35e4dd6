// Stand-in for Minecraft's Particle, written for this mod's calls; not the real thing.
// Position, motion and colour are kept; particles are never drawn.
package net.minecraft.client.particle;

import java.util.Optional;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double x, y, z, xd, yd, zd;
    protected float gravity;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected int age, lifetime = 20;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) { this.level = level; this.x = x; this.y = y; this.z = z; }
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    /** Multiplies the speed (vertical speed around a small upward push). */
    public Particle setPower(float power) { xd *= power; yd = (yd - 0.1) * power + 0.1; zd *= power; return this; }
    public Particle scale(float scale) { return this; }
    public Optional<ParticleLimit> getParticleLimit() { return Optional.empty(); }
    /**
     * Moves without colliding or slowing, unlike Minecraft, which moves the particle against
     * blocks and multiplies its speed by a friction factor each tick.
     */
    public void tick() { if (age++ >= lifetime) remove(); x += xd; y += yd; z += zd; yd -= 0.04 * gravity; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
}
