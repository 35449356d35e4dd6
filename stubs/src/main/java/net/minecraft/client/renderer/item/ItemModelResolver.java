// Stand-in for Minecraft's ItemModelResolver, written for this mod's calls; not the real thing.
// There are no item models: the state only records the stack and the display context.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Entity entity) {
        state.stack = stack;
        state.displayContext = context;
    }
}
