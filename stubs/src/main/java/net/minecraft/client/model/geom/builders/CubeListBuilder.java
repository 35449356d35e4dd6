// Stand-in for Minecraft's CubeListBuilder, written for this mod's calls; not the real thing.
// Boxes are not kept: models here have no geometry (ModelPart.render draws nothing).
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { return this; }
    public CubeListBuilder mirror(boolean mirror) { return this; }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return this; }
}
