// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

/** A particle with no options beyond its type. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
}
