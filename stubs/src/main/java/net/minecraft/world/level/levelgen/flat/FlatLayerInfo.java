// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record FlatLayerInfo(int height, Block block) {
    public BlockState getBlockState() { return block.defaultBlockState(); }
    public int getHeight() { return height; }
}
