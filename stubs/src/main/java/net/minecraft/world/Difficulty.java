// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() { return ordinal(); }
    public String getKey() { return name().toLowerCase(java.util.Locale.ROOT); }
}
