/*
 * Adds a per-stack field implementing BehaviorHost, so other code can attach a module object to an
 * ItemStack. It also hooks the stack's inventory tick to fire the "on_inventory_tick" script
 * event. The event fires only on the server, for a server player holding a live definition outside
 * the "block" and "robot" families.
 */
package dev.drasafen.mixin;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.LivePrograms;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries a behaviour module on the item stack itself. */
@Mixin(ItemStack.class)
public class ItemBehaviorMixin implements BehaviorHost {
    /**
     * Opaque module handle, set and read only through the BehaviorHost methods.
     */
    @Unique private Object drasafen$module;

    @Override
    public Object drasafen$getModule() { return drasafen$module; }

    @Override
    public void drasafen$setModule(Object value) { drasafen$module = value; }

    /** Runs the item's inventory-tick event for server players. */
    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void inventory(Level world, Entity entity, EquipmentSlot slot, CallbackInfo ci) {
        // Client-side ticks are ignored.
        if (!(world instanceof ServerLevel serverWorld)) return;
        Discovery definition = LivePrograms.item((ItemStack) (Object) this, serverWorld);
        if (definition != null && !Set.of("block", "robot").contains(definition.family())
                && entity instanceof ServerPlayer player) {
            // amount carries the equipment slot's index, or -1 when the tick has no slot.
            ScriptRuntime.itemEvent("on_inventory_tick", (ItemStack) (Object) this, player,
                c -> c.amount = slot == null ? -1 : slot.getIndex());
        }
    }
}
