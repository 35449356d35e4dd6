/*
 * Starts one game host for the whole class and drives it as a player would. It creates a creation,
 * exports its source with /ic script, overwrites the exported files, reloads them, and then uses
 * the held item. The tests share the host, the lantern id and the state on the held stack, so they
 * must run in @Order order. The steps rely on the use counter reaching 1, 2 and 3 and then
 * throwing at 4. Helpers read values on the server thread through h.server, and check payloads
 * sent to clients.
 */
package dev.drasafen.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.JobHost;
import dev.drasafen.game.Network;
import dev.drasafen.game.PanelSessions;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Programs a player exports, edits and reloads, run from the start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptingJobsTest {
    @TempDir static Path run;
    static JobHost h;
    static String lantern;

    /**
     * The lantern's behavior branches on a use counter kept in the stack's state. The first use
     * triggers a visual, a sound, a block build and a question to an NPC. The second opens a
     * panel, the third spawns a body and a mob, and the fourth throws. The other events handle
     * answers, panel actions, ticks, riding and a primary key, and any unknown event returns
     * false.
     */
    static final String LANTERN = """
            import dev.drasafen.runtime.*;
            import net.minecraft.core.BlockPos;
            import net.minecraft.nbt.CompoundTag;
            import net.minecraft.network.chat.Component;
            import net.minecraft.world.level.block.Blocks;
            import net.minecraft.world.phys.Vec3;
            public class Behavior implements DiscoveryBehavior {
                public boolean onEvent(BehaviorContext c) throws Exception {
                    String say = null;
                    switch (c.event) {
                        case "on_use" -> {
                            int n = c.state.getIntOr("n", 0) + 1;
                            c.state.putInt("n", n);
                            say = "use " + n + " xp " + Access.getInt(c.player, "experienceLevel");
                            if (n == 1) {
                                c.visual("glow", new CompoundTag(), c.origin, 20, 16);
                                c.sound("hum", c.origin, 1f, 1f);
                                c.build(new BlockPos(3, 64, 0), Blocks.STONE.defaultBlockState());
                                c.afterBuild(() -> c.player.sendSystemMessage(Component.literal("built")));
                                c.ask("sage", "hello there", "greet");
                            } else if (n == 2) {
                                c.openPanel(new Panel("Lantern", 200, 100).text(5, 5, 190, 20, "Hello", -1).button("ping", 5, 40, 80, 20, "Ping"));
                            } else if (n == 3) {
                                c.createBody("projectile", c.origin.add(0, 1.5, 0), new Vec3(0, 0, 0.5));
                                c.createMob(c.origin.add(2, 0, 2));
                            } else throw new IllegalStateException("lantern cracked");
                        }
                        case "on_answer" -> say = "answer " + c.action + ": " + c.data.getStringOr("text", c.data.getStringOr("error", ""));
                        case "on_action" -> { c.closePanel(); say = "action " + c.action; }
                        case "on_panel_tick" -> c.state.putInt("panelTicks", c.state.getIntOr("panelTicks", 0) + 1);
                        case "on_body_tick" -> { if (c.body.tickCount == 3) say = "body tick"; }
                        case "on_interact" -> { c.player.startRiding(c.mob); say = "riding"; }
                        case "on_tick" -> { if (c.primary() && !c.state.getBooleanOr("fired", false)) { c.state.putBoolean("fired", true); say = "primary fired"; } }
                        default -> { return false; }
                    }
                    if (say != null && c.player != null) c.player.sendSystemMessage(Component.literal(say));
                    return true;
                }
            }
            """;
    /**
     * A client program that does nothing, so that the reload has a client file next to the server
     * source.
     */
    static final String VISUAL = "public class Visual implements dev.drasafen.runtime.VisualBehavior { public void onEvent(dev.drasafen.runtime.VisualContext c) { } }";

    @BeforeAll static void start() throws Exception {
        h = new JobHost(run);
        // The lantern replaces the program of the creation made here, and its id is kept for the
        // visual and catalog checks.
        h.job("/ic imagine a lantern that hums", "created in");
        lantern = edit(LANTERN, VISUAL);
    }
    /**
     * h is null if start failed before the host was made.
     */
    @AfterAll static void stop() { if (h != null) h.close(); }

    /** /ic script on the held creation, then the player's edit of the exported files and /ic reload; returns the id. */
    static String edit(String source, String visual) throws Exception {
        String saved = h.job("/ic script", "Saved generated source");
        // The reply ends with the saved path, and the id is the file name between the last slash
        // and ".java".
        String id = saved.substring(saved.lastIndexOf('/') + 1, saved.lastIndexOf(".java"));
        Path dir = h.world("drasafen/program-sources");
        Files.writeString(dir.resolve(id + ".java"), source);
        Files.writeString(dir.resolve(id + ".client.java"), visual);
        // The pattern accepts either reply so the job finishes, but only "Code reloaded" passes,
        // so a reload that changes nothing fails.
        assertTrue(h.job("/ic reload", "Code reloaded|Code unchanged").startsWith("Code reloaded"));
        return id;
    }
    static CompoundTag state() { return h.server(() -> ScriptRuntime.state(h.player().getMainHandItem())); }
    /**
     * Counts the entities in the player's level whose registry key equals type, on the server
     * thread.
     */
    static long entities(String type) {
        return h.server(() -> java.util.stream.StreamSupport.stream(h.player().level().getAllEntities().spliterator(), false)
                .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)).count());
    }
    static boolean sent(String kind, String text) {
        // Searches the recorded client payloads for a Response of the given kind whose JSON
        // contains the text.
        return h.host.payloads().stream().anyMatch(p -> p instanceof Network.Response r && r.kind().equals(kind) && r.json().contains(text));
    }

    @Test @Order(1) void javaBehaviourRunsTheReloadedSourceAndPublishesIt() {
        assertTrue(sent("visual_revision", lantern), "G9: the reload reaches the clients");
        // Set on the server thread, so that the program's Access read sees 7.
        h.server(() -> { h.player().experienceLevel = 7; return null; });
        assertEquals("use 1 xp 7", h.job("!use", "use 1"), "G1 runs the program; G10 Access reads the player's field");
        assertEquals(1, state().getIntOr("n", 0), "the program's state is kept on the stack");
    }

    @Test @Order(2) void behaviourApiReachesClientsWorldAndNpc() {
        assertTrue(sent("visual_event", "\"channel\":\"glow\"") && sent("visual_event", "\"channel\":\"_sound\""), "visual and sound");
        assertEquals("answer greet: You said: \"hello there\". I hear you, and I will remember it.", h.await(0, "answer greet"));
        // Waits for the afterBuild message, so the block is placed before it is checked.
        h.await(0, "built");
        assertEquals(Blocks.STONE, h.server(() -> h.player().level().getBlockState(new BlockPos(3, 64, 0)).getBlock()), "C11 build queue");
    }

    @Test @Order(3) void panelOpensTicksAndAnswersItsButton() {
        h.job("!use", "use 2");
        assertEquals("Lantern", Minecraft.getInstance().gui.screen().getTitle().getString());
        h.host.ticks(10);
        // Ten ticks with a panel tick every 5 ticks give at least 2.
        assertTrue(state().getIntOr("panelTicks", 0) >= 2, "C12 on_panel_tick every 5 ticks");
        // Pressing Ping runs on_action, which closes the panel; the next assertion checks that it
        // is closed.
        assertEquals("action ping", h.job("!press Ping", "action"));
        assertFalse(h.server(() -> PanelSessions.evidence(h.player()).get("open").getAsBoolean()));
    }

    @Test @Order(4) void bodiesMobsAndRiderInput() {
        h.job("!use", "use 3");
        // Gives the body time to reach tickCount 3, where it reports.
        h.host.ticks(4);
        h.await(0, "body tick");
        assertEquals(1, entities("drasafen:script_body"));
        assertEquals(1, entities("drasafen:robot"));
        assertEquals("riding", h.job("!interact drasafen:robot", "riding"));
        // The "fired" flag in the state makes this reply happen once, on the first primary-key
        // tick.
        assertEquals("primary fired", h.job("!key key.drasafen.primary 4", "primary fired"), "client controls reach the ridden mob's program");
    }

    @Test @Order(5) void aThrowingProgramIsStoppedUntilResumed() {
        // The fourth use stores n = 4 and then throws, which stops the program.
        assertTrue(h.job("!use", "code stopped").contains("(IllegalStateException: lantern cracked)"));
        assertEquals("IllegalStateException: lantern cracked", state().getStringOr("_ic_error", ""));
        // Runs without waiting for a reply. The stopped program does not run, so n stays 4.
        h.host.run("!use");
        assertEquals(4, state().getIntOr("n", 0), "a stopped program handles nothing");
        h.job("/ic resume", "Behavior re-enabled");
        assertFalse(state().contains("_ic_error"));
    }

    @Test @Order(6) void luaProgramRunsWithinItsCallBudget() {
        // The second use makes 40 extra get calls on top of get, set and hud, which pushes it past
        // the call budget.
        String lua = "function on_use(api, c)\n local n = api.get('n', 0) + 1\n api.set('n', n)\n api.hud('lua use ' .. n)\n"
                + " if n >= 2 then for i = 1, 40 do api.get('n', 0) end end\n return true\nend\n";
        // Copies the held creation's definition, gives it the hash of the Lua source as its id,
        // and sets a program with apiVersion 1.
        var json = JsonParser.parseString(DiscoveryCodec.encode(h.server(() -> Stacks.definition(h.player().getMainHandItem())))).getAsJsonObject();
        json.addProperty("id", Discovery.hash(lua));
        json.add("program", JsonParser.parseString("{\"apiVersion\":1,\"source\":" + new com.google.gson.JsonPrimitive(lua) + ",\"instructions\":\"\",\"scale\":1,\"seat\":[0.5,0.5,0.5]}"));
        // Backslashes are escaped before quotes; the other order would double the backslashes just
        // added for the quotes.
        h.host.run("!give drasafen:discovery_material[custom_data={discovery:\"" + json.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]");
        // Selects the hotbar slot holding the Lua creation, the one whose program has apiVersion
        // 1.
        h.host.run("!select " + h.server(() -> slot(d -> d.program().apiVersion() == 1)));
        h.host.ticks(20);
        assertEquals("lua use 1", h.job("!use", "lua use"));
        assertTrue(h.job("!use", "behavior stopped").contains("Too many game operations in one event"), "the 33rd API call stops it");
        // n is 2 because the second use's set ran before the budget was exceeded.
        assertEquals(2, state().getIntOr("n", 0));
    }
    /** The hotbar slot of the first creation that matches. */
    static int slot(java.util.function.Predicate<Discovery> which) {
        // Checks hotbar slots 0 to 8 in order and skips stacks without a definition.
        for (int i = 0; i < 9; i++) { Discovery d = Stacks.definition(h.player().getInventory().getItem(i)); if (d != null && which.test(d)) return i; }
        // fail throws, so this return is never reached; it only satisfies the int return type.
        return fail("no such creation in the hotbar");
    }
    /** The processor menu's slot of the player's stack of item: 2..28 the main grid, 29..37 the hotbar; -1 for none. */
    static int menuSlot(net.minecraft.world.item.Item item) {
        int i = h.server(() -> { var inv = h.player().getInventory(); for (int k = 0; k < 36; k++) if (inv.getItem(k).is(item)) return k; return -1; });
        // Inventory slots 0 to 8 are the hotbar and 9 to 35 the main grid. So hotbar slot 3 maps
        // to 32, slot 9 maps to 2, and slot 35 maps to 28.
        return i < 0 ? -1 : i < 9 ? 29 + i : i - 7;
    }

    /**
     * On use, the smelter sets slot 0 as input and slot 1 as output and opens a processor whose
     * filter accepts iron, throws for an apple, and refuses anything else. Each tick with input
     * advances progress, and at 20 it takes one input item and adds one amethyst shard to the
     * output.
     */
    static final String SMELTER = """
            import dev.drasafen.runtime.*;
            import net.minecraft.network.chat.Component;
            import net.minecraft.world.item.ItemStack;
            import net.minecraft.world.item.Items;
            public class Behavior implements DiscoveryBehavior {
                public boolean onEvent(BehaviorContext c) throws Exception {
                    if (c.event.equals("on_use")) {
                        c.configureProcessor(0, 1, Items.IRON_INGOT, Items.APPLE);
                        c.openProcessor(Component.literal("Smelter"), 0, 1, "progress", 20, s -> {
                            if (s.is(Items.APPLE)) throw new AssertionError("cannot smelt " + s);
                            return s.is(Items.IRON_INGOT);
                        });
                        return true;
                    }
                    if (!c.event.equals("on_tick") || c.inventory.getItem(0).isEmpty()) return false;
                    int p = c.state.getIntOr("progress", 0) + 1;
                    if (p >= 20) { c.inventory.getItem(0).shrink(1); c.inventory.setItem(1, new ItemStack(Items.AMETHYST_SHARD, c.inventory.getItem(1).getCount() + 1)); p = 0; }
                    c.state.putInt("progress", p);
                    return true;
                }
            }
            """;

    @Test @Order(7) void processorMenuAndItsFailingCodeIsContained() throws Exception {
        h.job("/ic imagine a furnace block that smelts ore", "created in");
        // Selects the block creation, so that the edit replaces its program and not the lantern's.
        h.host.run("!select " + h.server(() -> slot(d -> d.family().equals("block"))));
        // An empty client source goes with the server program.
        edit(SMELTER, "");
        h.host.run("!useon 2 63 2");
        h.host.run("!give minecraft:iron_ingot 2");
        h.host.run("!give minecraft:apple");
        h.host.run("!useon 2 64 2");
        assertEquals("drasafen:processor", h.server(() -> BuiltInRegistries.MENU.getKey(h.player().containerMenu.getType()).toString()), "C13");
        // Shift-clicking the iron moves it into the processor's input.
        h.host.run("!click " + menuSlot(Items.IRON_INGOT) + " shift");
        // 21 ticks are enough for progress to reach 20 once and make one shard.
        h.host.ticks(21);
        // Shift-clicking output slot 1 moves the shard back into the player's inventory.
        h.host.run("!click 1 shift");
        assertTrue(menuSlot(Items.AMETHYST_SHARD) >= 0, "G5 the processor made one and it was taken out");
        // Shift-clicking the apple runs the filter, which throws, and that stops the interface
        // with this message.
        assertEquals("Generated interface stopped. The screen will close; /ic revise can repair its code.", h.job("!click " + menuSlot(Items.APPLE) + " shift", "Generated interface"));
        h.host.ticks(2);
        // Once the screen closes, the open menu is the player's own inventory menu.
        assertTrue(h.server(() -> h.player().containerMenu == h.player().inventoryMenu), "G6 the stopped screen closes");
    }

    @Test @Order(8) void reviewProbeRunsTheClientProgramInAChildJvm() throws Exception {
        // Looks up the lantern's definition in the server's catalog by the id stored at start.
        Discovery d = h.server(() -> GameServices.get(h.host.server()).catalog.get(lantern));
        // The deadline is 60 seconds from now, in System.nanoTime units.
        var evidence = JavaPrograms.previewVisual(d, run.resolve("probe"), System.nanoTime() + 60_000_000_000L);
        assertEquals("observed", evidence.get("status").getAsString(), String.valueOf(evidence));
        // The evidence identifies the definition by the SHA-256 of its JSON, which matches the
        // hash computed here.
        assertEquals(Discovery.hash(Discovery.JSON.toJson(d)), evidence.get("definition_sha256").getAsString());
        assertTrue(Files.isRegularFile(run.resolve("probe/probe.png")));
    }
}
