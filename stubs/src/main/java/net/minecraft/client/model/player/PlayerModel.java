// Stand-in for Minecraft's PlayerModel, written for this mod's calls; not the real thing. Draws nothing.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** The player's humanoid model with sleeves over the arms (they follow the arms' poses). */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve, rightSleeve;

    /**
     * slim is ignored here; Minecraft uses it to shift the hand pivot of the thinner arms.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        leftSleeve = part(leftArm, "left_sleeve");
        rightSleeve = part(rightArm, "right_sleeve");
    }
    private static ModelPart part(ModelPart parent, String name) { return parent.hasChild(name) ? parent.getChild(name) : new ModelPart(Map.of()); }

    /**
     * Poses the arms for the state: hanging down, raised a little when holding an item, and both forward for the
     * crossbow hold (the other arm supporting). Sleeves copy the arms.
     */
    public void setupAnim(AvatarRenderState state) {
        // Only the arms are posed; Minecraft's setupAnim also turns the head and swings the arms
        // and legs while walking.
        pose(rightArm, state.rightArmPose, -5, false);
        pose(leftArm, state.leftArmPose, 5, true);
        if (state.rightArmPose == ArmPose.CROSSBOW_HOLD) leftArm.setRotation(-1.5F, 0.6F, 0);
        else if (state.leftArmPose == ArmPose.CROSSBOW_HOLD) rightArm.setRotation(-1.5F, -0.6F, 0);
        leftSleeve.loadPose(leftArm.storePose());
        rightSleeve.loadPose(rightArm.storePose());
    }
    private static void pose(ModelPart arm, ArmPose pose, float x, boolean left) {
        arm.x = x; arm.y = 2; arm.z = 0; arm.yScale = 1;
        switch (pose) {
            case EMPTY -> arm.setRotation(0, 0, 0);
            case ITEM -> arm.setRotation(-0.3F, 0, 0);
            case CROSSBOW_HOLD -> arm.setRotation(-1.5F, left ? 0.3F : -0.3F, 0);
        }
    }

    /** Moves the pose stack to the arm's pivot and turns and scales it like the arm, for an item held in that hand. */
    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        ModelPart part = arm == HumanoidArm.LEFT ? leftArm : rightArm;
        poseStack.translate(part.x / 16F, part.y / 16F, part.z / 16F);
        poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
        poseStack.scale(part.xScale, part.yScale, part.zScale);
    }
}
