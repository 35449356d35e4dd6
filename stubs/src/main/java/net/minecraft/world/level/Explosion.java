// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level;

/** An explosion going on; the mod only passes it along. */
public interface Explosion {}
