package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.fail;

import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;
import standin.ai.ProviderStandIn;

/** One single-player start with the AI stand-in, for the job tests; restores the JVM-wide settings it changes. */
public final class JobHost implements AutoCloseable {
    public final Host host;
    public final Path run;
    private final ProviderStandIn ai;
    private final String baseUrl;
    private final Path gameDir;

    /** Starts in run (its world files may be written first); props are system properties set for the start only. */
    public JobHost(Path run, String... props) throws IOException {
        this.run = run;
        ai = ProviderStandIn.start(0);
        baseUrl = System.getProperty("drasafen.ai.baseUrl");
        gameDir = FabricLoader.getInstance().getGameDir();
        System.setProperty("drasafen.ai.baseUrl", ai.baseUrl());
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/drasafen-openai.json"), "{\"provider\":\"openai\",\"enabled\":true,\"setupComplete\":true,"
                + "\"astraModel\":\"gpt-5.4-mini\",\"npcModel\":\"gpt-5.4-mini\",\"serviceTier\":\"default\"}");
        Files.writeString(run.resolve("config/drasafen-openai.key"), "stand-in");
        String[] old = new String[props.length];
        for (int i = 0; i < props.length; i += 2) { old[i] = System.getProperty(props[i]); System.setProperty(props[i], props[i + 1]); }
        try { host = Host.start(run); }
        finally { for (int i = 0; i < props.length; i += 2) if (old[i] == null) System.clearProperty(props[i]); else System.setProperty(props[i], old[i]); }
    }

    @Override public void close() {
        host.close();
        ai.close();
        if (baseUrl == null) System.clearProperty("drasafen.ai.baseUrl"); else System.setProperty("drasafen.ai.baseUrl", baseUrl);
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    /** Runs a typed line and waits for a message told after it that contains one of the texts ("a|b"). */
    public String job(String line, String texts) { int from = host.messages().size(); host.run(line); return await(from, texts); }
    public String await(int from, String texts) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (true) {
            List<String> all = host.messages();
            for (int i = from; i < all.size(); i++) for (String t : texts.split("\\|")) if (all.get(i).contains(t)) return all.get(i);
            if (System.nanoTime() > end) return fail("Nothing with '" + texts + "' in " + all.subList(from, all.size()));
            host.sleep(0.05);
        }
    }
    public <T> T server(Callable<T> task) { return host.onServer(task); }
    public ServerPlayer player() { return host.player(); }
    public Path world(String path) { return run.resolve("world").resolve(path); }
    public String read(String worldPath) { try { return Files.readString(world(worldPath)); } catch (IOException e) { return ""; } }

    /** A world rule file as a player writes one (rules/<id>.json), its source authored on this installation like /ic mod does. */
    public static void rule(Path run, String id, String source, String hooks, boolean author) throws IOException {
        var json = new com.google.gson.JsonObject();
        json.addProperty("id", id); json.addProperty("title", "Rule " + id.charAt(0)); json.addProperty("request", "test");
        json.addProperty("summary", "test rule"); json.addProperty("instructions", ""); json.addProperty("source", source);
        json.addProperty("created", (int) id.charAt(0)); json.add("hooks", com.google.gson.JsonParser.parseString(hooks));
        Files.createDirectories(run.resolve("world/drasafen/rules"));
        Files.writeString(run.resolve("world/drasafen/rules/" + id + ".json"), json.toString());
        if (author) {
            Path saved = FabricLoader.getInstance().getGameDir();
            FabricLoader.getInstance().setGameDir(run);
            try { JavaPrograms.authorWorld(source); } finally { FabricLoader.getInstance().setGameDir(saved); }
        }
    }
}
