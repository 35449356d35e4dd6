/*
 * Drives a running game through typed host lines to check two placed blocks: the crafter, whose
 * menu combines two inputs into a new item and then repeats a known combination, and the discovery
 * block, whose program counts each event in its script state from placing to breaking. All tests
 * share one game, started before the first test and closed after the last, with clear called
 * before each test. The helpers read block entities and send container clicks inside onServer, so
 * every read of game state happens on the server thread.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Through the single-player start: the crafter and the discovery block. */
class BlockJobsTest {
    /**
     * JUnit fills this static temp dir once for the class, so every test shares the same game
     * folder and world.
     */
    @TempDir static Path run;
    static Jobs j;

    @BeforeAll static void start() throws IOException { j = new Jobs(run); }
    @AfterAll static void stop() { j.close(); }
    @BeforeEach void clear() { j.clear(); }

    /**
     * Runs read on the server thread against the block entity at the position and returns its
     * result; read gets null where there is no block entity, and the casts in callers throw if the
     * type differs.
     */
    private static <T> T at(int x, int y, int z, java.util.function.Function<net.minecraft.world.level.block.entity.BlockEntity, T> read) {
        return j.host.onServer(() -> read.apply(j.host.player().level().getBlockEntity(new BlockPos(x, y, z))));
    }
    /** Clicks a slot of the open menu, as the client's container screen sends it. */
    private static void click(int slot, ContainerInput input) {
        // Builds the packet from the menu open right now, so a menu must be open; button 0 with
        // QUICK_MOVE is a shift-click.
        j.host.onServer(() -> { var p = j.host.player(); p.connection.receive(new ServerboundContainerClickPacket(p.containerMenu.containerId, slot, 0, input)); return null; });
    }

    /**
     * Copies the stack so later ticks cannot change what is compared; the assertions read slots 0
     * and 1 as the inputs and slot 2 as the output.
     */
    private static ItemStack crafter(int slot) { return at(0, 64, -3, be -> ((CrafterEntity) be).getItem(slot).copy()); }

    @Test void crafterCombinesOnceThenTwice() {
        j.host.run("!give drasafen:crafter");
        j.host.run("!useon 0 63 -3");
        j.host.run("!give minecraft:iron_ingot 3");
        j.host.run("!give minecraft:apple 3");
        // Switches the hand to an empty slot before using the crafter.
        j.select(ItemStack::isEmpty);
        assertTrue(j.job("!useon 0 64 -3", "(Combine x1").contains("(x2"), "the crafter screen opens");
        // Only messages told from this index on count, so text from before the clicks cannot
        // satisfy the await.
        int from = j.host.messages().size();
        click(31, ContainerInput.QUICK_MOVE);   // hotbar 1 and 2 into the two inputs
        click(32, ContainerInput.QUICK_MOVE);
        j.await(from, "(Combine x1) (x2)");   // the screen's buttons come on
        j.host.run("!press Combine x1");
        j.until(() -> !crafter(2).isEmpty(), "the first combination is made");
        ItemStack made = crafter(2);
        assertNotNull(Stacks.definition(made));
        assertEquals(1, made.getCount(), "new to the world: one");
        // Each input started with 3, and one combination uses one of each, leaving 2.
        assertEquals(2, crafter(0).getCount());
        from = j.host.messages().size();
        // Shift-clicking the output empties slot 2, so the next count starts from zero.
        click(2, ContainerInput.QUICK_MOVE);   // take it
        j.await(from, "(Combine x1) (x2)");
        j.host.run("!press x2");
        // x2 uses the remaining two of each input, so the output reaches 2 and both inputs are
        // left empty.
        j.until(() -> crafter(2).getCount() == 2, "the known combination is made twice");
        assertTrue(crafter(0).isEmpty() && crafter(1).isEmpty());
        assertEquals(Stacks.definition(made).id(), Stacks.definition(crafter(2)).id());
    }

