// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    /**
     * Minecraft's flag also reports isCreative; this stub offers only isAdvanced.
     */
    boolean isAdvanced();
}
