// Stand-in for Minecraft's ItemStackRenderState, written for this mod's calls; not the real thing. Draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final java.util.List<LayerRenderState> layers = new java.util.ArrayList<>();

    /** The resolver starts the state over for a stack shown in a context. */
    void clear(ItemStack stack, ItemDisplayContext context) { this.stack = stack; this.displayContext = context; layers.clear(); }
    public LayerRenderState newLayer() { LayerRenderState layer = new LayerRenderState(); layers.add(layer); return layer; }

    /**
     * Asks the stack, unlike Minecraft, where the state is empty when it has no layers.
     */
    public boolean isEmpty() { return stack.isEmpty(); }
    public ItemStack stack() { return stack; }
    public ItemDisplayContext displayContext() { return displayContext; }
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState layer : layers) layer.submit(poseStack, collector, light, overlay, outlineColor);
    }

    /** One layer of the item: its display transform and, for a special model, its renderer and argument. */
    public class LayerRenderState {
        private ItemTransform transform = ItemTransform.NO_TRANSFORM;
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argumentForSpecialRendering;
        private boolean foil;

        public void setTransform(ItemTransform transform) { this.transform = transform; }
        public void setFoil(boolean foil) { this.foil = foil; }
        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argumentForSpecialRendering = argument;
        }
        /** The display transform, mirrored for a left hand. */
        void applyTransform(PoseStack poseStack) {
            boolean leftHand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
            transform.apply(leftHand, poseStack.last());
        }
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            poseStack.pushPose();
            applyTransform(poseStack);
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            // Only a special model is submitted, unlike Minecraft, which also submits the layer's
            // baked quads.
            if (specialRenderer != null) specialRenderer.submit(argumentForSpecialRendering, poseStack, collector, light, overlay, foil, outlineColor);
            poseStack.popPose();
        }
    }
}
