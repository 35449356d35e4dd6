// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** The slots of a container item (a shulker box...), kept as stack templates; empty slots are absent. */
public record ItemContainerContents(List<ItemStackTemplate> items) {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = ItemStackTemplate.CODEC.listOf().xmap(ItemContainerContents::new, ItemContainerContents::items);

    public ItemContainerContents { items = List.copyOf(items); }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        // Empty slots are dropped, so the remaining stacks lose their slot positions; Minecraft's
        // container contents keep which slot each stack sat in.
        return new ItemContainerContents(stacks.stream().filter(s -> !s.isEmpty()).map(ItemStackTemplate::fromNonEmptyStack).toList());
    }

    public Iterable<ItemStackTemplate> nonEmptyItems() { return items; }
}
