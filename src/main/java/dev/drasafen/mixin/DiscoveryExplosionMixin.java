/*
 * Gives discovery blocks an explosion resistance taken from BlockPhysics at their position instead
 * of the block state's own value.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.BlockTraits;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExplosionDamageCalculator.class)
public abstract class DiscoveryExplosionMixin {
    @Inject(method = "getBlockExplosionResistance", at = @At("HEAD"), cancellable = true)
    private void resistance(Explosion explosion, BlockGetter world, BlockPos pos, BlockState state, FluidState fluid,
                            CallbackInfoReturnable<Optional<Float>> ci) {
        // Other blocks, and discovery blocks for which BlockPhysics.at returns null, fall through
        // to vanilla resistance.
        if (state.getBlock() instanceof DiscoveryBlock) {
            BlockTraits traits = BlockPhysics.at(world, pos);
            // Taking the max with the fluid's resistance lets a fluid there raise but never lower
            // the result: traits resistance 2 with fluid 100 gives 100, with fluid 0 gives 2.
            if (traits != null) ci.setReturnValue(Optional.of(Math.max(traits.resistance(), fluid.getExplosionResistance())));
        }
    }
}
