// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

/**
 * Minecraft's TooltipDisplay also lists components whose tooltip lines are hidden; here there is
 * only the whole-tooltip flag.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
