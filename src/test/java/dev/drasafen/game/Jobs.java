/*
 * Test helper that drives the single-player host through chat-style commands and reads the results
 * on the server thread through host.onServer. imagine and give both end in find, which picks a
 * discovery by its readable name from the hotbar and selects it, so later calls such as program
 * and ran act on the held stack. program needs a discovery already held. It exports that
 * discovery's source, writes PROGRAM in its place under the exported class name, and reloads it.
 * ran then reads the per-event counters that PROGRAM keeps in the stack's script state. Each step
 * asserts the reply it expects, so a missing reply fails the test at that step.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import net.minecraft.world.item.ItemStack;

import static org.junit.jupiter.api.Assertions.*;

/** The single-player start with the AI stand-in (JobHost), with the helpers of the item, block and entity jobs. */
final class Jobs extends JobHost {
    /**
     * A program that counts each event in its state and tells the player; it makes a falling body on use, mounts on
     * interact, drives its creature as the rider steers, opens its block's storage on a sneaking use, lets 1
     * damage through and throws on a hit; it handles block and entity uses, interactions and consuming.
     */
    static final String PROGRAM = """
            public class %s implements dev.drasafen.runtime.DiscoveryBehavior {
                public boolean onEvent(dev.drasafen.runtime.BehaviorContext c) {
                    if (c.event.equals("on_init")) return false;
                    c.state.putInt(c.event, c.state.getIntOr(c.event, 0) + 1);
                    if (c.player != null && !c.event.endsWith("tick")) c.player.sendSystemMessage(net.minecraft.network.chat.Component.literal("ran " + c.event));
                    if (c.event.equals("on_hit")) throw new IllegalStateException("boom");
                    if (c.event.equals("on_interact")) c.player.startRiding(c.mob);
                    if (c.event.equals("on_use")) c.createBody(c.origin.add(0, 2, 0), new net.minecraft.world.phys.Vec3(0, -0.5, 0));
                    if (c.event.equals("on_damage")) c.amount = 1;
                    if (c.event.equals("on_tick") && c.mob != null && c.forward() != 0) c.drive(4 * c.forward(), 0);
                    if (c.event.equals("on_use") && c.block != null && c.player.isShiftKeyDown()) c.openInventory(net.minecraft.network.chat.Component.literal("Storage"));
                    return c.event.matches("on_use_block|on_use_entity|on_interact|on_consume");
                }
            }
            """;

    /**
     * The one-argument form plays as the player named "Player".
     */
    Jobs(Path run) throws IOException { this(run, "Player"); }
    /** With its own player: what a player did in another test's server (a wish's 20 s wait) stays with that player. */
    Jobs(Path run, String player) throws IOException { super(run, "standin.player", player); }

    /** Empties the player's inventory and holds the first slot. */
    void clear() { host.onServer(() -> { host.player().getInventory().clearContent(); return null; }); host.run("!select 0"); }
    /** Deploys the held creature (family robot) on the floor at x, z; returns its entity. */
    RobotEntity deploy(int x, int z) {
        // The use targets the floor block at y 63, so the robot stands above it; the box covers
        // that one column from y 64 to 66.
        host.run("!useon " + x + " 63 " + z);
        var box = new net.minecraft.world.phys.AABB(x, 64, z, x + 1, 66, z + 1);
        // getFirst on an empty list throws, so a deploy that spawned nothing ends the test here.
        return host.onServer(() -> host.player().level().getEntitiesOfClass(RobotEntity.class, box, r -> true).getFirst());
    }
    /** Selects the first hotbar slot whose stack passes. */
    void select(java.util.function.Predicate<ItemStack> which) {
        // Only hotbar slots 0 to 8 are scanned, and -1 means none passed; the predicate runs on
        // the server thread.
        int slot = host.onServer(() -> { for (int i = 0; i < 9; i++) if (which.test(host.player().getInventory().getItem(i))) return i; return -1; });
        assertTrue(slot >= 0, "no such hotbar slot");
        host.run("!select " + slot);
    }

