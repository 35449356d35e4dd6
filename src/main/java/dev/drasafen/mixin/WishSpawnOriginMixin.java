/*
 * Adds a spawn-origin string to every mob and keeps it across saves. The mob records the spawn
 * reason when finalizeSpawn starts and exposes it through the WishSpawnOrigin interface. On save
 * it writes the origin under its own key, and on load it reads it back. An empty string means no
 * origin is known.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.WishSpawnOrigin;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remember why any mob entered the world. */
@Mixin(Mob.class)
public abstract class WishSpawnOriginMixin implements WishSpawnOrigin {
    /**
     * Starts empty and stays empty for a mob that never passes through finalizeSpawn and has no
     * valid saved value.
     */
    @Unique
    private String drasafen$origin = "";

    @Override
    public String drasafen$spawnOrigin() {
        return this.drasafen$origin;
    }

    /** Records the spawn reason passed to finalizeSpawn. */
    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void drasafen$rememberOrigin(
            ServerLevelAccessor world,
            DifficultyInstance difficulty,
            EntitySpawnReason reason,
            SpawnGroupData data,
            CallbackInfoReturnable<SpawnGroupData> cir) {
        // Runs at HEAD, so the reason's constant name is stored before the rest of finalizeSpawn
        // runs.
        this.drasafen$origin = reason.name();
    }

    /** The origin rides the entity across save/load. */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void drasafen$writeOrigin(ValueOutput nbt, CallbackInfo ci) {
        // An empty origin writes no key, and readOrigin's default of "" then restores the same
        // empty state.
        if (!this.drasafen$origin.isEmpty()) {
            nbt.putString("ic_wish_spawn_origin", this.drasafen$origin);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void drasafen$readOrigin(ValueInput nbt, CallbackInfo ci) {
        // Untrusted size cap before the value is parsed; oversized reads as no origin.
        this.drasafen$origin = "";
        String value = nbt.getStringOr("ic_wish_spawn_origin", "");
        if (value.length() > 32) {
            return;
        }
        try {
            // valueOf followed by name() keeps a string only if it exactly matches a reason
            // constant, so the field holds either a real constant name or "".
            this.drasafen$origin = EntitySpawnReason.valueOf(value).name();
        } catch (IllegalArgumentException ignored) {
            // Unknown origin: leave empty.
        }
    }
}
