/*
 * Holds fixed item transforms for gun sprites in first person, in third person and in a framed
 * third-person view, one for each hand, built once when the class loads. atGrip derives each
 * translation so that a set grip point stays in place after the sprite is rotated and scaled.
 */
package dev.drasafen.client;

import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GunSpritePoses {
    private static final ItemTransform FIRST_RIGHT = atGrip(new Vector3f(0,105,-45),.68f,false);
    private static final ItemTransform FIRST_LEFT = atGrip(new Vector3f(0,-75,45),.68f,true);
    private static final ItemTransform THIRD_RIGHT = atGrip(new Vector3f(-90,0,45),.75f,false);
    private static final ItemTransform THIRD_LEFT = atGrip(new Vector3f(-90,0,-45),.75f,true);
    private static final ItemTransform FRAMED_THIRD_RIGHT = atGrip(new Vector3f(0,90,-45),.75f,false);
    private static final ItemTransform FRAMED_THIRD_LEFT = atGrip(new Vector3f(0,-90,45),.75f,true);

    public static ItemTransform first(boolean left) { return left ? FIRST_LEFT : FIRST_RIGHT; }
    public static ItemTransform third(boolean left) { return left ? THIRD_LEFT : THIRD_RIGHT; }
    public static ItemTransform framedThird(boolean left) { return left ? FRAMED_THIRD_LEFT : FRAMED_THIRD_RIGHT; }

    private static ItemTransform atGrip(Vector3f degrees, float scale, boolean left) {
        float mirror = left ? -1f : 1f;
        // Rotate the scaled grip offset, then translate it back to the origin, mirrored for the left hand.
        Vector3f rotatedGrip = new Vector3f(-0.22f,-0.26f,0).mul(scale);
        new Quaternionf().rotationXYZ((float)Math.toRadians(degrees.x),(float)Math.toRadians(degrees.y*mirror),(float)Math.toRadians(degrees.z*mirror)).transform(rotatedGrip);
        Vector3f translation = rotatedGrip.negate();
        // Only the X part of the translation is flipped for the left hand; Y and Z keep their
        // sign.
        translation.x *= mirror;
        // The returned rotation is the given degrees unchanged; mirroring affects only the
        // translation computed above.
        return new ItemTransform(degrees, translation, new Vector3f(scale));
    }

    private GunSpritePoses() {}
}
