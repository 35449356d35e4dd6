// Stand-in for Minecraft's ItemStackRenderState, written for this mod's calls; not the real thing. Draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public boolean isEmpty() { return stack.isEmpty(); }
    public ItemStack stack() { return stack; }
    public ItemDisplayContext displayContext() { return displayContext; }
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}
}
