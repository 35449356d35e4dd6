// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    /** Saved as the lines' text. */
    public static final Codec<ItemLore> CODEC = Codec.STRING.listOf().xmap(
            texts -> new ItemLore(texts.stream().map(t -> (Component) Component.literal(t)).toList()),
            lore -> lore.lines().stream().map(Component::getString).toList());

    public ItemLore { lines = List.copyOf(lines); }
}
