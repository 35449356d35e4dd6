// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
