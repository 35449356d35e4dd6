/*
 * After each non-passenger entity tick on the server, passes the level and the entity to the
 * host's world rules.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.WorldRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Host-authored world rules: per-tick observation, with entity references, host-side. */
@Mixin(ServerLevel.class)
public abstract class WorldRuleTickMixin {
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void drasafen$rules(Entity entity, CallbackInfo ci) {
        // The rule runs only for entities WorldRules.ticking accepts. Its RuntimeException is
        // reported under "on_entity_tick" and swallowed, so the level tick continues.
        if (WorldRules.ticking(entity)) {
            try {
                WorldRules.entityTick((ServerLevel) (Object) this, entity);
            } catch (RuntimeException e) {
                WorldRules.hostError("on_entity_tick", e);
            }
        }
    }
}
