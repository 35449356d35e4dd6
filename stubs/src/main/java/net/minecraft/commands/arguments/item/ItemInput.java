// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;
    private final DataComponentMap components;
    public ItemInput(Holder<Item> item, DataComponentMap components) { this.item = item; this.components = components; }
    public Item getItem() { return item.value(); }
    public ItemStack createItemStack(int count) throws CommandSyntaxException {
        // No max-stack-size check; Minecraft throws on oversized counts.
        ItemStack stack = new ItemStack(item.value(), count);
        stack.applyComponents(components);
        return stack;
    }
}
