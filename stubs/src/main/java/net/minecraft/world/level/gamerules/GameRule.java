// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {}
