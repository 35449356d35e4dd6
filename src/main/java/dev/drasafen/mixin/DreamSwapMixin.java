/*
 * Refuses the offhand swap action from a player whom DreamProtection blocks, leaving all other
 * player actions to vanilla.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.DreamProtection;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DreamSwapMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void drasafen$dreamSwap(ServerboundPlayerActionPacket packet, CallbackInfo info) {
        // Off the server thread, vanilla re-queues the packet onto the server thread, so the check
        // runs there.
        if (!player.level().getServer().isSameThread()) return;
        if (packet.getAction() != ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
            || !DreamProtection.blocks(player)) return;
        info.cancel();
        // Resending the whole inventory menu corrects a client that may already show the hands
        // swapped.
        player.inventoryMenu.sendAllDataToRemote();
    }
}
