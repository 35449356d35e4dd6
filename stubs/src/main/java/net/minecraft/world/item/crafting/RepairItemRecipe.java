// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * Two damaged items of the same kind, alone in the grid, make a fresh one with their durability added
 * (plus 5% of the maximum); enchantments are not kept.
 */
public class RepairItemRecipe {
    private static boolean canCombine(ItemStack first, ItemStack second) {
        return second.is(first.getItem()) && first.getCount() == 1 && second.getCount() == 1 && first.isDamageableItem() && second.isDamageableItem();
    }

    /** The two stacks to combine, or null. */
    private static ItemStack[] pair(CraftingInput input) {
        ItemStack first = null, second = null;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (first == null) first = stack;
            else if (second == null) second = stack;
            else return null;
        }
        return first != null && second != null && canCombine(first, second) ? new ItemStack[] {first, second} : null;
    }

    public boolean matches(CraftingInput input) { return pair(input) != null; }

    public ItemStack assemble(CraftingInput input) {
        ItemStack[] pair = pair(input);
        if (pair == null) return ItemStack.EMPTY;
        int max = pair[0].getMaxDamage();
        int left = (max - pair[0].getDamageValue()) + (max - pair[1].getDamageValue()) + max * 5 / 100;
        ItemStack result = new ItemStack(pair[0].getItem());
        result.setDamageValue(max - left);
        return result;
    }
}
