// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
