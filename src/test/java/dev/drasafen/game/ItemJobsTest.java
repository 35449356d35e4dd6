package dev.drasafen.game;

import dev.drasafen.core.Discovery;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static dev.drasafen.game.JobHost.read;
import static org.junit.jupiter.api.Assertions.*;

/** Through the single-player start: wishes, the journal, the discovery items, the creative tabs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemJobsTest {
    @TempDir static Path run;
    static Jobs j;

    @BeforeAll static void start() throws IOException { j = new Jobs(run, "Wisher"); }
    @BeforeEach void clear() { j.clear(); }
    @AfterAll static void stop() { j.close(); }

    private static void request(String kind, String value, int page) {
        j.host.onServer(() -> ServerPlayNetworking.receiveFromClient(j.host.player(), new Network.Request(kind, value, page)));
    }
    private static int count(net.minecraft.world.item.Item item) {
        return j.host.onServer(() -> j.host.player().getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum());
    }

    @Test @Order(1) void wishIsGrantedAfterTheDream() {
        j.host.run("!give drasafen:wish_shard 2");
        assertTrue(j.job("!use", "Make a Wish:").contains("(Make the wish)"));
        j.host.run("!type an iron ingot");
        int from = j.host.messages().size();
        j.host.run("!press Make the wish");
        j.await(from, "\"ready\":true");
        assertTrue(j.host.onServer(() -> DreamTrials.isDreamWorld(j.host.player().level())), "the wisher dreams");
        assertEquals(1, count(dev.drasafen.DrasaFen.WISH_SHARD), "one shard is paid");
        request("dream", "wake", 0);   // G on the dream HUD
        j.await(from, "Granted: Iron Ingot");
        assertFalse(j.host.onServer(() -> DreamTrials.isDreamWorld(j.host.player().level())));
        assertEquals(1, count(Items.IRON_INGOT));
    }

    @Test @Order(2) void wishIsRefusedWithoutTextOrAWishItem() {
        j.host.run("!give drasafen:wish_shard");
        j.select(s -> s.is(dev.drasafen.DrasaFen.WISH_SHARD));
        j.host.sleep(0.15);   // the last test's wake request may be closer than 100 ms
        assertEquals("A wish needs 3 to 300 characters.", sendAndAwait("  ", "A wish needs"));
        j.host.sleep(0.15);   // requests closer than 100 ms are dropped
        j.select(ItemStack::isEmpty);
        assertEquals("Hold a wish shard, crystal or heart to make a wish.", sendAndAwait("an iron ingot", "Hold a wish"));
        assertEquals(1, count(dev.drasafen.DrasaFen.WISH_SHARD), "nothing is paid");
    }
    private static String sendAndAwait(String wish, String text) { int from = j.host.messages().size(); request("wish", wish, 0); return j.await(from, text); }

    @Test @Order(3) void wishForAnOfflinePlayerWaitsInTheMailbox() throws IOException {
        j.host.run("!join Alex");
        j.host.run("!leave Alex");
        j.job("/ic wishfor Alex 1 an iron ingot", "Wishing for Alex");
        Path mailbox = run.resolve("world/drasafen/mailbox.json");
        j.until(() -> Files.exists(mailbox) && read(mailbox).contains("iron_ingot"), "the mailbox keeps the grant");
        j.host.run("!join Alex");
        j.until(() -> j.host.server().getPlayerList().getPlayerByName("Alex").getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(Items.IRON_INGOT)), "Alex gets it on joining");
        assertFalse(read(mailbox).contains("iron_ingot"));
        j.host.run("!leave Alex");
    }

    @Test @Order(4) void journalOpensTheBook() {
        j.host.run("!give drasafen:journal");
        j.select(s -> s.is(dev.drasafen.DrasaFen.BOOK));
        assertTrue(j.job("!use", "kind=book").contains("\"discoveries\""));
        j.await(0, "Discoveries: [Search discoveries]");
    }

    @Test @Order(5) void journalRequestsPageFavoriteTraceAndTake() {
        Discovery d = j.imagine("a lantern that hums");
        j.clear();
        String[][] asks = {{"book", "lantern||", "kind=book"}, {"favorite", d.id(), "kind=favorites"}, {"lineage", d.id(), "kind=lineage"}, {"take", d.id(), "Taken: "}};
        for (String[] ask : asks) {
            j.host.sleep(0.15);   // requests closer than 100 ms are dropped
            int from = j.host.messages().size();
            request(ask[0], ask[1], 0);
            assertTrue(j.await(from, ask[2]).contains(ask[0].equals("take") ? d.readableName() : ask[0].equals("lineage") ? "Creative request" : d.id()), ask[0]);
        }
        assertEquals(d.id(), Stacks.definition(j.held()).id(), "taken into the hand");
    }

    @Test @Order(6) void scriptedItemRunsItsEventsAndStopsWhenItThrows() throws IOException {
        j.imagine("a device that beeps");
        j.program();
        int from = j.host.messages().size();
        j.host.run("!use");
        j.host.run("!useon 2 63 2");
        assertEquals(1, j.ran("on_use"));
        assertEquals(1, j.ran("on_use_block"));
        assertTrue(j.ran("on_inventory_tick") > 0, "ticks in the inventory");
        j.host.run("!setblock 3 64 3 minecraft:stone");
        j.host.run("!gamemode survival");
        j.host.run("!break 3 64 3");
        j.host.run("!gamemode creative");
        assertEquals(1, j.ran("on_mine"));
        j.await(from, "ran on_body_collision");   // the body the program made on use lands
        // What client visual programs send: live input and an action reach the held item.
        int inputs = j.ran("on_input");   // the local client may have sent its own key state already
        j.host.onServer(() -> ServerPlayNetworking.receiveFromClient(j.host.player(), new LiveNetwork.Input(1)));
        Discovery d = Stacks.definition(j.held());
        j.host.onServer(() -> ServerPlayNetworking.receiveFromClient(j.host.player(), new LiveNetwork.Action("main", d.id(), "", "press", "{}")));
        assertEquals(inputs + 1, j.ran("on_input"));
        assertEquals(1, j.ran("on_action"));
        // A hit throws: the behaviour stops with _ic_error and uses no longer run it.
        j.imagine("a small robot entity");
        j.deploy(5, 5);
        j.select(s -> s.getItem() == dev.drasafen.DrasaFen.ITEMS.get("device"));
        assertTrue(j.job("!attack drasafen:robot", "code stopped").contains("IllegalStateException: boom"));
        assertEquals("IllegalStateException: boom", ScriptRuntime.state(j.held()).getStringOr("_ic_error", ""));
        j.host.run("!use");
        assertEquals(1, j.ran("on_use"));
    }

    @Test @Order(7) void consumableSpendsItsCharges() throws IOException {
        Discovery d = j.imagine("a potion consumable");
        j.program();
        j.host.run("!gamemode survival");
        j.host.run("!use");
        j.host.run("!release");
        assertEquals(1, j.ran("on_release"));
        j.host.run("!use");
        assertTrue(j.job("!ticks " + (int) Math.ceil(d.traits().consumable().seconds() * 20), "ran on_consume").contains("on_consume"));
        j.host.run("!gamemode creative");
        if (d.traits().consumable().uses() == 1) assertNull(Stacks.definition(j.held()), "its one charge is spent");
        else assertEquals(1, ScriptRuntime.state(j.held()).getIntOr("_ic_charges", 0));
    }

    @Test @Order(8) void materialHealsAndBlinks() {
        Discovery d = j.give(j.imagine("a glowing crystal material"), json -> { json.add("abilities", Discovery.JSON.toJsonTree(java.util.List.of("heal", "blink"))); json.addProperty("name", "Healing Crystal"); json.remove("program"); return json; }, "drasafen:discovery_material");
        j.host.run("!tp 0 64 0");
        j.host.run("!look 0 64 8");
        j.host.onServer(() -> { j.host.player().setHealth(10); return null; });
        j.host.run("!use");
        assertEquals(14, j.host.onServer(() -> j.host.player().getHealth()), 0.01);
        assertEquals(4, j.host.onServer(() -> j.host.player().getZ()) - 0.5, 0.01, "blinked 4 blocks ahead");
        assertTrue(j.host.onServer(() -> j.host.player().getCooldowns().isOnCooldown(j.host.player().getMainHandItem())));
        assertTrue(d.has("heal"));
    }

    @Test @Order(9) void toolAndWeaponStatsApply() {
        Discovery tool = j.imagine("a mining tool pickaxe");
        float speed = j.host.onServer(() -> j.host.player().getMainHandItem().getDestroySpeed(Blocks.STONE.defaultBlockState()));
        assertEquals(3 + tool.power() * 0.5f, speed, 0.01);
        assertTrue(j.host.onServer(() -> j.host.player().getMainHandItem().isCorrectToolForDrops(Blocks.STONE.defaultBlockState())));
        j.imagine("a small robot entity");
        RobotEntity target = j.deploy(6, 6);
        Discovery weapon = j.imagine("a fire weapon sword dealing 7 damage");
        float before = j.host.onServer(target::getHealth);
        j.host.run("!attack #" + target.getId());
        assertEquals(7, weapon.damage(), 0.01);
        assertEquals(7, before - j.host.onServer(target::getHealth), 0.01, "the sword's damage, not a bare hand's 1");
    }

    @Test @Order(10) void bowAndCrossbowShootDiscoveryArrows() {
        j.host.run("!give drasafen:discovery_arrow 4");
        for (String idea : new String[]{"a weapon bow", "a weapon crossbow"}) {
            Discovery d = j.imagine(idea);
            j.host.run("!use");
            j.host.run("!ticks 30");
            j.host.run("!release");
            if (d.shape().equals("crossbow")) j.host.run("!use");
            double damage = j.host.onServer(() -> j.host.player().level().getEntitiesOfClass(AbstractArrow.class, j.host.player().getBoundingBox().inflate(4), a -> true).getLast().getBaseDamage());
            assertEquals(1.2 + d.power() * 0.1, damage, 1e-6, idea);
        }
        assertEquals(2, j.host.onServer(() -> j.host.player().level().getEntitiesOfClass(AbstractArrow.class, j.host.player().getBoundingBox().inflate(4), a -> true).size()));
    }

    @Test @Order(11) void armorRunsOnUseAndWhileWorn() throws IOException {
        j.imagine("an armor helmet");
        j.program();
        ItemStack before = j.held();
        j.host.run("!use");   // on_use is not handled: the helmet is put on
        j.host.run("!ticks 20");
        ItemStack worn = j.host.onServer(() -> j.host.player().getItemBySlot(EquipmentSlot.HEAD).copy());
        assertEquals(Stacks.definition(before).id(), Stacks.definition(worn).id());
        assertEquals(1, ScriptRuntime.state(worn).getIntOr("on_use", 0));
        assertTrue(ScriptRuntime.state(worn).getIntOr("on_wear", 0) >= 2, "on_wear every 10 ticks");
        assertFalse(worn.has(DataComponents.DAMAGE) && worn.getDamageValue() > 0);
    }

    @Test @Order(12) void creativeTabsListTheCrafterAndTheWishes() {
        var tabs = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB;
        java.util.function.Function<net.minecraft.world.item.CreativeModeTab, java.util.List<String>> shown = tab -> {
            tab.buildContents(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(true));   // as the creative screen does
            return tab.getDisplayItems().stream().map(st -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).toString()).toList();
        };
        var own = tabs.getValue(dev.drasafen.DrasaFen.id("discoveries"));
        assertEquals("/imagine", own.getDisplayName().getString());
        assertEquals(java.util.List.of("drasafen:crafter", "drasafen:wish_shard", "drasafen:wish_crystal", "drasafen:wish_heart"), shown.apply(own));
        assertEquals(java.util.List.of("minecraft:crafting_table", "drasafen:crafter"), shown.apply(tabs.getValue(net.minecraft.world.item.CreativeModeTabs.FUNCTIONAL_BLOCKS)));
    }

    @Test @Order(13) void consumableStackGivesEachItemItsCharges() throws IOException {
        Discovery d = j.imagine("a potion consumable with 2 uses");
        assertEquals(2, d.traits().consumable().uses());
        j.program();
        j.host.onServer(() -> { j.host.player().getMainHandItem().setCount(2); return null; });
        j.host.run("!gamemode survival");
        for (int use = 0; use < 3; use++) {
            j.host.run("!use");
            j.job("!ticks " + (int) Math.ceil(d.traits().consumable().seconds() * 20), "ran on_consume");
        }
        j.host.run("!gamemode creative");
        assertEquals(1, j.held().getCount(), "the second item keeps one of its two charges");
    }
}
