/*
 * After the camera aligns with its entity, adds the yaw, pitch and roll offsets (in degrees) from
 * LiveVisuals.camera; the array needs at least three entries. Zero offsets leave the vanilla
 * rotation untouched.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.LiveVisuals;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies client-side visual offsets to the camera rotation. */
@Mixin(Camera.class)
public abstract class LiveCameraMixin {
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow public abstract float yRot();
    @Shadow public abstract float xRot();
    @Shadow public abstract Quaternionf rotation();

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void visualOffset(float tickDelta, CallbackInfo ci) {
        float[] offset = LiveVisuals.camera(tickDelta);
        if (offset[0] != 0 || offset[1] != 0) setRotation(yRot() + offset[0], xRot() + offset[1]);
        // Roll is applied after setRotation, because setRotation rebuilds the quaternion from yaw
        // and pitch and would discard an earlier roll.
        if (offset[2] != 0) rotation().rotateZ((float) Math.toRadians(offset[2]));
    }
}
