/*
 * Substitutes DiscoveryParticles' own particle for item particles whose stack has a discovery
 * definition, and clears DiscoveryParticles' state whenever the engine clears its particles.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.DiscoveryParticles;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class DiscoveryParticleMixin {
    @Shadow protected ClientLevel level;

    @Inject(method = "makeParticle", at = @At("HEAD"), cancellable = true)
    private void discoveryItem(ParticleOptions effect, double x, double y, double z, double vx, double vy, double vz,
                               CallbackInfoReturnable<Particle> ci) {
        // With no level, or for non-item particles, makeParticle runs as vanilla.
        if (level != null && effect instanceof ItemParticleOption item) {
            // create() turns the particle's item into an ItemStack for Stacks.definition; a null
            // definition keeps the vanilla particle.
            Discovery d = Stacks.definition(item.getItem().create());
            if (d != null) ci.setReturnValue(DiscoveryParticles.item(level, d, x, y, z, vx, vy, vz));
        }
    }

    @Inject(method = "clearParticles", at = @At("TAIL"))
    private void discoveryClear(CallbackInfo ci) {
        // At TAIL, vanilla has already dropped its particles, so both reset together.
        DiscoveryParticles.clear();
    }
}
