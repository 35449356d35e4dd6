/*
 * Loads resources by the same paths and readers that the production code uses. The sound palette
 * must yield at least one cue, and the encounter JSON must parse into a Discovery whose server and
 * client programs can both be authored. For the authoring step the loader's game directory points
 * at a temporary folder, and a finally block restores it so that later tests see the original
 * directory.
 */
package dev.drasafen.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.Skyblock;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.MaterialSoundPalette;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resources the code loads by name are on the class path and read the way the code reads them. */
class ShippedResourcesTest {
    @Test
    void materialSoundPaletteLoads() {
        assertFalse(MaterialSoundPalette.cues().isEmpty());
    }

    @Test
    void nightSovereignIsADiscoveryWhoseProgramsCompile(@TempDir Path game) throws Exception {
        Discovery boss;
        // getResourceAsStream returns null for a missing path, so the assertNotNull below fails
        // before any parsing is tried.
        try (InputStream in = Skyblock.class.getResourceAsStream("/data/drasafen/encounters/night-sovereign.json")) {
            assertNotNull(in);
            boss = Discovery.JSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Discovery.class);
        }
        // Pins the parsed id to a fixed value, so any change to that field in the shipped file
        // fails here.
        assertEquals("b760a0082db7a9de5d055bf91f1e8f8e940668fca21a218b514ce19a4262c33e", boss.id());
        // As Skyblock.startTide does; the authored classes go to <game dir>/config/drasafen-java.
        FabricLoader loader = FabricLoader.getInstance();
        Path before = loader.getGameDir();
        // Until the finally block restores it, the authored classes land under the temporary
        // directory and not the real game folder.
        loader.setGameDir(game);
        try {
            JavaPrograms.author(boss.program().source());
            JavaPrograms.authorVisual(boss.program().clientSource());
        } finally {
            loader.setGameDir(before);
        }
    }
}
