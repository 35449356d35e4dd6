package dev.drasafen.mixin;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.UseCooldown;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keys the cooldown group on the discovery id instead of the vanilla item type, so different
 * discoveries sharing one item type never lock each other.
 */
@Mixin(ItemCooldowns.class)
public class DiscoveryCooldownMixin {
    @Inject(method = "getCooldownGroup", at = @At("HEAD"), cancellable = true)
    private void discoveryGroup(ItemStack stack, CallbackInfoReturnable<Identifier> result) {
        UseCooldown explicit = stack.get(DataComponents.USE_COOLDOWN);
        if (explicit != null && explicit.cooldownGroup().isPresent()) return; // honour an explicit override
        // A stack with no discovery definition keeps vanilla's group. A discovery with id X gets
        // drasafen:discovery/X.
        Discovery discovery = Stacks.definition(stack);
        if (discovery != null) result.setReturnValue(Identifier.fromNamespaceAndPath("drasafen", "discovery/" + discovery.id()));
    }
}
