// Stand-in for Minecraft's ItemTransform, written for this mod's calls; not the real thing.
// Rotation in degrees (x, y, z), translation, and scale.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1));

    /** Moves, turns (x, y, z order) and scales the pose; a left hand mirrors x. */
    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) return;
        float mirror = leftHand ? -1 : 1;
        Quaternionf turn = new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(rotation.y() * mirror), (float) Math.toRadians(rotation.z() * mirror));
        pose.pose().translate(mirror * translation.x(), translation.y(), translation.z()).rotate(turn).scale(scale.x(), scale.y(), scale.z());
        pose.normal().rotate(turn);
    }
}
