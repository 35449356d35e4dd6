// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 item slots (0-8 the hotbar) and, as slots 36-40, the worn feet/legs/chest/head
 * items and the off hand, which are the player's equipment.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    @Override public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT.length; }
    @Override public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
        return ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
    }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack here = getItem(slot);
        return here.isEmpty() || count <= 0 ? ItemStack.EMPTY : here.split(count);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack here = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return here;
    }
    @Override public boolean stillValid(Player player) { return player == this.player && !player.isRemoved(); }
    @Override public void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    /**
     * The game checks the off hand (slot 40) right after the selected slot; here the off hand
     * never receives merged items.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpace(getSelectedItem(), stack)) return selected;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpace(items.get(i), stack)) return i;
        return -1;
    }
    private boolean hasRemainingSpace(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable() && here.getCount() < getMaxStackSize(here);
    }

    /** Puts the stack into the inventory, shrinking it by what fits; true when all of it went in. */
    public boolean add(ItemStack stack) {
        // The game's add returns true once any part fits, and for a player with infinite materials
        // it deletes the rest; this one does neither.
        if (stack.isEmpty()) return false;
        while (!stack.isEmpty()) {
            int slot = stack.isStackable() ? getSlotWithRemainingSpace(stack) : -1;
            if (slot >= 0) {
                ItemStack here = items.get(slot);
                int moved = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
                continue;
            }
            int free = getFreeSlot();
            if (free < 0) break;
            int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        setChanged();
        return stack.isEmpty();
    }

    /** What does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false, prediction);
    }
    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, Prediction.SERVER_ONLY); }

    /** Each stack's inventory tick: the selected hotbar stack as the main hand, worn ones with their slot, the rest with none. */
    public void tick() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, i == selected ? EquipmentSlot.MAINHAND : null);
        }
        for (EquipmentSlot slot : EQUIPMENT) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, slot);
        }
    }
}
