/*
 * At the start of the grindstone's merge step, returns an empty stack whenever Stacks.incompatible
 * rejects the two inputs, so no merged result is produced.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents merging two incompatible discovered items in the grindstone. */
@Mixin(GrindstoneMenu.class)
public abstract class GrindstoneIdentityMixin {
    @Inject(method = "mergeItems", at = @At("HEAD"), cancellable = true)
    private void identity(ItemStack first, ItemStack second, CallbackInfoReturnable<ItemStack> cir) {
        // Setting a return value in a cancellable HEAD inject skips the rest of mergeItems.
        if (Stacks.incompatible(first, second)) cir.setReturnValue(ItemStack.EMPTY);
    }
}
