// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu combining two input slots (0, 1) into one result slot (2), then the player's 36 slots (3-38).
 * Any change to the inputs makes the result again (createResult); taking the result uses up the inputs.
 */
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    private final Container inputSlots = new SimpleContainer(2) {
        @Override public void setChanged() { slotsChanged(this); }
    };
    private final ResultContainer resultSlots = new ResultContainer();
    protected final Player player;

    protected ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory) {
        super(type, containerId);
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public void onTake(Player player, ItemStack stack) { onTakeResult(player, stack); }
        });
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
    }

    public abstract void createResult();
    public void slotsChanged(Container container) { if (container == inputSlots) createResult(); }
    protected ItemStack input(int index) { return inputSlots.getItem(index); }
    protected void setResult(ItemStack stack) { resultSlots.setItem(0, stack); }
    /** Taking the result uses one of each input. */
    protected void onTakeResult(Player player, ItemStack stack) {
        inputSlots.removeItem(0, 1);
        inputSlots.removeItem(1, 1);
    }

    /**
     * Always true here. Minecraft checks that the player is still close to a valid block.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), before = stack.copy();
        if (index < 3 ? !moveItemStackTo(stack, 3, 39, true) : !moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        if (index == 2) slot.onTake(player, before);
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
    /** Closing gives the inputs back. */
    @Override public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 2; i++) if (!inputSlots.getItem(i).isEmpty()) player.getInventory().placeItemBackInInventory(inputSlots.removeItemNoUpdate(i));
    }
}
