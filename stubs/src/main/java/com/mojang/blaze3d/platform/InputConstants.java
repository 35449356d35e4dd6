// Stand-in for Minecraft's InputConstants (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// There is no keyboard: keys are down while the host says so (setKeyDown).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();
    private InputConstants() {}

    /**
     * Reads the keys the host has set, not GLFW as Minecraft does.
     */
    public static boolean isKeyDown(int key) { return DOWN.contains(key); }
    /** Host: press or release a raw key code. */
    public static void setKeyDown(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }
}
