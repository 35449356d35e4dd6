// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Merges two damaged items of the same kind into one with their durability added (plus 5% of the maximum). */
public class GrindstoneMenu extends ItemCombinerMenu {
    public GrindstoneMenu(int containerId, Inventory inventory) { super(MenuType.GRINDSTONE, containerId, inventory); }

    @Override public void createResult() {
        ItemStack a = input(0), b = input(1);
        // A lone input comes back as an unchanged one-item copy here. Minecraft strips its
        // enchantments, or gives nothing if it has none.
        setResult(a.isEmpty() || b.isEmpty() ? (a.isEmpty() ? b : a).copyWithCount(1) : mergeItems(a, b));
    }

    private ItemStack mergeItems(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem()) || !first.isDamageableItem()) return ItemStack.EMPTY;
        int max = first.getMaxDamage();
        int left = (max - first.getDamageValue()) + (max - second.getDamageValue()) + max * 5 / 100;
        ItemStack merged = first.copyWithCount(1);
        merged.setDamageValue(max - left);
        return merged;
    }
}
