/*
 * Stores Captive's per-player data with the player's own save data: Captive.readPlayer reads from
 * the same input and Captive.writePlayer writes to the same output.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Captive;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class CaptivePlayerDataMixin {
    /**
     * Injected at TAIL, so the player's vanilla fields are already loaded when Captive reads.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void captive$read(ValueInput nbt, CallbackInfo info) {
        Captive.readPlayer(((ServerPlayer) (Object) this), nbt);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void captive$write(ValueOutput nbt, CallbackInfo info) {
        Captive.writePlayer(((ServerPlayer) (Object) this), nbt);
    }
}
