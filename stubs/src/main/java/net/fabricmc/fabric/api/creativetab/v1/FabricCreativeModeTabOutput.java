// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The items of a tab being built, in order; listeners may insert around existing ones. */
public class FabricCreativeModeTabOutput implements CreativeModeTab.Output {
    private final List<ItemStack> stacks = new ArrayList<>();

    @Override public void accept(ItemStack stack) { stacks.add(stack); }
    public List<ItemStack> getDisplayStacks() { return stacks; }

    private int indexOf(ItemLike item) {
        for (int i = 0; i < stacks.size(); i++) if (stacks.get(i).getItem() == item.asItem()) return i;
        return -1;
    }
    public void insertAfter(ItemLike after, ItemLike... items) {
        int at = indexOf(after);
        List<ItemStack> add = new ArrayList<>(); for (ItemLike i : items) add.add(new ItemStack(i));
        if (at < 0) stacks.addAll(add); else stacks.addAll(at + 1, add);
    }
    public void insertBefore(ItemLike before, ItemLike... items) {
        int at = indexOf(before);
        List<ItemStack> add = new ArrayList<>(); for (ItemLike i : items) add.add(new ItemStack(i));
        if (at < 0) stacks.addAll(add); else stacks.addAll(at, add);
    }
}
