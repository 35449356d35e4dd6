// Stand-in for Minecraft's Language, written for this mod's calls; not the real thing.
// The English text of translation keys: every assets/<namespace>/lang/en_us.json of the mods on the class path
// (each fabric.mod.json's root), read once on first use.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;

public final class Language {
    private static volatile Language instance;
    private final Map<String, String> text = new HashMap<>();

    private Language() {
        for (var mod : FabricLoader.getInstance().getAllMods()) for (Path root : mod.getRootPaths()) {
            try { read(root); }
            catch (IOException | RuntimeException e) { System.out.println("[Host] Could not read the language files of " + mod.getMetadata().getId() + ": " + e); }
        }
    }
    private void read(Path root) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        List<Path> files;
        try (var list = Files.list(assets)) { files = list.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList(); }
        for (Path file : files)
            for (var e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) text.put(e.getKey(), e.getValue().getAsString());
    }

    public static Language getInstance() {
        if (instance == null) synchronized (Language.class) { if (instance == null) instance = new Language(); }
        return instance;
    }
    /** The text for the key, or the fallback when no language file has it. */
    public String getOrDefault(String key, String fallback) { return text.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public boolean has(String key) { return text.containsKey(key); }
}