    /** Imagines a creation (the stand-in picks the family from the words) and selects it in the hotbar. */
    Discovery imagine(String idea) {
        // The second argument names both the success text and the failure text, so a reply of
        // either kind comes back and the assert below tells them apart.
        String told = job("/ic imagine " + idea, " created in |Could not create");
        assertTrue(told.contains(" created in "), told);
        // The discovery's name is the reply's text before " created in ", so a reply such as
        // "Humming Lantern created in 3 s" yields "Humming Lantern".
        Discovery made = find(told.substring(0, told.indexOf(" created in ")));
        assertNotNull(made, told);
        return made;
    }
    /** Selects the hotbar slot holding the discovery named so; returns it. */
    Discovery find(String name) {
        int slot = host.onServer(() -> {
            // Stacks.definition gives null for stacks that are not discoveries, and those are
            // skipped. Names must match exactly, and the lowest matching slot wins.
            for (int i = 0; i < 9; i++) { Discovery d = Stacks.definition(host.player().getInventory().getItem(i)); if (d != null && d.readableName().equals(name)) return i; }
            return -1;
        });
        assertTrue(slot >= 0, name + " is not in the hotbar");
        host.run("!select " + slot);
        // The definition is read again from the stack actually held after the select.
        return Stacks.definition(held());
    }
    /** Gives a copy of the discovery, changed, with !give and its components; selects it. */
    Discovery give(Discovery d, UnaryOperator<com.google.gson.JsonObject> change, String item) {
        // The discovery is turned into a JSON tree so that change can edit any field before it is
        // rebuilt.
        var json = change.apply(Discovery.JSON.toJsonTree(d).getAsJsonObject());
        // The copy gets an id hashed from its possibly changed name plus " copy", so it differs
        // from the original's id. The same name gives the same id on every call.
        json.addProperty("id", Discovery.hash(json.get("name").getAsString() + " copy"));
        // Backslashes are doubled first and single quotes escaped second, because the encoded text
        // sits inside a single-quoted custom_data string. In the other order, the backslashes
        // added for the quotes would be doubled too.
        String stored = DiscoveryCodec.encode(Discovery.JSON.fromJson(json, Discovery.class)).replace("\\", "\\\\").replace("'", "\\'");
        host.run("!give " + item + "[minecraft:custom_data={discovery:'" + stored + "'}]");
        // The lookup uses the changed name, so a change that renames the discovery still finds the
        // copy.
        return find(json.get("name").getAsString());
    }
    /** Exports the held discovery's code (/ic script), writes the counting program over it and reloads it (/ic reload). */
    void program() throws IOException {
        // Read before exporting, because the id names the exported source file.
        Discovery d = Stacks.definition(held());
        assertTrue(job("/ic script", "Saved generated source|Could not").startsWith("Saved"));
        Path source = run.resolve("world/drasafen/program-sources/" + d.id() + ".java");
        // (?s) lets the lazy prefix cross newlines up to the first "class <word>", and only that
        // word is kept, so "public final class Lamp_ab12 implements" gives "Lamp_ab12". If there
        // is no match, the whole source is left as the name.
        String name = Files.readString(source).replaceAll("(?s).*?class\\s+(\\w+).*", "$1");
        // The %s in PROGRAM takes the exported class name, so the reload finds the class it
        // expects.
        Files.writeString(source, PROGRAM.formatted(name));
        // "Code unchanged" is listed so that reply also comes back, but the assert below accepts
        // only a real reload.
        String told = job("/ic reload", "Code reloaded|Code unchanged");
        assertTrue(told.startsWith("Code reloaded"), told);
    }
    /** The held stack's script state: how often each event ran. */
    int ran(String event) { return ScriptRuntime.state(held()).getIntOr(event, 0); }
}
