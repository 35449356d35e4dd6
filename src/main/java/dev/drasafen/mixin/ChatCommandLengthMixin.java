/*
 * Lets the chat screen hold and send long /ic commands: the input limit rises to 32,000 characters
 * after init, and text starting with "/ic " skips vanilla normalization.
 */
package dev.drasafen.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.apache.commons.lang3.StringUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
abstract class ChatCommandLengthMixin {
    @Shadow protected EditBox input;

    @Inject(method = "init", at = @At("TAIL"))
    private void drasafen$longerField(CallbackInfo ci) {
        input.setMaxLength(32_000);
    }

    @Inject(method = "normalizeChatMessage", at = @At("HEAD"), cancellable = true)
    private void drasafen$keepLongCommand(String text, CallbackInfoReturnable<String> result) {
        var clean = StringUtils.normalizeSpace(text.trim());
        // Other text falls through to vanilla normalizeChatMessage; "  /ic  a   b " trims to "/ic
        // a   b", collapses to "/ic a b" and is returned here.
        if (clean.startsWith("/ic ")) result.setReturnValue(clean);
    }
}
