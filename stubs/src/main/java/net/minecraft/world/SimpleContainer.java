// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * There are no change listeners here, and setChanged is the empty Container default. Minecraft's
 * SimpleContainer passes each change on to the listeners added to it.
 */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { items = NonNullList.withSize(size, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, count);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { items.clear(); setChanged(); }

    /** Adds onto matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                int moved = Math.min(rest.getCount(), getMaxStackSize(here) - here.getCount());
                if (moved > 0) { here.grow(moved); rest.shrink(moved); }
            }
        }
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++)
            if (items.get(i).isEmpty()) {
                int moved = Math.min(rest.getCount(), getMaxStackSize(rest));
                items.set(i, rest.copyWithCount(moved));
                rest.shrink(moved);
            }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
