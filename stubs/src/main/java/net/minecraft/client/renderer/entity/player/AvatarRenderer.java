// Stand-in for Minecraft's AvatarRenderer, written for this mod's calls; not the real thing. Draws nothing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws a player: the state takes its id and the pose of each arm (getArmPose); submit poses the model. */
public class AvatarRenderer extends EntityRenderer<AbstractClientPlayer, AvatarRenderState> {
    private final PlayerModel model;

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context);
        model = new PlayerModel(context.getModelSet().bakeLayer(new ModelLayerLocation(Identifier.withDefaultNamespace(slim ? "player_slim" : "player"), "main")), slim);
    }

    public PlayerModel getModel() { return model; }
    @Override public AvatarRenderState createRenderState() { return new AvatarRenderState(); }
    @Override public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        state.rightArmPose = getArmPose(player, HumanoidArm.RIGHT);
        state.leftArmPose = getArmPose(player, HumanoidArm.LEFT);
    }
    /** The pose of one arm: empty-handed, or holding its hand's item. */
    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, HumanoidArm arm) {
        // Only EMPTY or ITEM, unlike Minecraft, which also picks poses for using an item, such as
        // drawing a bow or blocking.
        ItemStack held = arm == player.getMainArm() ? player.getMainHandItem() : player.getOffhandItem();
        return held.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }
    @Override public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        model.setupAnim(state);
        super.submit(state, poseStack, collector, camera);
    }
}
