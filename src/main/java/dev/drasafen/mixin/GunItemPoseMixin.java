/*
 * Client-side redirects on an item layer's rendering. The first redirect swaps the ItemTransform
 * for a discovered "gun" that either has a held frame or has no client program, and picks the pose
 * from the display context, the art's parts and the held frame. The second redirect wraps
 * special-model submission in LegacyItemRenderers.withMode, so renderers called during submit can
 * see the context. Both read the context from the enclosing render state through
 * ItemRenderStateAccessor.
 */
package dev.drasafen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.client.GunSpritePoses;
import dev.drasafen.client.LegacyItemRenderers;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.Stacks;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Replaces the item-display transform for discovered guns. */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public class GunItemPoseMixin {
    /** First-person transform for guns assembled from model parts. */
    @Unique private static final ItemTransform MODEL_FIRST_PERSON =
            new ItemTransform(
                    new Vector3f(-84, 180, -12),
                    new Vector3f(-0.1375f, -0.01875f, -0.1f),
                    new Vector3f(0.62f));

    @Shadow private Object argumentForSpecialRendering;
    /**
     * The outer ItemStackRenderState of this inner layer class, cast to the accessor to read its
     * displayContext.
     */
    @Shadow @Final private ItemStackRenderState this$0;

    /**
     * Replaces the vanilla transform call: pose stays the original unless the gun rules below pick
     * another, and is applied exactly once at the end.
     */
    @Redirect(method = "applyTransform",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/model/cuboid/ItemTransform;apply(ZLcom/mojang/blaze3d/vertex/PoseStack$Pose;)V"))
    private void gunPose(ItemTransform original, boolean leftHanded, PoseStack.Pose matrices) {
        // The item argument is private to the vanilla layer.
        ItemStack stack = argumentForSpecialRendering instanceof ItemStack item ? item : ItemStack.EMPTY;
        ItemDisplayContext mode = ((ItemRenderStateAccessor) this$0).imagine$getMode();
        Discovery discovery = Stacks.definition(stack);
        ItemTransform pose = original;

        // authoredArms means the art has a non-empty parts list, handPhoto means it has a held
        // frame, and interactive means its program has client code.
        boolean authoredArms = discovery != null && discovery.art() != null &&
                discovery.art().parts() != null && !discovery.art().parts().isEmpty();
        boolean handPhoto = discovery != null && discovery.art() != null && discovery.art().held() != null;
        boolean interactive = discovery != null && discovery.program() != null && discovery.program().hasClient();
        // Guns with a held frame, or without a client program, get their own transforms.
        if (discovery != null && "gun".equals(discovery.shape()) &&
                (handPhoto || !interactive)) {
            // In first person, parts without a held frame use MODEL_FIRST_PERSON, otherwise the
            // sprite pose. In third person, a held frame wins (framedThird), then parts (the
            // assembly pose), then the plain sprite. On the ground only parts without a held frame
            // change the pose.
            pose = switch (mode) {
                case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND ->
                        authoredArms && !handPhoto
                                ? MODEL_FIRST_PERSON
                                : GunSpritePoses.first(leftHanded);
                case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND ->
                        handPhoto
                                ? GunSpritePoses.framedThird(leftHanded)
                                : authoredArms
                                        ? GunArmPoses.THIRD_PERSON_ASSEMBLY
                                        : GunSpritePoses.third(leftHanded);
                case GROUND -> authoredArms && !handPhoto
                        ? groundPose(discovery, original)
                        : original;
                // GUI, fixed, head and the other contexts keep the vanilla transform.
                default -> original;
            };
        }
        pose.apply(leftHanded, matrices);
    }

    /** Submits special models while the current display context is known to legacy renderers. */
    @Redirect(method = "submit",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/special/SpecialModelRenderer;submit(Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V"))
    private void withMode(SpecialModelRenderer<Object> renderer, Object argument, PoseStack poses,
            SubmitNodeCollector collector, int light, int overlay, boolean glint, int outline) {
        ItemDisplayContext mode = ((ItemRenderStateAccessor) this$0).imagine$getMode();
        // The context is scoped to this one submit call.
        LegacyItemRenderers.withMode(mode, () ->
                renderer.submit(argument, poses, collector, light, overlay, glint, outline));
    }

    /** Ground transform lifted according to the assembly's width. */
    @Unique private static ItemTransform groundPose(Discovery discovery, ItemTransform original) {
        // maxX ends as the rightmost part edge in pixel units; this is only called when the parts
        // list is non-empty.
        float maxX = 0;
        for (VisualDesign.Part part : discovery.art().parts())
            maxX = Math.max(maxX, part.x() + part.w());
        float scale = 0.65f;
        // Example with original y scale 1: maxX 16 gives 0.025 - 0.25 + 0.65 * 0.5 = 0.1, and maxX
        // 8 gives -0.225, so wider assemblies are raised more.
        float lift = 0.025f - 0.25f * original.scale().y() +
                scale * (maxX / 16 - 0.5f);
        return new ItemTransform(
                    new Vector3f(180, 0, 90),
                    new Vector3f(0, lift, 0),
                    new Vector3f(scale));
    }
}
