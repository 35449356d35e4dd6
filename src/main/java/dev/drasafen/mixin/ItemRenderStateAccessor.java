package dev.drasafen.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the display context of an item render state. */
@Mixin(ItemStackRenderState.class)
public interface ItemRenderStateAccessor {
    /**
     * The field is private, so the prefixed name keeps this getter from clashing with other
     * members.
     */
    @Accessor("displayContext")
    ItemDisplayContext imagine$getMode();
}
