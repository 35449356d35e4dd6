/*
 * Tests the world-mode commands on a world whose solo-mode file marks it Captive before the server
 * starts, so the Captive and Skyblock nodes exist. The tests run in @Order from 0 to 7 and share
 * one server. Order 0 runs the refusals while every node is still visible. Orders 6 and 7 switch
 * Captive and Skyblock off and then check that their nodes are hidden. state() reads the saved
 * JSON with whitespace stripped, so the key checks do not depend on formatting.
 */
package dev.drasafen;

import dev.drasafen.game.JobHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static org.junit.jupiter.api.Assertions.*;

/** The commands of the world modes in a Captive world, where Skyblock's "auto" mode is on too. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldModeCommandsTest {
    @TempDir static Path run;
    static JobHost h;
    static Host host;

    @BeforeAll static void start() throws IOException {
        // The mode file has to exist before JobHost starts the server.
        Files.createDirectories(run.resolve("world/drasafen"));
        Files.writeString(run.resolve("world/drasafen/solo-mode.json"), "{\"mode\":\"CAPTIVE\",\"initialized\":false}");
        h = new JobHost(run);
        host = h.host;
    }
    @AfterAll static void stop() { if (h != null) h.close(); }

    private static String job(String line, String texts) { return h.job(line, texts); }
    /**
     * Removes all whitespace, including whitespace inside strings, so "stoneChance": 0.025 is
     * compared as "stoneChance":0.025.
     */
    private static String state(String file) { return h.read("drasafen/" + file).replaceAll("\\s", ""); }
    private static double border() { return host.onServer(() -> host.server().overworld().getWorldBorder().getSize()); }
    /**
     * True when the dispatcher rejects the line as an unknown argument, meaning the node is hidden
     * from the player.
     */
    private static boolean hidden(String line) { return host.run(line).stream().anyMatch(m -> m.contains("Incorrect argument for command")); }

    @Test @Order(1) void captiveStatusAndClaim() {
        assertTrue(job("/ic captive", "Captive ·").contains("border: 5 blocks"));
        assertTrue(job("/ic captive claim", "Captive ·").startsWith("Captive · achievements: 0"));
    }

    @Test @Order(2) void voidShowsTheSkyblockStatus() {
        assertEquals("Whole-wish economy: stone shards and falling-star rewards are retired. Night encounters: 0", job("/ic void", "Whole-wish"));
    }

    @Test @Order(3) void starOnlySaysItIsRetired() {
        assertTrue(job("/ic star", "Falling-star").startsWith("Falling-star rewards are retired."));
    }

    @Test @Order(4) void tideBringsTheOneNightBoss() {
        assertTrue(job("/ic tide", "Void Sovereign|Nobody|already").contains("Void Sovereign"));
        // Forcing the tide a second time must not add a second boss.
        host.run("/ic tide herald");
        // Counts the living overworld entities tagged ic_night_boss, on the server thread.
        long bosses = host.onServer(() -> java.util.stream.StreamSupport.stream(host.server().overworld().getAllEntities().spliterator(), false)
                .filter(e -> e.isAlive() && e.entityTags().contains("ic_night_boss")).count());
        assertEquals(1, bosses, "one boss, however often the tide is forced");
    }

    @Test @Order(5) void skyblockModeAndStoneAreSaved() {
        // 2.5% is saved as the fraction 0.025, and one per 40 blocks follows from 100 / 2.5.
        assertEquals("Wish shard chance from cobblestone and stone: 2.5% (one per 40 blocks).", job("/ic skyblock stone 2.5", "Wish shard chance"));
        assertTrue(state("skyblock.json").contains("\"stoneChance\":0.025"), state("skyblock.json"));
        assertTrue(job("/ic skyblock on", "SkyBlock mode on").contains("one nightly boss are on"));
        assertTrue(state("skyblock.json").contains("\"mode\":\"night\""), "with Captive on, \"on\" is kept as night");
    }

    @Test @Order(6) void captiveOffRestoresTheBorderAndHidesTheNode() {
        // The border is 5 blocks while Captive is on; switching it off restores the vanilla
        // default size of 5.9999968E7.
        assertEquals(5.0, border());
        assertTrue(job("/ic captive off", "Captive").startsWith("Captive выключен"));
        assertEquals(5.9999968E7, border());
        assertTrue(state("captive.json").contains("\"enabled\":false"));
        assertTrue(hidden("/ic captive"));
    }

    @Test @Order(7) void skyblockOffHidesTheModeNodes() {
        assertTrue(job("/ic skyblock off", "SkyBlock mode off").contains("encounters are off"));
        assertTrue(state("skyblock.json").contains("\"mode\":\"off\""));
        for (String line : List.of("/ic void", "/ic skyblock on", "/ic tide")) assertTrue(hidden(line), line);
    }

    /**
     * Order 0 runs first, while every mode node is still visible; the four guest lines must each
     * fail with a parse marker, and stone 101 is over the 100.0 cap.
     */
    @Test @Order(0) void modeMistakesAreRefused() {
        assertTrue(job("/ic skyblock stone 101", "must not be more than").contains("100.0"));
        host.run("!join Guest");
        for (String line : List.of("/ic tide", "/ic skyblock on", "/ic captive off", "/ic star")) host.run("!as Guest " + line);
        var told = host.server().getPlayerList().getPlayerByName("Guest").messages().stream().map(m -> m.text().getString()).filter(m -> m.contains("<--[HERE]")).toList();
        assertEquals(4, told.size(), String.valueOf(told));
        host.run("!leave Guest");
    }
}
