// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    /** Every stack of the container is dropped at the position as an item entity. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack.copy());
        }
    }
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // The whole stack becomes one unmoving entity; Minecraft splits it into pieces and
        // scatters them randomly.
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }
}
