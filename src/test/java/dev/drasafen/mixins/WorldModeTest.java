/*
 * Drives the Create World screen without a window. The screen opens in standard mode. Pressing the
 * challenge button twice moves its label from None to Skyblock. Pressing Create New World must
 * then write that choice into the new world's folder and pass a flat overworld to the open
 * callback. Buttons are found by their exact visible label, so the label text is part of what is
 * tested.
 */
package dev.drasafen.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.drasafen.client.WorldModeSelection;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.SoloModes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.mixin.MixinLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create World › More: the challenge button keeps its mode on the screen, and creating the world records it. */
class WorldModeTest {
    @Test
    void theChosenChallengeIsWrittenIntoTheNewWorld(@TempDir Path saves) throws Exception {
        // In a JVM that is not a client the client mixins are absent and the cast to
        // WorldModeSelection would fail, so the test is skipped rather than failed.
        assumeTrue(MixinLoader.side() == EnvType.CLIENT, "client mixins apply in a client JVM");
        List<WorldDimensions> opened = new ArrayList<>();
        // The callback replaces actually opening the world; it only records the dimensions it
        // receives, so that the generator type can be checked at the end.
        CreateWorldScreen screen = new CreateWorldScreen(null, new LevelStorageSource(saves), (access, dimensions) -> opened.add(dimensions));
        screen.init(Minecraft.getInstance(), 400, 240);
        // This cast succeeds only because a mixin adds WorldModeSelection to CreateWorldScreen.
        assertEquals(SoloModes.Mode.STANDARD, ((WorldModeSelection) screen).imagineMode());

        Button challenge = button(screen, "Challenge: None");
        // Two presses are needed: by the label asserted next, Skyblock is the second mode reached
        // from None.
        challenge.onPress();
        challenge.onPress();
        assertEquals("Challenge: Skyblock", challenge.getMessage().getString());
        button(screen, "Create New World").onPress();

        // The world folder is named after the screen's default world name, inside the temporary
        // saves directory.
        String written = Files.readString(SoloModes.file(saves.resolve("New World")));
        assertEquals(new SoloModes.Choice(SoloModes.Mode.SKYBLOCK, false), Discovery.JSON.fromJson(written, SoloModes.Choice.class));
        assertInstanceOf(FlatLevelSource.class, opened.getFirst().overworld());
    }

    /**
     * Returns the first Button child whose message equals the label exactly. If none matches, it
     * throws an AssertionError that lists every child, so a renamed label shows what the screen
     * actually holds.
     */
    private static Button button(CreateWorldScreen screen, String label) {
        for (AbstractWidget widget : screen.children())
            if (widget instanceof Button b && b.getMessage().getString().equals(label)) return b;
        throw new AssertionError("No button " + label + " in " + screen.children());
    }
}
