/*
 * Adds a challenge mode field to CreateWorldScreen, read and set through the two imagineMode
 * methods of WorldModeSelection. It also wraps createNewWorld so the chosen mode changes what
 * reaches the game's world creation. The mode is read once, at creation time, so it must be set
 * before the world is created to take effect.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.drasafen.client.WorldModeSelection;
import dev.drasafen.game.SoloModes;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Keeps the challenge mode chosen in the More tab on the screen, and records it when the world is created. */
@Mixin(CreateWorldScreen.class)
public abstract class CreateWorldModeMixin implements WorldModeSelection {
    /** A new screen starts with no challenge; STANDARD writes no mode file. */
    @Unique private SoloModes.Mode drasafen$mode = SoloModes.Mode.STANDARD;

    @Override
    public SoloModes.Mode imagineMode() { return drasafen$mode; }

    @Override
    public void imagineMode(SoloModes.Mode mode) { drasafen$mode = mode; }

    /**
     * Before the new world opens: Skyblock swaps in the empty Overworld generator, and any mode but STANDARD is
     * written to the world's drasafen/solo-mode.json, which SoloModes.prepare reads on the first start. A world
     * folder that already has data refuses the mode, and the world is not created.
     */
    @WrapMethod(method = "createNewWorld")
    private void drasafen$recordMode(LevelStorageSource.LevelStorageAccess access, RegistryAccess registries,
                                     WorldDimensions dimensions, Operation<Void> original) {
        SoloModes.Mode mode = drasafen$mode;
        // The dimensions are replaced before the original call, so the world is generated with the
        // swapped ones.
        if (mode == SoloModes.Mode.SKYBLOCK) dimensions = SoloModes.skyblockDimensions(registries, dimensions);
        if (mode != SoloModes.Mode.STANDARD) {
            try {
                // Written before original.call; if this throws, the unchecked exception leaves
                // createNewWorld and the original never runs.
                SoloModes.writeNewWorld(access, mode);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // STANDARD reaches here with the dimensions it was given and nothing written.
        original.call(access, registries, dimensions);
    }
}
