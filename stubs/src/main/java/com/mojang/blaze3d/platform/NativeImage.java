// Stand-in for Minecraft's NativeImage (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// An ARGB pixel array in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The zeroed flag is ignored, and Java arrays always start at zero, whereas Minecraft leaves
     * the memory uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixel(int x, int y, int argb) { check(x, y); pixels[y * width + x] = argb; }
    public int getPixel(int x, int y) { check(x, y); return pixels[y * width + x]; }
    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Pixel " + x + "," + y + " outside " + width + "x" + height);
    }
    @Override public void close() { pixels = null; }
}
