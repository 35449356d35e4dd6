// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A saved structure: block states at offsets from its corner. */
public class StructureTemplate {
    public record Block(BlockPos offset, BlockState state) {}

    private final List<Block> blocks = new ArrayList<>();

    public void add(BlockPos offset, BlockState state) { blocks.add(new Block(offset, state)); }

    /** Sets each block at pos plus its offset, turned about the corner by the settings' rotation. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        for (Block b : blocks) {
            BlockPos o = b.offset();
            BlockPos turned = switch (settings.getRotation()) {
                case NONE -> o;
                case CLOCKWISE_90 -> new BlockPos(-o.getZ(), o.getY(), o.getX());
                case CLOCKWISE_180 -> new BlockPos(-o.getX(), o.getY(), -o.getZ());
                case COUNTERCLOCKWISE_90 -> new BlockPos(o.getZ(), o.getY(), -o.getX());
            };
            level.getLevel().setBlock(pos.offset(turned.getX(), turned.getY(), turned.getZ()), b.state(), flags);
        }
        return true;
    }
}
