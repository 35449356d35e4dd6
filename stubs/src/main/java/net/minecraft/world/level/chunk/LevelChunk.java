// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** One 16 x 16 column of a level; block changes go through it (the states themselves are kept by the level). */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public ChunkPos getPos() { return pos; }
    public Level getLevel() { return level; }
    /** Sets the state (and its block entity); the state it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) { return level.storeBlockState(pos, state); }
}
