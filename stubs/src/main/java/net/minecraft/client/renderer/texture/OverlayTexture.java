// Stand-in for Minecraft's OverlayTexture, written for this mod's calls; not the real thing.
// A packed overlay coordinate: u in the low 16 bits, v in the high 16 bits; v 3 is the hurt tint, 10 none.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);
    private OverlayTexture() {}
    public static int pack(int u, int v) { return u | v << 16; }
    public static int pack(int u, boolean hurt) { return pack(u, hurt ? 3 : 10); }
}
