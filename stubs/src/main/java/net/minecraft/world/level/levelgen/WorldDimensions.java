// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The generator of each dimension of a new world; only the Overworld's is kept. */
public record WorldDimensions(ChunkGenerator overworld) {
    /**
     * The registries argument is ignored here.
     */
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) { return new WorldDimensions(generator); }
}
