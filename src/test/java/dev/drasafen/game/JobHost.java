/*
 * Starts one hosted single-player game in a run folder with ProviderStandIn running, writes the
 * config files the game reads at start, and puts back every JVM-wide setting it changes when
 * closed. Tests type lines through host.run and wait on the growing message list: job takes the
 * list's size, runs the line and awaits a later message, while until polls a condition on the
 * server thread. rule writes a world rule file and can author its source, pointing the loader's
 * game dir at the run folder only for that call.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import standin.Host;
import standin.ai.ProviderStandIn;

/**
 * One single-player start with the AI stand-in, shared by the job tests (a test class may extend it with its own
 * helpers); restores the JVM-wide settings it changes.
 */
public class JobHost implements AutoCloseable {
    public final Host host;
    public final Path run;
    private final ProviderStandIn ai;
    private final String baseUrl;
    private final Path gameDir;

    /** Starts in run (its world files may be written first); props are system properties set for the start only. */
    public JobHost(Path run, String... props) throws IOException {
        this.run = run;
        ai = ProviderStandIn.start(0);
        // The old value is saved before being overridden, so close can restore it, with null
        // meaning it was unset.
        baseUrl = System.getProperty("drasafen.ai.baseUrl");
        // Saved so close can set the loader's game dir back.
        gameDir = FabricLoader.getInstance().getGameDir();
        // Points the game's AI base URL at the service just started.
        System.setProperty("drasafen.ai.baseUrl", ai.baseUrl());
        Files.createDirectories(run.resolve("config"));
        // Written before the start, so the game finds a finished setup.
        Files.writeString(run.resolve("config/drasafen-openai.json"), "{\"provider\":\"openai\",\"enabled\":true,\"setupComplete\":true,"
                + "\"astraModel\":\"gpt-5.4-mini\",\"npcModel\":\"gpt-5.4-mini\",\"serviceTier\":\"default\"}");
        Files.writeString(run.resolve("config/drasafen-openai.key"), "stand-in");
        // props come as key, value pairs; old keeps each key's previous value at that key's even
        // index.
        String[] old = new String[props.length];
        for (int i = 0; i < props.length; i += 2) { old[i] = System.getProperty(props[i]); System.setProperty(props[i], props[i + 1]); }
        // The finally puts props back whether or not start throws, so they are set only during the
        // start.
        try { host = Host.start(run); }
        finally { for (int i = 0; i < props.length; i += 2) restore(props[i], old[i]); }
    }

    @Override public void close() {
        // The game is closed before the service it was configured to call.
        host.close();
        ai.close();
        restore("drasafen.ai.baseUrl", baseUrl);
        FabricLoader.getInstance().setGameDir(gameDir);
    }
    /** Sets a system property back to a value read before (null: it was not set). */
    public static void restore(String key, String value) { if (value == null) System.clearProperty(key); else System.setProperty(key, value); }

    /** Runs a typed line and waits for a message told after it that contains one of the texts ("a|b"). */
    public String job(String line, String texts) { int from = host.messages().size(); host.run(line); return await(from, texts); }
    /** Waits up to 60 s for a message told from index from on that contains one of the texts ("a|b"); returns it. */
    public String await(int from, String texts) { return awaitAny(from, texts.split("\\|")); }
    /** The same with the texts as they are (a "|" in them is part of the text). */
    public String awaitAny(int from, String... texts) {
        // The deadline is 60 seconds ahead, in nanoseconds.
        long end = System.nanoTime() + 60_000_000_000L;
        while (true) {
            List<String> all = host.messages();
            // Rescans from from on each pass, so the earliest matching message wins, not the
            // newest.
            for (int i = from; i < all.size(); i++) for (String t : texts) if (all.get(i).contains(t)) return all.get(i);
            // fail throws, and its message lists every message seen since from.
            if (System.nanoTime() > end) return fail("Nothing with '" + String.join("|", texts) + "' in " + all.subList(from, all.size()));
            // Polls every 50 ms.
            host.sleep(0.05);
        }
    }
    /** Waits up to 10 s until done holds (checked on the server thread), then asserts it. */
    public void until(BooleanSupplier done, String what) {
        // 200 polls of 50 ms give about 10 s; the final assertTrue checks once more, so a success
        // that arrives late still passes.
        for (int i = 0; i < 200 && !host.onServer(done::getAsBoolean); i++) host.sleep(0.05);
        assertTrue(host.onServer(done::getAsBoolean), what);
    }
    public <T> T server(Callable<T> task) { return host.onServer(task); }
    public ServerPlayer player() { return host.player(); }
    /** A copy of the player's main-hand stack. */
    public ItemStack held() { return host.onServer(() -> host.player().getMainHandItem().copy()); }
    /**
     * All world paths resolve under the run folder's world directory.
     */
    public Path world(String path) { return run.resolve("world").resolve(path); }
    public String read(String worldPath) { return read(world(worldPath)); }
    /** The file's text; "" when it cannot be read. */
    public static String read(Path file) { try { return Files.readString(file); } catch (IOException e) { return ""; } }

    /** A world rule file as a player writes one (rules/<id>.json), its source authored on this installation like /ic mod does. */
    public static void rule(Path run, String id, String source, String hooks, boolean author) throws IOException {
        var json = new com.google.gson.JsonObject();
        // The title uses the id's first character.
        json.addProperty("id", id); json.addProperty("title", "Rule " + id.charAt(0)); json.addProperty("request", "test");
        json.addProperty("summary", "test rule"); json.addProperty("instructions", ""); json.addProperty("source", source);
        // created is that character's code, so an id starting with a gives 97; hooks must be valid
        // JSON text, or parseString throws.
        json.addProperty("created", (int) id.charAt(0)); json.add("hooks", com.google.gson.JsonParser.parseString(hooks));
        Files.createDirectories(run.resolve("world/drasafen/rules"));
        Files.writeString(run.resolve("world/drasafen/rules/" + id + ".json"), json.toString());
        if (author) {
            // Switches the game dir to run for authorWorld and restores it in the finally, even if
            // authoring throws.
            Path saved = FabricLoader.getInstance().getGameDir();
            FabricLoader.getInstance().setGameDir(run);
            try { JavaPrograms.authorWorld(source); } finally { FabricLoader.getInstance().setGameDir(saved); }
        }
    }
}
