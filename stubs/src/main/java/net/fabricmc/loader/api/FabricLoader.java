// Stand-in for Fabric Loader, written for this mod's calls; not the real thing.
// One loader per JVM: the game dir is the working dir (or -Dfabric.gameDir), config is <game dir>/config;
// mods are read from each fabric.mod.json on the class path; the host sets the environment type before starting.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile EnvType environment = EnvType.valueOf(System.getProperty("fabric.env", "CLIENT").toUpperCase(Locale.ROOT));
    private volatile Path gameDir;
    private List<Mod> mods;

    private FabricLoader() {}
    public static FabricLoader getInstance() { return INSTANCE; }

    public EnvType getEnvironmentType() { return environment; }
    public void setEnvironmentType(EnvType env) { environment = env; }
    public boolean isDevelopmentEnvironment() { return Boolean.parseBoolean(System.getProperty("fabric.development", "false")); }

    public Path getGameDir() {
        Path dir = gameDir;
        if (dir == null) dir = gameDir = Path.of(System.getProperty("fabric.gameDir", System.getProperty("user.dir"))).toAbsolutePath().normalize();
        return dir;
    }
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try { Files.createDirectories(config); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        return config;
    }

    public MappingResolver getMappingResolver() { return () -> "official"; }

    public synchronized Collection<ModContainer> getAllMods() { return List.copyOf(mods()); }
    public Optional<ModContainer> getModContainer(String id) { for (Mod m : mods()) if (m.id.equals(id)) return Optional.of(m); return Optional.empty(); }
    public boolean isModLoaded(String id) { return getModContainer(id).isPresent(); }

    /** Entrypoint classes named under "entrypoints"/{key} in the fabric.mod.json files, in class path order. */
    public synchronized List<String> entrypointClasses(String key) {
        List<String> out = new ArrayList<>();
        for (Mod m : mods()) {
            JsonElement list = m.json.has("entrypoints") ? m.json.getAsJsonObject("entrypoints").get(key) : null;
            // An object entry is read only through its "value" string, and any "adapter" key is
            // ignored, so every entrypoint is built as a plain Java class; Fabric Loader honours
            // the named language adapter.
            if (list instanceof JsonArray a) for (JsonElement e : a) out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }
    /** Mixin config names under "mixins" in the fabric.mod.json files ("name" or {"config", "environment"}) that apply on env. */
    public synchronized List<String> mixinConfigs(EnvType env) {
        List<String> out = new ArrayList<>();
        for (Mod m : mods()) if (m.json.get("mixins") instanceof JsonArray a) for (JsonElement e : a) {
            if (!e.isJsonObject()) { out.add(e.getAsString()); continue; }
            String side = e.getAsJsonObject().has("environment") ? e.getAsJsonObject().get("environment").getAsString() : "*";
            if (side.equals("*") || side.equalsIgnoreCase(env == EnvType.CLIENT ? "client" : "server")) out.add(e.getAsJsonObject().get("config").getAsString());
        }
        return out;
    }
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypointClasses(key)) {
            // The whole entrypoint string is loaded as a class name and built through its
            // no-argument constructor, so a "Class::field" or "Class::method" entry fails here,
            // though Fabric Loader accepts those forms. A failure is wrapped in a plain
            // RuntimeException, where Fabric Loader throws EntrypointException.
            try { out.add(type.cast(Class.forName(name, true, FabricLoader.class.getClassLoader()).getDeclaredConstructor().newInstance())); }
            catch (ReflectiveOperationException e) { throw new RuntimeException("Cannot create entrypoint " + name, e); }
        }
        return out;
    }

    private List<Mod> mods() {
        if (mods != null) return mods;
        List<Mod> found = new ArrayList<>();
        found.add(new Mod(builtin("minecraft", "Minecraft", "26.3"), null));
        found.add(new Mod(builtin("fabricloader", "Fabric Loader", "0"), null));
        found.add(new Mod(builtin("java", "Java", System.getProperty("java.specification.version")), null));
        found.add(new Mod(builtin("fabric-api", "Fabric API", "0"), null));   // the Fabric API stand-ins are on the class path
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    found.add(new Mod(JsonParser.parseReader(r).getAsJsonObject(), root(url)));
                }
            }
        } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        checkDependencies(found);
        return mods = found;
    }
    /** As the host does before loading: every id under "depends" must be a loaded mod (versions are not compared here). */
    private static void checkDependencies(List<Mod> found) {
        Set<String> ids = new HashSet<>();
        for (Mod m : found) ids.add(m.id);
        for (Mod m : found) if (m.json.get("depends") instanceof JsonObject depends)
            for (String id : depends.keySet()) if (!ids.contains(id))
                throw new IllegalStateException("Mod " + m.id + " requires " + id + " " + depends.get(id) + ", which is missing");
    }
    private static JsonObject builtin(String id, String name, String version) {
        JsonObject o = new JsonObject(); o.addProperty("id", id); o.addProperty("name", name); o.addProperty("version", version); return o;
    }
    /** A mod's root: its folder, or the root inside its jar (whose file system stays open, as the loader keeps it). */
    private static Path root(URL url) {
        try {
            if (url.getProtocol().equals("file")) return Path.of(url.toURI()).getParent();
            if (url.getProtocol().equals("jar")) {
                String s = url.toString();
                java.net.URI jar = java.net.URI.create(s.substring(0, s.indexOf("!/")));
                try { return java.nio.file.FileSystems.newFileSystem(jar, Map.of()).getPath("/"); }
                catch (java.nio.file.FileSystemAlreadyExistsException open) { return java.nio.file.FileSystems.getFileSystem(jar).getPath("/"); }
            }
        } catch (URISyntaxException | IOException | RuntimeException ignored) {}
        return null;
    }

    private static final class Mod implements ModContainer, ModMetadata {
        final JsonObject json; final String id; final Path root;
        Mod(JsonObject json, Path root) { this.json = json; this.id = json.get("id").getAsString(); this.root = root; }
        @Override public ModMetadata getMetadata() { return this; }
        @Override public List<Path> getRootPaths() { return root == null ? List.of() : List.of(root); }
        @Override public String getId() { return id; }
        @Override public String getName() { return json.has("name") ? json.get("name").getAsString() : id; }
        @Override public String getVersionString() { return json.has("version") ? json.get("version").getAsString() : "0"; }
    }
}
