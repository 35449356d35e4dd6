/*
 * When the MCEF implementation is constructed, replaces the argument array passed to
 * CefAppBuilder.addJcefArgs with the result of BrowserSecurity.arguments. @Pseudo lets the target
 * be absent at compile time, and require=1 makes the mixin fail if the call is not found.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.BrowserSecurity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Passes the JCEF startup arguments of MCEF through BrowserSecurity. */
@Pseudo
@Mixin(targets = "net.dimaskama.mcef.impl.MCEFApiImpl", remap = false)
public abstract class McefWebSecurityMixin {
    @ModifyArg(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lme/friwi/jcefmaven/CefAppBuilder;addJcefArgs([Ljava/lang/String;)V"),
            index = 0,
            remap = false,
            require = 1)
    private static String[] drasafen$startupArguments(String[] flags) {
        return BrowserSecurity.arguments(flags);
    }
}
