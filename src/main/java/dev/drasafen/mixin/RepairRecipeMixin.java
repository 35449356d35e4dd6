/*
 * Changes two-item repair crafting. canCombine refuses pairs that Stacks.incompatible rejects.
 * When assembly produces a result, the result is replaced by a single copy of the first discovered
 * input, carrying the vanilla result's damage and enchantments.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Stacks;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RepairItemRecipe;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks repair across incompatible discoveries and keeps the discovered item as the result. */
@Mixin(RepairItemRecipe.class)
public abstract class RepairRecipeMixin {
    @Inject(method = "canCombine", at = @At("HEAD"), cancellable = true)
    private static void sameDiscovery(ItemStack first, ItemStack second, CallbackInfoReturnable<Boolean> cir) {
        // Static because canCombine is static; a false result keeps the pair from being repaired
        // together.
        if (Stacks.incompatible(first, second)) cir.setReturnValue(false);
    }

    @Inject(method = "assemble(Lnet/minecraft/world/item/crafting/CraftingInput;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("RETURN"), cancellable = true)
    private void preserve(CraftingInput input, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack output = cir.getReturnValue();
        // An empty vanilla result means no valid repair, so it is left as is.
        if (output.isEmpty()) return;
        for (int i = 0; i < input.size(); i++) {
            ItemStack first = input.getItem(i);
            if (Stacks.definition(first) == null) continue;
            // Copying the input keeps the discovered stack's own data, where the vanilla output
            // would not.
            ItemStack kept = first.copyWithCount(1);
            // Damage is capped at one below the maximum; for example, max 250 with an output
            // damage of 260 becomes 249.
            kept.setDamageValue(Math.min(output.getDamageValue(), kept.getMaxDamage() - 1));
            kept.set(DataComponents.ENCHANTMENTS,
                output.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
            // The first discovered input in grid order wins; with none, the vanilla output stays
            // unchanged.
            cir.setReturnValue(kept);
            return;
        }
    }
}
