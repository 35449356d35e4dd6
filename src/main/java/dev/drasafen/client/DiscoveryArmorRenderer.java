/*
 * Draws a worn discovery item on a humanoid by reusing a vanilla armor model that is baked once
 * and then cached in the instance. Each call copies the wearer's current bone poses onto that
 * model and shows only the bones for the given slot. It then draws the model with the discovery's
 * armor texture, plus a full-bright pass when a glow texture exists. If the art supplies extra
 * cube parts, each named bone is posed from the wearer and drawn the same way, with its own
 * optional glow pass.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Worn discovery art using the same model parts as the equipment layer. */
public final class DiscoveryArmorRenderer implements ArmorRenderer {

    /**
     * Stays null until the first render and is then reused by every later call on this instance.
     */
    private ArmorModelSet<HumanoidModel<HumanoidRenderState>> models;

    @Override
    public void render(
        PoseStack matrices,
        SubmitNodeCollector collector,
        ItemStack stack,
        HumanoidRenderState entity,
        EquipmentSlot slot,
        int light,
        HumanoidModel<HumanoidRenderState> context
    ) {
        // Stacks with no discovery definition return before any buffer is opened.
        Discovery d = Stacks.definition(stack);
        if (d == null) return;
        try (GeometryBuffer consumers = new GeometryBuffer(collector)) {
            if (models == null) {
                // Baked lazily on first render
                models = ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, Minecraft.getInstance().getEntityModels(), HumanoidModel::new);
            }
            HumanoidModel<HumanoidRenderState> model = models.get(slot);
            // Copying poses from the wearer's model makes the armor follow its animation, and all
            // six bones are hidden so that only the slot's bones are shown after the switch below.
            for (String name : List.of("head", "body", "left_arm", "right_arm", "left_leg", "right_leg")) {
                bone(model, name).loadPose(bone(context, name).storePose());
                bone(model, name).visible = false;
            }
            // The hat layer is not among the six names above, so it is hidden separately.
            model.hat.visible = false;
            switch (slot) {
                case HEAD -> model.head.visible = true;
                case CHEST -> {
                    model.body.visible = true;
                    model.rightArm.visible = true;
                    model.leftArm.visible = true;
                }
                case LEGS -> {
                    model.body.visible = true;
                    model.rightLeg.visible = true;
                    model.leftLeg.visible = true;
                }
                case FEET -> {
                    model.rightLeg.visible = true;
                    model.leftLeg.visible = true;
                }
                // Any other slot returns without drawing, and the try block still closes the
                // buffer.
                default -> {
                    return;
                }
            }
            // A color of -1 sets every ARGB channel to full, so the texture is drawn untinted.
            model.renderToBuffer(matrices, consumers.getBuffer(RenderTypes.armorCutoutNoCull(ArtCache.armor(d))), light, OverlayTexture.NO_OVERLAY, -1);
            Identifier glow = ArtCache.armorGlow(d);
            if (glow != null) {
                // 0xF000F0 packs maximum block and sky light, so the glow layer ignores the
                // surrounding light level.
                model.renderToBuffer(matrices, consumers.getBuffer(RenderTypes.armorCutoutNoCull(glow)), 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
            }
            ArtCache.Worn worn = ArtCache.armorCubes(d);
            if (worn == null) return;
            VertexConsumer base = consumers.getBuffer(RenderTypes.armorCutoutNoCull(worn.texture()));
            for (String bone : worn.bones()) {
                ModelPart part = worn.root().getChild(bone);
                // The pose is loaded here once per bone, and the glow loop below renders these
                // already posed parts.
                part.loadPose(bone(context, bone).storePose());
                part.render(matrices, base, light, OverlayTexture.NO_OVERLAY);
            }
            if (worn.glow() != null) {
                // Full-bright emissive pass over the parts posed above
                VertexConsumer lit = consumers.getBuffer(RenderTypes.armorCutoutNoCull(worn.glow()));
                for (String bone : worn.bones()) {
                    worn.root().getChild(bone).render(matrices, lit, 0xF000F0, OverlayTexture.NO_OVERLAY);
                }
            }
        }
    }

    /**
     * Any name other than the first five, including "right_leg", resolves to the right leg.
     */
    private static ModelPart bone(HumanoidModel<HumanoidRenderState> model, String name) {
        return switch (name) {
            case "head" -> model.head;
            case "body" -> model.body;
            case "left_arm" -> model.leftArm;
            case "right_arm" -> model.rightArm;
            case "left_leg" -> model.leftLeg;
            default -> model.rightLeg;
        };
    }
}
