// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A server level's chunks: every chunk is always there, so tickets change nothing. */
public class ServerChunkCache {
    private final ChunkGenerator generator;

    public ServerChunkCache(ChunkGenerator generator) { this.generator = generator; }

    public ChunkGenerator getGenerator() { return generator; }
    /**
     * This does nothing, while Minecraft's keeps the chunks around pos loaded.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
