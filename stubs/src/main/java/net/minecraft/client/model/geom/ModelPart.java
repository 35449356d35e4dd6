// Stand-in for Minecraft's ModelPart, written for this mod's calls; not the real thing.
// A named tree of parts with a pose and a visibility flag; render draws nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot, xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = Map.copyOf(children); }

    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }
    public PartPose storePose() { return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale); }
    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z(); xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {}
}
