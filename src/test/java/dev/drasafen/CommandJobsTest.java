/*
 * Drives the mod's /ic and /imagine commands through a JobHost game, then checks each reply text
 * and the files the commands leave under world/drasafen. One server, one run directory and the two
 * cached creations are shared, so the @Order values carry state forward. The creation tests (1–13)
 * revise, export and reload the same held block. The world-mod tests (20–23) all address mod #1,
 * which the first of them installs. The wish tests (33–34) build on the config file that order 33
 * writes. The refusals run last (40). The hold() and imagine() helpers put the right hotbar slot
 * in the player's hand before a command reads the held stack.
 */
package dev.drasafen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.JobHost;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static dev.drasafen.game.JobHost.read;
import static org.junit.jupiter.api.Assertions.*;

/** The /ic and /imagine command jobs typed into the single-player start, against the AI stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandJobsTest {
    /**
     * Static, so one temporary directory lasts the whole class; JobHost keeps the world and config
     * under it, and world() and the wish tests read files back from it.
     */
    @TempDir static Path run;
    /**
     * Built once in start and closed in stop, so every test runs on the same server and sees what
     * earlier orders left behind.
     */
    static JobHost h;
    static Host host;
    /**
     * Cached by block() and lantern(), so each creation is imagined only once and every later test
     * works on the same id.
     */
    static Discovery block, lantern;

    @BeforeAll static void start() throws IOException { h = new JobHost(run); host = h.host; }
    /**
     * If the JobHost constructor threw, h stays null and close is skipped.
     */
    @AfterAll static void stop() { if (h != null) h.close(); }

    /**
     * texts gives the reply fragments that end the wait, separated by |, usually the success text
     * first and the refusals after, so a failing command still returns a reply that the assertion
     * can print.
     */
    private static String job(String line, String texts) { return h.job(line, texts); }
    /**
     * For example, world("catalog/<id>.json") resolves to run/world/drasafen/catalog/<id>.json.
     */
    private static Path world(String path) { return run.resolve("world/drasafen").resolve(path); }
    /** Selects the hotbar slot holding a discovery with this id (-1: an empty one); returns the slot. */
    private static int hold(String id) {
        // Runs on the server thread and looks only at hotbar slots 0 to 8; with id null it takes
        // the first empty slot, otherwise the first stack whose discovery has that id (the d !=
        // null guard skips stacks with no discovery).
        int slot = host.onServer(() -> {
            for (int i = 0; i < 9; i++) {
                Discovery d = Stacks.definition(host.player().getInventory().getItem(i));
                if (id == null ? host.player().getInventory().getItem(i).isEmpty() : d != null && d.id().equals(id)) return i;
            }
            return -1;
        });
        // Stops the test here, so !select is never sent -1.
        assertTrue(slot >= 0, "no hotbar slot for " + id);
        host.run("!select " + slot);
        return slot;
    }
    /** Imagines a creation and holds it. */
    private static Discovery imagine(String line) {
        // The reply begins with the creation's name, so a reply "X created in …" yields the name
        // X; the hotbar is then searched by readable name, because the reply carries no id.
        String told = job(line, "created in|Could not create");
        // The reply is the failure message, so a "Could not create" answer shows up in the test
        // output.
        assertTrue(told.contains(" created in "), told);
        String name = told.substring(0, told.indexOf(" created in "));
        // Matches by readable name, so when two hotbar discoveries share a name the first one is
        // returned.
        Discovery made = host.onServer(() -> {
            for (int i = 0; i < 9; i++) {
                Discovery d = Stacks.definition(host.player().getInventory().getItem(i));
                if (d != null && d.readableName().equals(name)) return d;
            }
            return null;
        });
        assertNotNull(made, name + " is not in the hotbar");
        hold(made.id());
        return made;
    }
    /**
     * Imagines the block on the first call and reselects it on every call; it returns the
     * definition read back from the held stack, so callers see what earlier commands changed,
     * while the cached field only supplies the id.
     */
    private static Discovery block() {
        if (block == null) block = imagine("/imagine a glowing stone block");
        hold(block.id());
        return Stacks.definition(h.held());
    }
    /**
     * Unlike block(), this neither reselects nor rereads the held stack; it returns the definition
     * cached at creation.
     */
    private static Discovery lantern() {
        if (lantern == null) lantern = imagine("/ic imagine a lantern that hums");
        return lantern;
    }
    /**
     * Runs on the server thread; change receives the current main-hand stack, and what it returns
     * is put back into the main hand, whether that is the same stack changed in place or a new
     * one.
     */
    private static void setHeld(java.util.function.UnaryOperator<ItemStack> change) {
        host.onServer(() -> { var p = host.player(); p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, change.apply(p.getMainHandItem())); return null; });
    }

    // ---- creations ----

    @Test @Order(1) void imagineGivesTheNewDiscovery() {
        Discovery lantern = lantern();
        assertEquals("material", lantern.family());
        assertTrue(Files.isRegularFile(world("catalog/" + lantern.id() + ".json")));
        assertTrue(host.messages().stream().anyMatch(m -> m.contains("kind=celebrate") && m.contains(lantern.readableName())));
        assertEquals("block", block().family(), "/imagine <idea> makes the block the other tests use");
    }

    @Test @Order(2) void reviseWritesNewCode() {
        Discovery d = block();
        // Marks how many messages exist, so await only matches messages sent after the command.
        int from = host.messages().size();
        assertTrue(job("/ic revise make it glow when stepped on", "Java code updated|Code unchanged").startsWith("Java code updated"));
        assertTrue(h.await(from, "kind=visual_revision").contains(d.id()));
    }

    @Test @Order(3) void improveRefreshesTheCopies() {
        block();
        // "1 inventory copies" holds because the single block stack is the only copy in the
        // inventory at this point.
        assertTrue(job("/ic improve make it brighter", "improved.|unchanged|could not").contains("improved. 1 inventory copies refreshed"));
    }

    @Test @Order(4) void completeAuthorsFunctionAndKeepsAPlan() {
        Discovery d = block();
        assertTrue(job("/ic complete", "Updated |Could not update").startsWith("Updated " + d.readableName()));
        // The completed plan is saved as <id>-completed.json next to the program sources, and it
        // must mention the implementation.
        assertTrue(read(world("program-sources/" + d.id() + "-completed.json")).contains("implementation"));
    }

    @Test @Order(5) void physicsAuthorsMiningTraits() {
        Discovery d = block();
        // After the name, the physics reply goes on with "Physical properties".
        assertTrue(job("/ic physics", "Updated |Could not update").startsWith("Updated " + d.readableName() + ". Physical properties"));
    }

    @Test @Order(6) void remodelRebuildsTheModel() {
        block();
        assertTrue(job("/ic remodel", "Model rebuilt|Could not rebuild").startsWith("Model rebuilt"));
    }

    @Test @Order(7) void classifyRebuildsALegacyItem() {
        // A legacy creation: its catalog entry has no generated behaviour (inventory ticks bring a
        // catalog entry's program back onto its copies, so the entry itself must have none).
        JsonObject json = Discovery.JSON.toJsonTree(lantern()).getAsJsonObject();
        json.remove("program");
        // Hashing a fixed phrase gives an id of its own, so the legacy entry does not overwrite
        // the lantern's catalog entry.
        json.addProperty("id", Discovery.hash("legacy lantern"));
        // The stored discovery that catalog.put returns supplies the id the scan below looks for.
        Discovery legacy = host.onServer(() -> GameServices.get(host.server()).catalog.put(Discovery.JSON.fromJson(json, Discovery.class)));
        // Backslashes are escaped before single quotes so that the encoded discovery fits inside
        // the single-quoted string of the give command; escaping the quotes first would double the
        // backslashes added for them.
        String stored = DiscoveryCodec.encode(legacy).replace("\\", "\\\\").replace("'", "\\'");
        host.run("!give drasafen:discovery_material[minecraft:custom_data={discovery:'" + stored + "'}]");
        // A full hotbar puts it further in; it is moved to slot 0 then.
        host.onServer(() -> {
            var inventory = host.player().getInventory();
            // Scans all 36 main inventory slots and swaps the match into slot 0, so whatever was
            // in slot 0 moves to the match's old slot.
            for (int i = 0; i < 36; i++) { Discovery d = Stacks.definition(inventory.getItem(i)); if (d != null && d.id().equals(legacy.id())) {
                ItemStack first = inventory.getItem(0); inventory.setItem(0, inventory.getItem(i)); inventory.setItem(i, first); return i; } }
            // fail throws, so this return only satisfies the lambda's type.
            return fail("the legacy stack was not given");
        });
        host.run("!select 0");
        String told = job("/ic classify", "stats rebuilt|Could not repair");
        // The expected family name is read from the held stack after classify, so the test does
        // not fix which family classify picks.
        assertTrue(told.startsWith("Interaction and equipment stats rebuilt: " + Stacks.familyName(Stacks.definition(h.held()).family()) + "."), told);
    }

    @Test @Order(8) void refreshRestampsFromTheCatalog() {
        block();
        // Clears the program on the held copy only; the catalog entry keeps it, and refresh must
        // bring it back.
        setHeld(s -> Stacks.reclassified(s, Stacks.definition(s).withProgram(null)));
        assertEquals("Saved appearance, behavior and block physics applied.", job("/ic refresh", "Saved appearance|Could not load"));
        assertNotNull(Stacks.definition(h.held()).program(), "the catalog's program is back on the stack");
    }

    @Test @Order(9) void scriptExportsTheSource() {
        Discovery d = block();
        // The reply ends with the saved file name, and the file must hold exactly the held
        // program's source.
        assertTrue(job("/ic script", "Saved generated source|Could not save").endsWith(d.id() + ".java"));
        assertEquals(d.program().source(), read(world("program-sources/" + d.id() + ".java")));
    }

    @Test @Order(10) void reloadSwapsInTheEditedSource() throws IOException {
        Discovery d = block();
        // Exports again so the file exists before it is edited.
        job("/ic script", "Saved generated source");
        Path source = world("program-sources/" + d.id() + ".java");
        // An appended comment changes the source without breaking compilation, and the marker
        // shows afterwards that the edited file was the one loaded.
        Files.writeString(source, read(source) + "\n// tuned by hand\n");
        assertTrue(job("/ic reload", "Code reloaded|Code unchanged").startsWith("Code reloaded"));
        assertTrue(Stacks.definition(h.held()).program().source().contains("// tuned by hand"));
    }

    @Test @Order(11) void resumeClearsTheStoppedState() {
        block();
        // Writes an _ic_error key into the stack's script state and stores that state back on the
        // same stack, which then becomes the held item.
        setHeld(s -> { var state = ScriptRuntime.state(s); state.putString("_ic_error", "boom"); ScriptRuntime.state(s, state); return s; });
        assertTrue(job("/ic resume", "Behavior re-enabled|already active|Hold an").startsWith("Behavior re-enabled"));
        assertFalse(ScriptRuntime.state(h.held()).contains("_ic_error"));
    }

    @Test @Order(12) void bookAndAiSettingsOpenOnTheClient() {
        assertTrue(job("/ic book", "kind=book").contains(block().id()));
        // Only an ai_setup message has to arrive; the reply itself is not checked.
        job("/ic ai", "kind=ai_setup");
    }

    @Test @Order(13) void promptIsDumped() {
        assertTrue(job("/ic prompt", "Prompt written|Prompt not written").startsWith("Prompt written"));
        // The length check only shows that a substantial prompt was written.
        assertTrue(read(world("prompts/system-prompt.txt")).length() > 1000);
    }

    // ---- world mods ----

    private static String rule(boolean deleted) {
        // Returns the text of the first .json file in rules (or rules/deleted), or "" when there
        // is none or the folder can't be listed; Files.list gives no fixed order, so this relies
        // on at most one rule file, and try-with-resources closes the directory stream.
        try (var files = Files.list(world(deleted ? "rules/deleted" : "rules"))) {
            return files.filter(f -> f.toString().endsWith(".json")).map(JobHost::read).findFirst().orElse("");
        } catch (IOException e) { return ""; }
    }
    /**
     * False when there is no rule file; otherwise the file's "enabled" boolean decides.
     */
    private static boolean enabled() { String r = rule(false); return !r.isEmpty() && JsonParser.parseString(r).getAsJsonObject().get("enabled").getAsBoolean(); }

    @Test @Order(20) void modInstallsAWorldRule() {
        // The first mod installed is numbered #1, and the following tests address it by that
        // number.
        assertTrue(job("/ic mod players take no fall damage", "installed|not created").startsWith("World mod #1 "));
        // until polls, since the rule file may be written after the reply arrives.
        h.until(() -> rule(false).contains("players take no fall damage"), "the rule file");
        assertTrue(job("/ic mods", "#1 ").startsWith("#1 [on] "));
    }

    @Test @Order(21) void modOffAndOnToggleTheRule() {
        assertTrue(job("/ic modoff 1", "disabled.|No world mod").endsWith("disabled."));
        h.until(() -> !enabled(), "the rule file says disabled");
        assertTrue(job("/ic mods", "#1 ").startsWith("#1 [off] "));
        assertTrue(job("/ic modon 1", "enabled.|No world mod").endsWith("enabled."));
        h.until(CommandJobsTest::enabled, "the rule file says enabled");
    }

    @Test @Order(22) void modFixRewritesTheRule() {
        assertTrue(job("/ic modfix 1 also no drowning", "updated live|unchanged").contains("updated live"));
        // modfix appends the new request to the old one after " | ".
        h.until(() -> rule(false).contains("players take no fall damage | also no drowning"), "the request grows");
    }

    @Test @Order(23) void modDelMovesTheRuleAside() {
        int from = host.messages().size();
        assertTrue(job("/ic moddel 1", "removed|No world mod").contains("removed (backup in drasafen/rules/deleted)"));
        h.await(from, "kind=rule_remove");
        // The rule must be gone from rules and present in rules/deleted.
        h.until(() -> rule(false).isEmpty() && !rule(true).isEmpty(), "the file is in rules/deleted");
        assertTrue(job("/ic mods", "No world mods").startsWith("No world mods"));
    }

    // ---- granted wishes, the self-test, the wish economy, the agent bridge ----

    @Test @Order(30) void wishForGrantsTheItem() {
        // The number after the player name is capped at 3 (order 40 checks 4); Player is the
        // single-player name.
        assertTrue(job("/ic wishfor Player 1 an iron ingot", "Granted|not|Could").startsWith("Granted: Iron Ingot"));
        assertTrue(host.onServer(() -> host.player().getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(Items.IRON_INGOT))));
        assertTrue(job("/ic wishfor Player 1 a diamond pickaxe", "Granted|not|Could").startsWith("Granted: Diamond Pickaxe"), "a vanilla item the wish instructions name");
    }

    @Test @Order(31) void selfTestCompilesInTheDevelopmentEnvironment() {
        // Keeps the old value, which may be null, so that finally restores it even when an
        // assertion fails and later tests see the same property.
        String old = System.getProperty("fabric.development");
        System.setProperty("fabric.development", "true");
        try {
            int from = host.messages().size();
            // The first reply only announces the compile; the results arrive in a later message,
            // which await finds after from.
            job("/ic selftest", "Compiling two test modules");
            String result = h.await(from, "server code with|self-test failed");
            assertTrue(result.contains("server code with JOML and Brigadier: ok") && result.contains("client code with Minecraft: ok"), result);
        } finally {
            JobHost.restore("fabric.development", old);
        }
    }

    @Test @Order(32) void wishesShowsTheEconomy() {
        int from = host.messages().size();
        // The default economy: drops on, multiplier 1.0.
        assertTrue(job("/ic wishes", "Wish drops: ").startsWith("Wish drops: true | multiplier 1.0"));
        assertTrue(h.await(from, "hostile: ").startsWith("hostile: 1.000%"));
    }

    @Test @Order(33) void wishesTuneIsSaved() {
        // The saved file is checked for compact JSON, "dropMultiplier":2.0 with no space after the
        // colon.
        assertEquals("Wish multiplier = 2.0. Saved and active.", job("/ic wishes multiplier 2", "multiplier ="));
        assertTrue(read(run.resolve("config/drasafen-solo-wishes.json")).contains("\"dropMultiplier\":2.0"));
        assertTrue(job("/ic wishes preset grindy", "Wish preset").startsWith("Wish preset: grindy."));
    }

    @Test @Order(34) void wishesReloadReadsTheFile() throws IOException {
        Path file = run.resolve("config/drasafen-solo-wishes.json");
        // The reset leaves a known file, and the regex, which matches only digits and dots, swaps
        // whatever multiplier is there for 3.0.
        job("/ic wishes reset", "Wish preset");
        Files.writeString(file, read(file).replaceFirst("\"dropMultiplier\":[0-9.]+", "\"dropMultiplier\":3.0"));
        assertTrue(job("/ic wishes reload", "reloaded|unchanged").startsWith("Wish settings reloaded"));
        assertTrue(job("/ic wishes", "Wish drops: ").contains("multiplier 3.0"));
    }

    @Test @Order(35) void mcpStartsAndStopsTheAgentBridge() {
        Path file = run.resolve("config/imagine-mcp-session.json");
        // start writes a session file holding a token; stop must delete it again.
        assertTrue(job("/ic mcp start", "harness enabled|Could not start").contains("harness enabled"));
        assertTrue(read(file).contains("\"token\""));
        assertTrue(job("/ic mcp status", "harness is").contains("is ON"));
        assertEquals("MCP creation harness stopped.", job("/ic mcp stop", "stopped"));
        assertFalse(Files.exists(file));
    }

    // ---- the mistakes the commands check ----

    @Test @Order(40) void harmlessMistakesAreRefused() {
        // 1001 characters is one over the 1000-character limit that the refusals name.
        String tooLong = "x".repeat(1001);
        block();
        assertTrue(job("/ic revise " + tooLong, "Hold a discovery").contains("up to 1000 characters"));
        assertEquals("Describe the change in up to 1000 characters.", job("/ic mod " + tooLong, "Describe"));
        // The block was resumed at order 11 and has not stopped since, so resume refuses.
        assertEquals("This object's behavior is already active.", job("/ic resume", "already active|re-enabled"));
        // Selects an empty hotbar slot, so the "Hold …" refusals come up; this needs an empty slot
        // to exist.
        hold(null);
        assertEquals("Hold an object with generated behavior.", job("/ic script", "Hold an"));
        assertEquals("Hold a discovery to rebuild its model.", job("/ic remodel", "Hold a"));
        assertEquals("No world mod #99. /ic mods lists them.", job("/ic moddel 99", "No world mod"));
        // 11 is over the multiplier cap of 10.0.
        assertTrue(job("/ic wishes multiplier 11", "must not be more than").contains("10.0"));
        assertTrue(job("/ic wishfor Player 4 a thing", "must not be more than").contains("3"));
        // The three hostile tier numbers do not add up to 100%, so the tiers are left unchanged.
        assertTrue(job("/ic wishes tiers hostile 1 2 3", "unchanged").contains("must total 100%"));
        // Hidden: selftest outside a development environment, the Skyblock nodes in a standard world,
        // and the gamemaster commands for a guest.
        for (String hidden : List.of("/ic selftest", "/ic void", "/ic captive")) assertTrue(host.run(hidden).stream().anyMatch(m -> m.contains("Incorrect argument for command")), hidden);
        host.run("!join Guest");
        var guest = host.server().getPlayerList().getPlayerByName("Guest");
        // Each line run as Guest must fail to parse; "<--[HERE]" is the marker in the command
        // parser's error text.
        for (String line : List.of("/ic mod make it rain", "/imagine a hat", "/ic wishes multiplier 2")) host.run("!as Guest " + line);
        List<String> told = guest.messages().stream().map(m -> m.text().getString()).filter(m -> m.contains("<--[HERE]")).toList();
        // Exactly one marker for each of the three lines.
        assertEquals(3, told.size(), String.valueOf(told));
        host.run("!leave Guest");
        // Waking outside a dream does nothing, and says nothing.
        assertEquals(List.of(), host.run("/ic wake"));
    }
}
