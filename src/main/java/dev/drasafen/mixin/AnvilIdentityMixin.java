/*
 * Blocks anvil combining of two stacks of the same item type that Stacks.incompatible rejects, by
 * emptying the result slot before vanilla computes any result.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class AnvilIdentityMixin {
    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void identity(CallbackInfo ci) {
        ForgingInventoryAccessor access = (ForgingInventoryAccessor) this;
        ItemStack a = access.icInput().getItem(0);
        ItemStack b = access.icInput().getItem(1);
        // An empty right slot skips the check, so a lone left stack still goes through vanilla's
        // createResult.
        if (!b.isEmpty() && b.is(a.getItem()) && Stacks.incompatible(a, b)) {
            access.icOutput().setItem(0, ItemStack.EMPTY);
            // Cancelling skips vanilla's createResult, so the emptied output slot stays empty.
            ci.cancel();
        }
    }
}
