// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

/**
 * The game's Pose has more values, such as ROARING and DIGGING, than this stub lists.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, SITTING }
