// Stand-in for Minecraft's ParticleOptions, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
