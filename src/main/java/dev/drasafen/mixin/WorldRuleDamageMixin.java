package dev.drasafen.mixin;

import dev.drasafen.game.WorldRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Host-authored damage rules: the host script may rule on any entity's hurt, host-side. */
@Mixin(LivingEntity.class)
public abstract class WorldRuleDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void drasafen$rules(
            ServerLevel world, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        Float result;
        try {
            // A null result means the rule makes no decision, and vanilla hurtServer runs
            // unchanged.
            result = WorldRules.damage(self, source, amount);
        } catch (RuntimeException e) {
            // A failing host rule is reported and the hurt proceeds unchanged, so a script error
            // does not block damage.
            WorldRules.hostError("on_damage", e);
            return;
        }
        if (result == null) {
            return;
        }
        // NaN cancels the hurt; any other ruled amount is applied through WorldRules.redamage.
        boolean applied = result.isNaN() ? false : WorldRules.redamage(self, source, result);
        // Setting the return value cancels the original hurtServer. The caller sees redamage's
        // result, or false for NaN.
        cir.setReturnValue(applied);
    }
}
