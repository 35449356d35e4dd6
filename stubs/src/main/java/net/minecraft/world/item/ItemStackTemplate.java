// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;

/** A fixed description of a stack (item, count, components) to make stacks from. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentMap components) {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack, ItemStackTemplate::create);

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Stack must not be empty");
        return new ItemStackTemplate(BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()), stack.getCount(), stack.getComponents());
    }

    public ItemStack create() {
        ItemStack stack = new ItemStack(item.value(), count);
        stack.applyComponents(components);
        return stack;
    }
}
