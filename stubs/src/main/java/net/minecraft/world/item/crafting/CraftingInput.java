// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The stacks of a crafting grid, row by row. */
public final class CraftingInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("Expected " + width * height + " stacks, got " + items.size());
        return new CraftingInput(width, height, List.copyOf(items));
    }

    public int width() { return width; }
    public int height() { return height; }
    public int size() { return items.size(); }
    public ItemStack getItem(int index) { return items.get(index); }
}
