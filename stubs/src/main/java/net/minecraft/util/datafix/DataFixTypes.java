// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.util.datafix;

/** Which data fixer would upgrade old saved data; nothing is upgraded here. */
public enum DataFixTypes { SAVED_DATA }
