// Stand-in for Minecraft's LayerDefinition, written for this mod's calls; not the real thing.
// bakeRoot() gives the ModelPart tree (poses and children, no geometry); the texture size is not kept.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) { return new LayerDefinition(mesh); }
    public ModelPart bakeRoot() { return mesh.getRoot().bake(); }
}
