// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.inventory;

/** How a menu slot was clicked. */
public enum ContainerInput { PICKUP, QUICK_MOVE, THROW }
