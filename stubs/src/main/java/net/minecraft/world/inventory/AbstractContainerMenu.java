// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: its slots, synced data slots and the stack carried on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { return menuType; }
    protected static void checkContainerDataCount(ContainerData data, int count) {
        if (data.getCount() < count) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
    }
    /** 0 for an empty container, else 1 + 14 x (average fill of its slots). */
    public static int getRedstoneSignalFromContainer(net.minecraft.world.Container container) {
        if (container == null) return 0;
        float fill = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) fill += (float) stack.getCount() / container.getMaxStackSize(stack);
        }
        fill /= container.getContainerSize();
        return fill == 0 ? 0 : Math.min(15, 1 + (int) (fill * 14));
    }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }
    /** A click on a slot: pick up/put down/swap with the cursor, shift-click moves the stack, throw drops one (or all with button 1). */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Indexes outside the slot list do nothing here; in Minecraft, a pickup click on the index
        // for outside the window drops the carried stack.
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        switch (input) {
            // quickMoveStack runs once here. Minecraft repeats it while the slot still holds the
            // same item that the last call returned.
            case QUICK_MOVE -> quickMoveStack(player, slotIndex);
            case THROW -> { if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) player.drop(slot.remove(button == 1 ? slot.getItem().getCount() : 1), true, net.minecraft.util.Prediction.SERVER_ONLY); }
            // The button is ignored here, so the whole stack always moves. In Minecraft, a right
            // click (button 1) takes half a stack or places one item.
            case PICKUP -> {
                ItemStack here = slot.getItem();
                if (carried.isEmpty()) {
                    if (!here.isEmpty() && slot.mayPickup(player)) { ItemStack taken = slot.remove(here.getCount()); carried = taken; slot.onTake(player, taken); }
                } else if (slot.mayPlace(carried)) {
                    if (here.isEmpty()) { slot.set(carried); carried = ItemStack.EMPTY; }
                    else if (ItemStack.isSameItemSameComponents(here, carried)) {
                        int n = Math.min(carried.getCount(), slot.getMaxStackSize(here) - here.getCount());
                        here.grow(n); carried.shrink(n); slot.setChanged();
                    } else if (slot.mayPickup(player)) { slot.set(carried); carried = here; }
                }
            }
        }
        broadcastChanges();
    }

    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /** Sends changed slots and data to the client; there is none here. */
    public void broadcastChanges() { for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag(); }
    public void sendAllDataToRemote() { broadcastChanges(); }
    /** Closing: what the cursor holds goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; }
    }

    /** Moves the stack into the slots start..end-1 (backwards if reverse): onto matching stacks first, then empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable())
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int room = slot.getMaxStackSize(here) - here.getCount();
                    int n = Math.min(room, stack.getCount());
                    if (n > 0) { here.grow(n); stack.shrink(n); slot.setChanged(); moved = true; }
                }
            }
        // This stub keeps filling further empty slots until the stack is gone. Minecraft's version
        // stops after the first empty slot it fills.
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(n));
                moved = true;
            }
        }
        return moved;
    }
}
