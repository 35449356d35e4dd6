// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
