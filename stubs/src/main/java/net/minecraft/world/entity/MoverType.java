// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
