// Stand-in for Minecraft's HumanoidModel, written for this mod's calls; not the real thing. Draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> {
    /**
     * There are only three arm poses here; Minecraft's enum has more, such as BLOCK and
     * BOW_AND_ARROW.
     */
    public enum ArmPose { EMPTY, ITEM, CROSSBOW_HOLD }

    private final ModelPart root;
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

    public HumanoidModel(ModelPart root) {
        this.root = root;
        head = root.getChild("head"); hat = head.getChild("hat"); body = root.getChild("body");
        rightArm = root.getChild("right_arm"); leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg"); leftLeg = root.getChild("left_leg");
    }
    public ModelPart root() { return root; }
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {}
}
