// Stand-in for Minecraft's Camera, written for this mod's calls; not the real thing.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float yRot, xRot;

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    /** Host: place the camera. */
    public void setPosition(Vec3 position) { this.position = position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    /** Each frame (here: each client tick): the camera goes to the player's eyes and takes its rotation. */
    public void alignWithEntity(float partialTick) {
        net.minecraft.world.entity.Entity entity = net.minecraft.client.Minecraft.getInstance().player;
        if (entity == null) return;
        // partialTick is not applied to the position or pitch here, while Minecraft interpolates
        // them between ticks.
        setPosition(entity.getEyePosition());
        setRotation(entity.getViewYRot(partialTick), entity.getXRot());
    }
    public void setRotation(float yRotDegrees, float xRotDegrees) {
        yRot = yRotDegrees;
        xRot = xRotDegrees;
        rotation.rotationYXZ((float) Math.toRadians(-yRotDegrees), (float) Math.toRadians(xRotDegrees), 0);
    }
}
