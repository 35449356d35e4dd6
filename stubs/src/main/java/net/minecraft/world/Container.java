// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface Container extends Clearable {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int count);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    boolean stillValid(Player player);

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    /**
     * This is an empty default here, while in Minecraft's Container every implementer must supply
     * setChanged itself.
     */
    default void setChanged() {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}

    /** Still there, and the player within 8 blocks of its centre. */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        return !blockEntity.isRemoved() && blockEntity.getLevel() != null
                && blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && player.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= 64;
    }
}