    @Test void discoveryBlockRunsItsProgramFromPlacingToBreaking() throws IOException {
        Discovery d = j.imagine("a glowing stone block");
        j.program();
        assertTrue(j.job("!useon 2 63 2", "ran on_place").contains("on_place"));
        j.select(ItemStack::isEmpty);
        // Using it with an empty hand counts on_use.
        j.host.run("!useon 2 64 2");
        // A stone placed beside it counts on_neighbor.
        j.host.run("!setblock 3 64 2 minecraft:stone");
        // Standing on top of it counts on_step.
        j.host.run("!tp 2 65 2");
        // Five forced ticks set the floor for the on_tick check below.
        j.host.run("!ticks 5");
        var state = at(2, 64, 2, be -> ((DiscoveryBlock.Data) be).scriptState.copy());
        // getIntOr reads a missing key as 0, so an event that never ran fails its own assertion.
        for (String event : new String[]{"on_place", "on_use", "on_neighbor", "on_step"}) assertTrue(state.getIntOr(event, 0) > 0, event);
        assertTrue(state.getIntOr("on_tick", 0) >= 5, "ticks");
        j.host.run("!tp 0 64 0");
        // Survival mode, so that breaking the block runs on_break and drops an item.
        j.host.run("!gamemode survival");
        assertTrue(j.job("!break 2 64 2", "ran on_break").contains("on_break"));
        j.host.run("!gamemode creative");
        // Collects item entities inside the broken block's one-block box; exactly one is expected
        // there.
        var drops = j.host.onServer(() -> j.host.player().level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(2, 64, 2)), e -> true));
        assertEquals(1, drops.size(), "it drops itself");
        assertEquals("block", Stacks.definition(drops.getFirst().getItem()).family());
        // The dropped item keeps the block's script state, so the on_use counted while the block
        // was placed is still above zero.
        assertTrue(ScriptRuntime.state(drops.getFirst().getItem()).getIntOr("on_use", 0) > 0, "with its state");
        assertFalse(j.host.onServer(() -> j.host.player().level().getBlockState(new BlockPos(2, 64, 2)).is(DrasaFen.DISCOVERY_BLOCK)));
        // A "pulse" block without a program toggles its redstone power like a lever.
        j.give(d, json -> { json.add("abilities", Discovery.JSON.toJsonTree(java.util.List.of("pulse"))); json.addProperty("name", "Pulse Stone"); json.remove("program"); return json; }, "drasafen:discovery_block");
        j.host.run("!useon 4 63 4");
        j.select(ItemStack::isEmpty);
        // Using it with an empty hand must set POWERED to true.
        j.host.run("!useon 4 64 4");
        assertTrue(j.host.onServer(() -> j.host.player().level().getBlockState(new BlockPos(4, 64, 4)).getValue(DiscoveryBlock.POWERED)));
    }

    @Test void physicsOfALookedAtSmallPlacedBlock() {
        j.imagine("a small glowing crystal block");
        j.host.run("!useon -3 63 -1");
        j.host.run("!setblock -3 64 -2 minecraft:stone");   // behind it
        j.select(ItemStack::isEmpty);
        // The shape's bounds are local to the block, so adding the block's coordinates gives the
        // world point at the model's center, which the look below aims at.
        var at = j.host.onServer(() -> { var level = j.host.player().level(); var pos = new BlockPos(-3, 64, -1); return level.getBlockState(pos).getShape(level, pos).bounds().getCenter().add(-3, 64, -1); });
        // A center below y 64.25 means the model sits in the lower quarter of its block.
        assertTrue(at.y - 64 < 0.25, "a small model, low in its block");
        // The ROOT locale keeps the decimal point a dot in the typed command.
        j.host.run(String.format(java.util.Locale.ROOT, "!look %.4f %.4f %.4f", at.x, at.y, at.z));
        assertTrue(j.job("/ic physics", "Authoring mining properties|Hold a").startsWith("Authoring mining properties for Small Glowing Crystal"));
        // Starts from the last message, and either the success or the failure text ends the wait.
        j.await(j.host.messages().size() - 1, "Updated |Could not update");
    }

    @Test void behaviourShowsItsStorageOnTheChestScreen() throws IOException {
        j.imagine("a storage crate block");
        j.program();
        j.host.run("!useon -2 63 2");
        j.host.run("!give minecraft:apple");   // hotbar slot 1
        j.host.run("!select 2");
        // Sneak is held only across the opening use and released before the click.
        j.host.run("!key key.sneak down");
        j.job("!useon -2 64 2", "Screen Storage:");
        j.host.run("!key key.sneak up");
        // The menu lists the chest rows, then 27 inventory slots, then 9 hotbar slots: with a
        // 27-slot chest that is 63 slots, and 63 - 8 = 55.
        int apple = j.host.onServer(() -> j.host.player().containerMenu.slots.size()) - 8;   // the hotbar's second slot, below the chest rows
        j.job("!click " + apple + " shift", "Screen text Storage slot 0: 1 x ");
        // Reads the item id in the block's first storage slot to confirm that the shift-click
        // moved the apple there.
        assertEquals("minecraft:apple", at(-2, 64, 2, be -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(((DiscoveryBlock.Data) be).getItem(0).getItem()).toString()));
        j.host.run("!close");
    }
}
