// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
