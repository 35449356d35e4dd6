// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

/** Which coordinates of a teleport are relative to the current ones. */
public enum Relative { X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA }
