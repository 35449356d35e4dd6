// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** The direction an update travels; only the front direction is kept here. */
public record Orientation(Direction front) {}
