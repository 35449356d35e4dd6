/*
 * Builds a matrix that moves a gun model from the held frame stored with its art onto the
 * canonical frame for its shape, matching both the orientation and the grip point.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.HeldFrame;

import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HeldFrames {
    /** Returns M=Tc*R*Ts^-1, mapping the source held frame onto the shape's canonical frame (grips in 1/16 units). */
    public static Matrix4f correction(String shape, HeldFrame source) {
        HeldFrame target = HeldFrame.canonical(shape);
        // The basis columns are orthonormal, so the transpose undoes the source basis before the
        // target basis is applied.
        Matrix3f rotation = basis(target).mul(basis(source).transpose());
        // A grip of (8, 4, 0) becomes (0.5, 0.25, 0): the source grip is moved to the origin,
        // rotated, then moved to the target grip.
        return new Matrix4f().translation(vector(target.grip()).div(16f)).mul(new Matrix4f().set(rotation)).translate(vector(source.grip()).div(-16f));
    }
    /**
     * Z points along forward, and y is rebuilt from x and z, so a forward and up that are not
     * perpendicular still give square axes.
     */
    private static Matrix3f basis(HeldFrame f) { Vector3f z=vector(f.forward()).normalize(), y=vector(f.up()).normalize(), x=new Vector3f(z).cross(y).normalize(); y=new Vector3f(x).cross(z).normalize(); return new Matrix3f().setColumn(0,x).setColumn(1,y).setColumn(2,z); }
    /**
     * Art without a held frame leaves the pose unchanged.
     */
    public static void apply(Discovery d, PoseStack matrices) { if (d.art() != null && d.art().held() != null) matrices.mulPose(correction(d.shape(), d.art().held())); }
    /**
     * Reads the first three entries, so the list must hold at least three.
     */
    public static Vector3f vector(List<Float> p) { return new Vector3f(p.get(0), p.get(1), p.get(2)); }
    private HeldFrames() {}
}
