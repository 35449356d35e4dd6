/*
 * Routes the stillValid check in Player.tick through ScreenCallbacks.canUse.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.drasafen.runtime.ScreenCallbacks;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The open menu's validity check goes through the screen callbacks, so a failed generated screen closes. */
@Mixin(Player.class)
public abstract class ScreenValidityMixin {
    /**
     * Every stillValid call inside Player.tick goes through this wrapper.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;stillValid(Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean imagine$canUse(AbstractContainerMenu menu, Player player, Operation<Boolean> original) {
        // The wrapped operation is never called here, so the result is whatever
        // ScreenCallbacks.canUse returns for this menu and player.
        return ScreenCallbacks.canUse(menu, player);
    }
}
