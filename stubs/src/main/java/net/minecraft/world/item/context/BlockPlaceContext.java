// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** A use that places a block: the block goes next to the clicked one unless the clicked one is air. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override public BlockPos getClickedPos() {
        BlockPos clicked = super.getClickedPos();
        // Only air counts as replaceable here; Minecraft also places into replaceable blocks such
        // as tall grass.
        return getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(getClickedFace());
    }
    public boolean canPlace() { return getLevel().getBlockState(getClickedPos()).isAir(); }
}
