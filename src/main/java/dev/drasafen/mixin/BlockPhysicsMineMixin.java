/*
 * Wraps ServerPlayerGameMode.destroyBlock. The block's traits are looked up first, and when there
 * are any, the original call is passed to BlockPhysics.postMine as a callback, so that method
 * decides what runs around the actual removal.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.drasafen.core.BlockTraits;
import dev.drasafen.game.BlockPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Keeps a discovery block's traits answering BlockPhysics.at while the block is mined: its removal, the tool's
 * wear and the break listeners run after its block entity is gone.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class BlockPhysicsMineMixin {
    @Shadow @Final private ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean drasafen$postMine(BlockPos pos, Operation<Boolean> original) {
        ServerLevel level = player.level();
        // Read before anything is removed; blocks without traits are mined unchanged.
        BlockTraits traits = BlockPhysics.at(level, pos);
        if (traits == null) return original.call(pos);
        // A one-element array because the lambda cannot assign a local; if postMine never runs the
        // callback, it stays false and destroyBlock returns false.
        boolean[] destroyed = {false};
        BlockPhysics.postMine(level, pos, traits, () -> destroyed[0] = original.call(pos));
        return destroyed[0];
    }
}
