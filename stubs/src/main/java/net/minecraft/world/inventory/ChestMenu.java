// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest-like view of a container (rows of 9) above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        // Unlike Minecraft's chest menu, this stub never calls the container's startOpen or
        // stopOpen, so the container is not told about opening or closing.
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 103 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 161));
    }

    public static ChestMenu oneRow(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1); }
    public static ChestMenu threeRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3); }
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        int size = containerRows * 9;
        if (index < size ? !moveItemStackTo(stack, size, slots.size(), true) : !moveItemStackTo(stack, 0, size, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
