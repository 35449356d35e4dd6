/*
 * Takes the destroy speed of discovery blocks from BlockPhysics, looked up by world and position,
 * instead of the block state's own hardness.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.BlockTraits;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class DiscoveryHardnessMixin {
    @Inject(method = "getDestroySpeed", at = @At("HEAD"), cancellable = true)
    private void hardness(BlockGetter world, BlockPos pos, CallbackInfoReturnable<Float> ci) {
        if (((BlockState) (Object) this).getBlock() instanceof DiscoveryBlock) {
            // When BlockPhysics has no traits there, or the block is not a DiscoveryBlock,
            // vanilla's destroy speed is returned.
            BlockTraits traits = BlockPhysics.at(world, pos);
            if (traits != null) ci.setReturnValue(traits.hardness());
        }
    }
}
