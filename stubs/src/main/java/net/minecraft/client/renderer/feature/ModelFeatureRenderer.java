// Stand-in for Minecraft's ModelFeatureRenderer, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The block-breaking overlay of a block being mined (progress 0..9). */
    public record CrumblingOverlay(int progress) {}
}
