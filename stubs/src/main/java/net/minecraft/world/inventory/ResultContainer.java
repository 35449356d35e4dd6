// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** The one-slot container holding a menu's output. */
public class ResultContainer extends SimpleContainer {
    /**
     * Minecraft's result container also records the recipe used; this one holds only the item.
     */
    public ResultContainer() { super(1); }
}
