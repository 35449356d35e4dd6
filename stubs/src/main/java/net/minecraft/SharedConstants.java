// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}
    public static final String VERSION_STRING = "26.3";
    private static volatile boolean detected;
    /**
     * Only sets a flag; Minecraft loads version data.
     */
    public static void tryDetectVersion() { detected = true; }
    public static boolean versionDetected() { return detected; }
}
