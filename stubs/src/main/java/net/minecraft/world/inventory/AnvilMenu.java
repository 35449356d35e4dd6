// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Repairs one damaged item with a second of the same kind, and renames the left item (alone or repaired) when a
 * name is typed. No enchanting and no experience cost here.
 */
public class AnvilMenu extends ItemCombinerMenu {
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory) { super(MenuType.ANVIL, containerId, inventory); }

    @Override public void createResult() {
        ItemStack left = input(0), right = input(1);
        ItemStack result = ItemStack.EMPTY;
        // A typed name that equals the item's current name still gives a result here. In
        // Minecraft, the anvil gives nothing when nothing would change.
        if (!left.isEmpty() && right.isEmpty() && itemName != null) result = left.copy();
        else if (!left.isEmpty() && right.is(left.getItem()) && left.isDamageableItem()) {
            result = left.copyWithCount(1);
            result.setDamageValue(left.getDamageValue() - (right.getMaxDamage() - right.getDamageValue()) - left.getMaxDamage() * 12 / 100);
        }
        if (!result.isEmpty() && itemName != null) {
            if (itemName.isBlank()) result.remove(DataComponents.CUSTOM_NAME); else result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        }
        setResult(result);
    }

    public boolean setItemName(String name) {
        itemName = name;
        createResult();
        return true;
    }
}
