// Stand-in for Minecraft's AvatarRenderState, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;

/** A player-shaped entity as it is drawn this frame: its entity id and the pose of each arm. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY, rightArmPose = HumanoidModel.ArmPose.EMPTY;
}
