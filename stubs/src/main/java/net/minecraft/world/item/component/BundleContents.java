// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.world.item.ItemStackTemplate;

/** What a bundle holds, as stack templates. */
public record BundleContents(List<ItemStackTemplate> contents) {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStackTemplate.CODEC.listOf().xmap(BundleContents::new, BundleContents::contents);

    /**
     * This keeps no weight, unlike Minecraft's bundle contents, which track how full the bundle
     * is.
     */
    public BundleContents { contents = List.copyOf(contents); }

    public Iterable<ItemStackTemplate> items() { return contents; }
    public boolean isEmpty() { return contents.isEmpty(); }
    public int size() { return contents.size(); }
}
