// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
