// Stand-in for Minecraft's DynamicTexture, written for this mod's calls; not the real thing. It keeps its image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.label = label; this.pixels = pixels; }
    public NativeImage getPixels() { return pixels; }
    public void setPixels(NativeImage pixels) { if (this.pixels != null && this.pixels != pixels) this.pixels.close(); this.pixels = pixels; }
    /**
     * Does nothing, unlike Minecraft, which copies the pixels to the GPU texture.
     */
    public void upload() {}
    public String label() { return label.get(); }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; super.close(); }
}
