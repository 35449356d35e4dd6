// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

/** A coloured dust particle: RGB colour and size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
