// Stand-in for Minecraft's ParticleLimit, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {}
