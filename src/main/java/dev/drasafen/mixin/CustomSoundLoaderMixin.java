/*
 * Serves sounds in the drasafen_pcm namespace from CustomSounds instead of the vanilla loader,
 * loading the buffer on the calling thread and returning an already completed future.
 */
package dev.drasafen.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.drasafen.client.CustomSounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class CustomSoundLoaderMixin {
    @Inject(method = "getCompleteBuffer(Lnet/minecraft/resources/Identifier;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true)
    private void drasafen$pcm(Identifier id, CallbackInfoReturnable<CompletableFuture<SoundBuffer>> info) {
        // Only the drasafen_pcm namespace is handled here. Every other id loads through
        // vanilla.
        if (!id.getNamespace().equals("drasafen_pcm")) return;
        SoundBuffer sound = CustomSounds.load(id);
        // A null from CustomSounds.load becomes a failed future carrying an IllegalStateException,
        // so callers see the failure through the future; setting a return value skips vanilla
        // loading in both cases.
        info.setReturnValue(sound == null
            ? CompletableFuture.failedFuture(new IllegalStateException("Undefined module sound " + id))
            : CompletableFuture.completedFuture(sound));
    }
}
