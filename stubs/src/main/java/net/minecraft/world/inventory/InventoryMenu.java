// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory screen: the 36 item slots. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    /**
     * Shift-clicking moves nothing here, unlike Minecraft's inventory menu.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
