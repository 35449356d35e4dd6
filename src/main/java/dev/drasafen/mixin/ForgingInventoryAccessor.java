package dev.drasafen.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private ItemCombinerMenu.inputSlots / .resultSlots, which AnvilIdentityMixin reads
 * and clears when the two anvil inputs are incompatible.
 */
@Mixin(ItemCombinerMenu.class)
public interface ForgingInventoryAccessor {
    /**
     * inputSlots 0 and 1 are the left and right inputs. resultSlots 0 is the output.
     */
    @Accessor("inputSlots") Container icInput();
    @Accessor("resultSlots") ResultContainer icOutput();
}
