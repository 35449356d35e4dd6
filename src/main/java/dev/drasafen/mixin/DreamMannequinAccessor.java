/*
 * Exposes Mannequin's setHideDescription so other code can toggle a mannequin's description.
 */
package dev.drasafen.mixin;

import net.minecraft.world.entity.decoration.Mannequin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mannequin.class)
public interface DreamMannequinAccessor {
    @Invoker("setHideDescription") void drasafen$hideDescription(boolean hide);
}
