// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** The enchantments on an item by id, with their levels (there are no enchantment effects here). */
public record ItemEnchantments(Map<Identifier, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> {
        CompoundTag tag = new CompoundTag();
        e.levels().forEach((id, level) -> tag.putInt(id.toString(), level));
        return tag;
    }, t -> {
        CompoundTag tag = t.asCompound().orElseThrow();
        Map<Identifier, Integer> levels = new LinkedHashMap<>();
        // A value that is not a number reads as level 1 here, whereas Minecraft's codec rejects it
        // and keeps levels within 1 to 255.
        for (String key : tag.keySet()) levels.put(Identifier.parse(key), tag.getIntOr(key, 1));
        return new ItemEnchantments(levels);
    });

    public ItemEnchantments { levels = Map.copyOf(levels); }
    public boolean isEmpty() { return levels.isEmpty(); }
}
