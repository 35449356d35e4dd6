/*
 * Reports each setBlockState call on a client-side chunk to DiscoveryParticles.remember with the
 * new state; chunks of other levels are skipped by the ClientLevel check.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class DiscoveryParticleMemoryMixin {
    @Shadow @Final private Level level;

    /**
     * At HEAD the chunk still holds the previous state at pos, so remember runs before the change
     * is applied.
     */
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void discoveryRemember(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> ci) {
        if (level instanceof ClientLevel client) DiscoveryParticles.remember(client, pos, state);
    }
}
