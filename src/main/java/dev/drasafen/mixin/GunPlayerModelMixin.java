/*
 * On the client, after the player model sets up its animation, finds a two-handed discovered gun
 * held alone in one hand in crossbow pose. It then shortens and slightly turns the holding arm,
 * rebuilds the item's held transform to find the grip in model space, and aims the other arm at
 * it. The holding arm's original length is kept in gripArm and originalArmScale and restored at
 * the head of the next setupAnim, so the shortening never compounds across frames. While gripArm
 * is set, translateToHand undoes the shortening for the held item.
 */
package dev.drasafen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.client.GunSpritePoses;
import dev.drasafen.client.HeldFrames;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.GunHandling;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.Stacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Aims the support arm at the front grip of a held two-handed gun. */
@Mixin(PlayerModel.class)
public abstract class GunPlayerModelMixin {
    /** Length factor applied to the gripping arm. */
    @Unique private static final float REAR_ARM_SCALE = 0.7f;
    @Unique private static final float REAR_PALM = 0.5f;
    /** Shoulder-to-palm reach of the support arm per unit of arm scale. */
    @Unique private static final float SUPPORT_PALM = 0.56f;

    /**
     * Arm currently shortened, or null when nothing was changed; it also gates preserveGunSize.
     */
    @Unique private HumanoidArm gripArm;
    /**
     * yScale before shortening; meaningful only while gripArm is non-null.
     */
    @Unique private float originalArmScale;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("HEAD"))
    private void restoreArm(AvatarRenderState state, CallbackInfo ci) {
        // Nothing to restore when the previous setup left the arms untouched.
        if (gripArm == null) return;
        PlayerModel model = (PlayerModel) (Object) this;
        arm(model, gripArm).yScale = originalArmScale;
        gripArm = null;
    }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void supportGun(AvatarRenderState state, CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        Entity entity = world == null ? null : world.getEntity(state.id);
        // Using an item, elytra flight and swimming keep their vanilla poses.
        if (!(entity instanceof AbstractClientPlayer player) ||
                player.isUsingItem() || player.isFallFlying() || player.isVisuallySwimming()) return;
        // The local player in first person is left to item rendering.
        Minecraft client = Minecraft.getInstance();
        if (player == client.player &&
                client.options.getCameraType().isFirstPerson()) return;

        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // Only a single occupied hand qualifies.
        if (!main.isEmpty() && !off.isEmpty()) return;
        boolean offhand = main.isEmpty();
        Discovery gun = Stacks.definition(offhand ? off : main);
        // Guns without a held frame but with a client program are skipped; this is the same case
        // in which GunItemPoseMixin keeps the vanilla transform, so arm and gun stay consistent.
        if (!GunHandling.twoHanded(gun) || gun.art() == null ||
                gun.art().parts() == null || gun.art().parts().isEmpty() ||
                gun.art().held() == null && gun.program() != null && gun.program().hasClient())
            return;
        PlayerModel model = (PlayerModel) (Object) this;
        // The offhand stack is held by the arm opposite the main arm.
        HumanoidArm holding = offhand ? player.getMainArm().getOpposite() : player.getMainArm();
        boolean left = holding == HumanoidArm.LEFT;
        HumanoidModel.ArmPose pose = left ? state.leftArmPose : state.rightArmPose;
        if (pose != HumanoidModel.ArmPose.CROSSBOW_HOLD) return;

        ModelPart rear = arm(model, holding);
        ModelPart support = arm(model, holding.getOpposite());
        // Saved before modifying, and gripArm is set before translateToHand below, so
        // preserveGunSize already applies while the grip is being located.
        originalArmScale = rear.yScale;
        gripArm = holding;
        // The 0.7 factor is exactly undone by the 1 / REAR_ARM_SCALE scale in preserveGunSize.
        rear.yScale *= REAR_ARM_SCALE;
        // A 0.1 radian turn, mirrored by side.
        rear.yRot += left ? 0.1f : -0.1f;

        // Rebuild the held-item transform from the hand to locate the grip in model space.
        PoseStack matrices = new PoseStack();
        model.translateToHand(state, holding, matrices);
        matrices.rotate(Axis.XP.rotationDegrees(-90));
        matrices.rotate(Axis.YP.rotationDegrees(180));
        matrices.translate((left ? -1 : 1) / 16f, 0.125f, -0.625f);
        ItemTransform transform = gun.art().held() == null ? GunArmPoses.THIRD_PERSON_ASSEMBLY : GunSpritePoses.framedThird(left);
        transform.apply(left, matrices.last());
        matrices.translate(-0.5f, -0.5f, -0.5f);
        HeldFrames.apply(gun, matrices);

        // foreEnd is in block units in item space; the rebuilt matrix maps it into model space.
        Vector3f palm = matrices.last().pose().transformPosition(foreEnd(gun));
        palm.y += 0.09f;
        aimSupport(support, palm);
        // The sleeves copy the final arm poses so the outer layer follows both edited arms.
        model.leftSleeve.loadPose(model.leftArm.storePose());
        model.rightSleeve.loadPose(model.rightArm.storePose());
    }

    /** Undoes the gripping arm's shortening for the held item so the gun keeps its size. */
    @Inject(method = "translateToHand(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("RETURN"))
    private void preserveGunSize(AvatarRenderState state, HumanoidArm arm, PoseStack matrices, CallbackInfo ci) {
        // Only the arm shortened this frame is corrected, so other arms and other frames are
        // untouched.
        if (arm != gripArm) return;
        matrices.scale(1, 1 / REAR_ARM_SCALE, 1);
        matrices.translate(0, -0.15f, 0);
    }

    /** The authored support point, or a grip estimated from the gun's parts. */
    @Unique private static Vector3f foreEnd(Discovery gun) {
        // An authored support point is in pixels, so dividing by 16 gives block units.
        if (gun.art().held() != null && gun.art().held().support() != null)
            return HeldFrames.vector(gun.art().held().support()).div(16);
        // Example: parts spanning y 0–4 and 2–12 give first 0 and last 12, so gripY is 7.2.
        float first = Float.POSITIVE_INFINITY, last = Float.NEGATIVE_INFINITY;
        for (VisualDesign.Part part : gun.art().parts()) {
            first = Math.min(first, part.y());
            last = Math.max(last, part.y() + part.h());
        }
        // Grip at 60% of the part span, on the deepest part crossing that height.
        float gripY = first + (last - first) * 0.6f, bottom = 8, center = 8;
        for (VisualDesign.Part part : gun.art().parts()) {
            if (gripY >= part.y() && gripY <= part.y() + part.h() && part.z() + part.d() > bottom) {
                bottom = part.z() + part.d();
                center = part.x() + part.w() / 2;
            }
        }
        return new Vector3f(center / 16, gripY / 16, bottom / 16);
    }

    /** Rotates the player arm cuboid toward the already-computed support-hand palm. */
    @Unique private static void aimSupport(ModelPart arm, Vector3f palm) {
        // JOML's sub changes palm in place; the arm pivot is in pixels, so it is divided by 16 to
        // match.
        Vector3f direction = palm.sub(arm.x / 16, arm.y / 16, arm.z / 16);
        float reach = direction.length();
        // A palm almost on the pivot gives no usable direction, and the arm keeps its pose.
        if (reach < 0.001f) return;

        // Reach beyond SUPPORT_PALM * yScale is clamped to 0–0.2 blocks, turned into pixels and
        // divided by reach to scale the raw direction. Example: reach 0.8 and yScale 1 give excess
        // 0.24 → 0.2, shift 3.2 / 0.8 = 4, and a move of 4 * 0.8 = 3.2 pixels toward the palm.
        float shift = Math.clamp(reach - SUPPORT_PALM * arm.yScale, 0, 0.2f) * 16 / reach;
        arm.x += direction.x * shift;
        arm.y += direction.y * shift;
        arm.z += direction.z * shift;

        // Model y points down, so a palm straight below the pivot gives pitch 0, the resting hang;
        // roll is always zero.
        float pitch = (float) Math.atan2(-Math.hypot(direction.x, direction.z), direction.y);
        float yaw = (float) Math.atan2(-direction.x, -direction.z);
        arm.setRotation(pitch, yaw, 0);
    }

    @Unique private static ModelPart arm(PlayerModel model, HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
    }
}
