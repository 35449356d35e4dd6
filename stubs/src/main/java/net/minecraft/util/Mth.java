// Stand-in for Minecraft's Mth, written for this mod's calls; not the real thing.
package net.minecraft.util;

public final class Mth {
    private Mth() {}
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
}
