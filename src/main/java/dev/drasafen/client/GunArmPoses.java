/*
 * Picks the arm pose for a held gun and holds a fixed third-person item transform for assembled
 * guns.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.GunHandling;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.joml.Vector3f;

/**
 * Two-handed guns reuse vanilla's crossbow hold when the other hand is free.
 */
public final class GunArmPoses {
    /** Third-person transform for assembled guns. */
    public static final ItemTransform THIRD_PERSON_ASSEMBLY = new ItemTransform(new Vector3f(-90,180,0), new Vector3f(0,.109375f,.09375f), new Vector3f(.75f));

    public static HumanoidModel.ArmPose stance(Discovery gun, HumanoidModel.ArmPose nativePose, boolean usingItem, boolean otherHandFree) {
        // The crossbow hold replaces the native pose only for a two-handed gun in plain ITEM pose,
        // with the other hand free and the item not in use; every other case keeps the native
        // pose.
        if (!GunHandling.twoHanded(gun) || !otherHandFree || usingItem || nativePose != HumanoidModel.ArmPose.ITEM) return nativePose;
        return HumanoidModel.ArmPose.CROSSBOW_HOLD;
    }

    private GunArmPoses() {}
}
