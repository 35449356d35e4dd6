// Stand-in for Minecraft's PoseStack (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// A stack of transforms; nothing is drawn here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();
    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public Pose last() { return stack.peek(); }
    public void pushPose() { stack.push(last().copy()); }
    public void popPose() { if (stack.size() > 1) stack.pop(); }
    public boolean isEmpty() { return stack.size() == 1; }
    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
    /**
     * Leaves the normal matrix as it is; Minecraft also scales the normals, by the inverse when
     * the scale is not uniform.
     */
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }
    public void rotate(Quaternionf rotation) { mulPose(rotation); }
    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); last().normal.rotate(rotation); }
    public void mulPose(Matrix4f matrix) { last().pose.mul(matrix); last().normal.mul(new Matrix3f(matrix)); }
    public void setIdentity() { last().pose.identity(); last().normal.identity(); }
}
