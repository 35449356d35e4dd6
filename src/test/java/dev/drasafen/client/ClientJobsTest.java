/*
 * Drives one shared single-player session through seven ordered client scenarios: AI settings, the
 * HUD banner and tooltips, the discoveries journal, the wish screen and dream keys, the crafter
 * and processor menus, a scripted lantern, and picking a journal row. A JobHost, started once over
 * a temporary run folder, supplies the Host. Every step is sent through host.run as a command or a
 * "!"-prefixed input line, and is checked by waiting for a matching message with see. The tests
 * share the world, the inventory and the message log, so their order matters: the journal test
 * expects the healing potion imagined in the test before it. The static since marker carries over
 * between calls, so a see with no lines keeps waiting from where the last batch began.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.JobHost;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.ResearchState;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.LocalClient;

import static org.junit.jupiter.api.Assertions.*;

/** The client's jobs in the single-player start: what the player sees on screens and the HUD, and what reaches the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    @TempDir static Path run;
    static JobHost h;
    static Host host;
    /**
     * Read when the class loads, before the AI settings test points user.home at a folder inside
     * run, so that stop can put it back.
     */
    static String oldHome = System.getProperty("user.home");

    /**
     * Built once for all tests; host is kept separately because every helper reaches the game
     * through it.
     */
    @BeforeAll static void start() throws Exception { h = new JobHost(run, "standin.player", "Viewer"); host = h.host; }   // its own wish cooldown
    @AfterAll static void stop() {
        h.close();
        // Restored after the host closes, so later test classes see the real home again.
        JobHost.restore("user.home", oldHome);
    }

    /**
     * The screen the client shows now, or null when there is none; noScreen and the wish test rely
     * on that null.
     */
    static Screen screen() { return Minecraft.getInstance().gui.screen(); }
    /**
     * Index into host.messages() where the next search starts; see sets it whenever it runs lines,
     * and the crafter test sets it by hand before opening a menu from the server.
     */
    static int since;
    /** Runs the lines; then waits until a line told since them (with none: since the last lines run) contains the text. */
    static String see(String text, String... lines) {
        // Only a call with lines moves the marker, so see(text) with no lines still finds a
        // message told during the previous batch, such as the banner after imagine.
        if (lines.length > 0) since = host.messages().size();
        int from = since;
        for (String line : lines) { host.sleep(0.15); host.run(line); }   // requests are rate-limited to one per 100 ms
        // Returns the matching message itself, which imagine slices to get the creation's name.
        return h.awaitAny(from, text);
    }
    /**
     * Read through onServer, so the stack comes from the server player's main hand on the server
     * thread.
     */
    static ItemStack held() { return host.onServer(() -> host.player().getMainHandItem()); }
    /** The inventory slot of the first stack that passes, -1 for none. */
    static int slot(java.util.function.Predicate<ItemStack> which) {
        // Scans the 36 main inventory indexes in order, so hotbar slots 0-8 are found first;
        // callers pass the index to !select or turn it into a menu slot.
        return host.onServer(() -> { var inv = host.player().getInventory(); for (int i = 0; i < 36; i++) if (which.test(inv.getItem(i))) return i; return -1; });
    }
    /** Imagines a creation and selects it. */
    static Discovery imagine(String idea) {
        // The reply starts with the readable name, so a message like "Brass Bell created in 3s"
        // gives "Brass Bell" (the text before the first " created in ").
        String told = see(" created in ", "/ic imagine " + idea), name = told.substring(0, told.indexOf(" created in "));
        // Selects the first slot whose definition has that name; if no stack matches, -1 is passed
        // to !select as it is.
        host.run("!select " + slot(s -> Stacks.definition(s) != null && Stacks.definition(s).readableName().equals(name)));
        // The Discovery is read back from the held stack, so it reflects whatever the selection
        // actually landed on.
        return Stacks.definition(held());
    }
    static void until(BooleanSupplier done) { h.until(done, "in time"); }
    /**
     * The first HUD line, or "" while the HUD is empty, so the trial comparisons never read from
     * an empty list.
     */
    static String hudTitle() { List<String> hud = LocalClient.hudLines(); return hud.isEmpty() ? "" : hud.getFirst(); }

    /**
     * Closes up to four stacked screens, such as a confirm screen over a panel, so each test
     * starts with none; the bound stops a screen that will not close from looping forever.
     */
    @BeforeEach void noScreen() { for (int i = 0; i < 4 && screen() != null; i++) host.run("!close"); }

    @Test @Order(1) void aiSettingsTestAndSaveTheKeyAgainstTheProvider() throws Exception {
        see("Screen /imagine · AI settings: (Provider: OpenAI  ›) [OpenAI API key] (Import key…) (Advanced…) (Test & save) (Done)", "/ic ai");
        see("Connected. You are ready to imagine.", "!type sk-typed", "!press Test & save");
        // Test & save wrote the typed key under config; strip drops any trailing newline before
        // comparing.
        assertEquals("sk-typed", Files.readString(run.resolve("config/drasafen-openai.key")).strip());
        // Advanced: a model id the provider does not take is refused before any request
        see("Screen /imagine · Advanced: [OpenAI model ID: gpt-5.4-mini]", "!press Advanced…");
        // Automatic is pressed first, then the typed id containing a slash is refused on the
        // Advanced screen itself.
        see("This is not a valid OpenAI model ID.", "!press Automatic", "!type vendor/model");
        // The refused id still blocks saving, so Test & save sends the player back to Advanced.
        see("Check the model ID in Advanced.", "!press Done", "!press Test & save");
        // Import: a key another tool saved in ~/.env; the import screen tells when a source has none
        Path home = Files.createDirectories(run.resolve("home"));
        Files.writeString(home.resolve(".env"), "export OPENAI_API_KEY=\"sk-imported\"\n");
        // From here the import screen reads files under the temporary home, including the .env
        // written above.
        System.setProperty("user.home", home.toString());
        // No auth.json exists in the temporary home, so that source reports that it has no key.
        see("No saved key found at ~/.codex/auth.json.", "!press Import key…", "!press OpenAI · ~/.codex/auth.json");
        see("Key imported locally. Test & save to connect.", "!press OpenAI · ~/.env");
        // Automatic is chosen again to clear the refused id before the imported key is tested and
        // saved.
        see("Connected.", "!press Advanced…", "!press Automatic", "!press Done", "!press Test & save");
        // The imported value has replaced the typed one in the same file.
        assertEquals("sk-imported", Files.readString(run.resolve("config/drasafen-openai.key")).strip());
        // The game menu carries the settings button too
        see("Screen /imagine · AI settings", "!close", "!key escape", "!press /imagine");
    }

    @Test @Order(2) void hudShowsTheDiscoveryBannerAndTooltipsTheUses() {
        Discovery potion = imagine("a consumable healing potion");
        // No lines are given, so the search starts where the imagine command began, and the banner
        // told during imagining still counts.
        see("HUD WORLD FIRST DISCOVERY | " + potion.readableName());
        // A consumable's tooltip holds exactly one line: its remaining use count.
        assertEquals(List.of("Remaining uses: " + potion.traits().consumable().uses()), LocalClient.tooltip(held()));
        // A behaviour that threw: the tooltip tells its plain message
        host.onServer(() -> { var s = host.player().getMainHandItem(); var state = ScriptRuntime.state(s); state.putString("_ic_error", "IllegalStateException: cracked"); ScriptRuntime.state(s, state); return s; });
        assertEquals("Behavior stopped: IllegalStateException: cracked", LocalClient.tooltip(held()).getLast());
    }

    @Test @Order(3) void journalSearchesFiltersFavouritesShowsHistoryAndTakes() {
        Discovery lamp = imagine("a lantern that hums");
        see("Screen Discoveries: [Search discoveries] (All) (Favorites) (‹) (›) (☆) (History) (Take) (Done)", "/ic book");
        // The potion from the previous test has to be listed too, which ties this test to the run
        // order.
        until(() -> LocalClient.screenLines().stream().anyMatch(l -> l.toLowerCase().contains("healing")));   // both are listed
        host.run("!type lantern");
        // Typed text filters the list: the lantern row must show and every healing row must be
        // gone.
        until(() -> LocalClient.screenLines().contains(lamp.readableName()) && LocalClient.screenLines().stream().noneMatch(l -> l.toLowerCase().contains("healing")));
        see("(★)", "!press ☆");
        // The star press is stored as the discovery's id in the player's research profile on the
        // server.
        assertTrue(host.onServer(() -> ResearchState.get(host.server()).profile(host.player().getUUID()).favorites.contains(lamp.id())));
        see("Discovery history | " + lamp.readableName() + " = ", "!press History");
        int count = held().getCount();
        see("Taken: " + lamp.readableName(), "!press Take");
        // Take adds exactly one item to the stack already held.
        assertEquals(count + 1, held().getCount());
        see("(Materials) (Favorites only)", "!press All", "!press Favorites");
        // The Materials filter yields an empty discoveries array because none of the creations so
        // far qualifies.
        see("\"discoveries\":[]", "!press Materials");   // food: none
    }

    @Test @Order(4) void wishScreenSendsOnEnterAndTheDreamKeysWake() {
        host.run("!give drasafen:wish_shard");
        host.run("!select " + slot(s -> s.getItem() instanceof dev.drasafen.game.WishItem));
        see("Screen Make a Wish: [Wish] (Make the wish) (Not yet)", "!use");
        host.run("!type ab");
        host.run("!key enter");
        // "ab" has only two characters, so Enter leaves the wish screen open.
        assertInstanceOf(WishScreen.class, screen(), "a wish under 3 characters is not sent");
        // The field becomes "abc an iron ingot", which is long enough for Enter to send it and
        // close the screen.
        host.run("!type c an iron ingot");
        host.run("!key enter");
        assertNull(screen());
        until(() -> LocalClient.hudLines().contains("R — change trial"));   // the dream's panel: its trial first
        String trial = hudTitle();
        // At most 40 passes; every fifth pass presses R and the others advance one tick, so R is
        // pressed up to 8 times with time between presses, stopping once the title changes.
        for (int i = 0; i < 40 && hudTitle().equals(trial); i++) host.run(i % 5 == 0 ? "!key r" : "!ticks 1");   // a trial may change half a second after it starts
        assertNotEquals(trial, hudTitle(), "R changes the trial");
        host.run("!key g");
        // Waking is checked from the server side, by the player's level becoming the overworld
        // again.
        h.until(() -> host.player().level() == host.server().overworld(), "G wakes the player");
        see("Granted: ");
    }

    @Test @Order(5) void crafterAndProcessorScreensShowTheMenus() {
        host.run("!give minecraft:iron_ingot");
        host.run("!give minecraft:apple");
        host.run("!setblock 2 64 0 drasafen:crafter");
        see("Screen Crafter: (Combine x1, off) (x2, off)", "!useon 2 64 0");
        // Inventory indexes are looked up after both gives, because the menu slot numbers depend
        // on where the items landed.
        int iron = slot(s -> s.is(net.minecraft.world.item.Items.IRON_INGOT)), apple = slot(s -> s.is(net.minecraft.world.item.Items.APPLE));
        // menu slots: the crafter's 0-2, the inventory's 9-35 at 3-29, the hotbar at 30-38
        see("Screen Crafter: (Combine x1)", "!click " + (iron < 9 ? 30 + iron : iron - 6) + " shift", "!click " + (apple < 9 ? 30 + apple : apple - 6) + " shift", "!ticks 1");
        see("Discovered! Take the result.", "!press Combine x1");
        var menu = ((AbstractContainerScreen<?>) screen()).getMenu();
        // Slot 2, the crafter's last slot, holds the result, and it must carry a discovery
        // definition.
        assertNotNull(Stacks.definition(menu.getSlot(2).getItem()));
        host.run("!close");
        // Waits until the server player's open menu is back to the inventory menu, so the next
        // menu opens from a clean state.
        h.until(() -> host.player().containerMenu == host.player().inventoryMenu, "closing the screen closes the menu");
        // The processor menu is opened by server code rather than by lines, so since is set by
        // hand for the see below.
        since = host.messages().size();
        host.onServer(() -> host.player().openMenu(new SimpleMenuProvider((id, inv, p) -> new ProcessorScreenHandler(id, inv), Component.literal("Ore mill"))));
        see("Screen text Ore mill | Input | Output | 0% | container.inventory");
        assertInstanceOf(ProcessorScreen.class, screen());
    }

    /** The lantern's server code opens a panel on use and tells each action; its client code draws, opens a screen, sends keys. */
    static final String SERVER = """
            public class Behavior implements dev.drasafen.runtime.DiscoveryBehavior {
                public boolean onEvent(dev.drasafen.runtime.BehaviorContext c) {
                    if (c.event.equals("on_use")) c.openPanel(new dev.drasafen.runtime.Panel("Lantern controls", 200, 140).text(10, 8, 180, 20, "Pick one", -1)
                            .button("hum", 10, 30, 100, 20, "Hum louder").link("docs", 10, 60, 100, 20, "Docs", "https://example.com/lantern")
                            .browser("web", 10, 90, 100, 20, "Web", "https://example.com/web"));
                    if (c.event.equals("on_action")) c.player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Action: " + c.action));
                    return c.event.equals("on_use");
                }
            }""", CLIENT = """
            public class Visual implements dev.drasafen.runtime.VisualBehavior {
                public void onEvent(dev.drasafen.runtime.VisualContext c) {
                    if (c.event.equals("on_hud")) c.draw.text("Humming softly", 4, 4, -1);
                    if (c.event.equals("on_input") && c.down(dev.drasafen.runtime.VisualContext.PRIMARY)) c.draw.screen("Lantern window", true);
                    if (c.event.equals("on_screen")) c.draw.text("Inside the lantern", 10, 10, -1);
                    if (c.event.equals("on_key") && c.data.getBooleanOr("pressed", false)) c.send("key" + c.data.getIntOr("key", 0), new net.minecraft.nbt.CompoundTag());
                }
            }""";

    @Test @Order(6) void scriptedLanternOpensPanelsAndRunsItsClientCode() throws Exception {
        Discovery lamp = imagine("a lantern that glows");
        see("Saved generated source", "/ic script");
        Path sources = run.resolve("world/drasafen/program-sources");
        // The regex keeps only the first class name in the generated source, so the replacement
        // source below gets that same name.
        String name = Files.readString(sources.resolve(lamp.id() + ".java")).replaceAll("(?s).*?class\\s+(\\w+).*", "$1");
        // The server behaviour is renamed to match, replacing the generated file in place.
        Files.writeString(sources.resolve(lamp.id() + ".java"), SERVER.replace("class Behavior", "class " + name));
        // The client half goes beside it, under the same id with a .client.java suffix.
        Files.writeString(sources.resolve(lamp.id() + ".client.java"), CLIENT);
        see("Code reloaded", "/ic reload");
        // client visual program: HUD, a screen opened on the primary key, keys sent to the server
        see("HUD Humming softly");
        // The primary key makes the client program open its screen, which then draws its own text.
        see("Screen text Inside the lantern", "!key key.drasafen.primary");
        // The key event is sent to the server as an action named "key" plus the key number, and
        // the server behaviour reports it back in chat.
        see("Action: key4", "!key a");
        see("Screen (none)", "!key escape");
        // server panel: a button runs on_action, a link asks first, the browser needs MCEF
        see("Screen Lantern controls: (Hum louder) (Docs) (Web)", "!use");
        see("Action: hum", "!press Hum louder");
        // A link button asks for confirmation before opening anything.
        see("Screen Open this link from an unknown source?: (Open) (Cancel)", "!press Docs");
        // Open goes back to the panel and records the link among those opened.
        see("Screen Lantern controls", "!press Open");
        assertTrue(ConfirmLinkScreen.openedLinks().contains(java.net.URI.create("https://example.com/lantern")));
        see("Embedded browser unavailable: MCEF Modern is not installed.", "!press Web");
    }

    @Test @Order(7) void journalRowIsChosenByItsText() {
        Discovery bell = imagine("a brass bell");
        // Imagining the kettle second makes it the newest, so the bell is not the row selected
        // when the journal opens.
        imagine("a copper kettle");   // the newer one is listed and selected first
        see("Screen Discoveries:", "/ic book");
        until(() -> LocalClient.screenLines().contains(bell.readableName()));
        // Pressing the bell's row by its text selects it, so Take gives the bell rather than the
        // kettle.
        see("Taken: " + bell.readableName(), "!press " + bell.readableName(), "!press Take");
    }
}
