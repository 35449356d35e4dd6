// Stand-in for Minecraft's SubmitNodeCollector, written for this mod's calls; not the real thing.
// Where renderers hand their geometry; whoever implements it decides what to do with it (the host draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    @FunctionalInterface
    interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);
}
