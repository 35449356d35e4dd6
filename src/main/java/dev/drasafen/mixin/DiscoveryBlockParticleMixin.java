/*
 * Lets DiscoveryParticles replace the client's block particle effects. Before the level adds
 * breaking particles for a face or destroy effects for a block, the matching DiscoveryParticles
 * method runs, and a true result cancels the vanilla effect.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class DiscoveryBlockParticleMixin {
    @Inject(method = "addBreakingParticles", at = @At("HEAD"), cancellable = true)
    private void chip(BlockPos pos, Direction direction, BlockState state, CallbackInfo ci) {
        // A false return leaves vanilla particles as they are.
        if (DiscoveryParticles.breaking((ClientLevel) (Object) this, pos, direction)) ci.cancel();
    }

    @Inject(method = "addDestroyBlockEffect", at = @At("HEAD"), cancellable = true)
    private void broken(BlockPos pos, BlockState state, CallbackInfo ci) {
        if (DiscoveryParticles.broken((ClientLevel) (Object) this, pos, state)) ci.cancel();
    }
}
