// Stand-in for Minecraft's Window (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// No window: a size and a GUI scale that the host may set.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480, guiScale = 2;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** Host: resize the (imaginary) window. */
    public void setSize(int width, int height) { this.width = Math.max(1, width); this.height = Math.max(1, height); }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    /** The largest scale up to the wanted one (0 = as large as fits) that keeps 320x240 GUI units; odd scales are raised for unicode. */
    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }
}
