// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    public static int blockToSectionCoord(int coord) { return coord >> 4; }
}
