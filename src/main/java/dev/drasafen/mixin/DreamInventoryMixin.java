/*
 * Ignores every container-menu click while DreamProtection.blocks reports the clicking player;
 * cancelling at HEAD skips the whole of clicked, whatever the slot, button or action.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.DreamProtection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class DreamInventoryMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void drasafen$dreamInventory(int slotIndex, int button, ContainerInput action, Player player,
                                                CallbackInfo info) {
        if (DreamProtection.blocks(player)) info.cancel();
    }
}
