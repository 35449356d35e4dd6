// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.chunk;

/** How a level's terrain would be made; nothing is generated here. */
public abstract class ChunkGenerator {}
