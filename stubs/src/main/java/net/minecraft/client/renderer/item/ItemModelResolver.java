// Stand-in for Minecraft's ItemModelResolver, written for this mod's calls; not the real thing.
// There are no item models: the state records the stack and the display context, with one plain layer for a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity entity) {
        state.clear(stack, context);
        // One bare layer, unlike Minecraft, which builds the layers from the item's model.
        if (!stack.isEmpty()) state.newLayer();
    }
}
