// Stand-in for Minecraft's VertexConsumer (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// Receives vertex data; the stand-in draws nothing, so whoever implements it decides what to keep.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setUv3(float u, float v);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);

    default VertexConsumer setColor(int argb) { return setColor(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    /** Packed overlay (u in the low 16 bits, v in the high 16 bits). */
    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >>> 16 & 0xFFFF); }
    /** Packed light (block in the low 16 bits, sky in the high 16 bits). */
    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >>> 16 & 0xFFFF); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }
}
