// Stand-in for Minecraft's Camera, written for this mod's calls; not the real thing.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    /** Host: place the camera. */
    public void setPosition(Vec3 position) { this.position = position; }
    public void setRotation(float yRotDegrees, float xRotDegrees) {
        rotation.rotationYXZ((float) Math.toRadians(-yRotDegrees), (float) Math.toRadians(xRotDegrees), 0);
    }
}
