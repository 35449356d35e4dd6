// Stand-in for the host's start (the game client with its integrated server, or the dedicated server); not the real thing.
// It loads the mods named by fabric.mod.json on the class path, runs their entrypoints once per JVM, starts a server
// in a run folder (config in <run>/config, world in <run>/world; startOrCreateWorld, the SinglePlayer start's, shows the
// Create World screen first when there is no world yet), joins the local player and runs typed lines:
// "/..." a command, plain text chat, "!..." a host action (see HELP). The server ticks at 20 Hz on its own thread,
// and every line runs on that thread, so work that other threads post back with server.execute() keeps arriving.
// Tests drive it in-process: start(runDir), run(line), messages(), awaitMessage(...), close().
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class Host implements AutoCloseable {
    public enum Kind { SINGLEPLAYER, DEDICATED }

    public static final String HELP = String.join("\n",
            "Lines: /command runs a command; plain text is chat; host actions start with '!':",
            "  !give <item>[components] [count]   put an item in the inventory (e.g. !give minecraft:stone 4)",
            "  !select <0-8>                      choose the held hotbar slot",
            "  !inv                               list the inventory",
            "  !use [off]                         use the held item (main or off hand); !release lets go of it",
            "  !useon <x> <y> <z> [face]          use the held item on a block (places a block item); alias !place",
            "  !break <x> <y> <z>                 break a block;  !setblock <x> <y> <z> <block> sets one",
            "  !look <x> <y> <z>                  turn to look at a block (or a point: 0.5 64.1 2.5); !tp <x> <y> <z> moves there",
            "  !entities                          list the entities with their ids",
            "  !interact <id|type>                use the held item on an entity (right click)",
            "  !attack <id|type>                  attack an entity (left click)",
            "  !respawn                           a dead player respawns (what the death screen's Respawn button sends)",
            "  !ticks <n>                         run n game ticks at once",
            "  !sleep <seconds>                   let real time pass while the server ticks",
            "  !await <text>[|<text>...]          wait for a message or payload containing one of the texts (-Dstandin.awaitSeconds, default 300)",
            "  !join <name> | !leave <name> | !as <name> <line>   other players (survival, not operators)",
            "  !op <name> | !gamemode <mode> [name]               what the server's operator commands do",
            "  !key <mapping|key> [ticks|down|up] press a key mapping (key.drasafen.primary, key.forward, key.sneak) or key (w, g, enter); to the open screen, else held for the ticks or from down to up",
            "  !press <label> | !type <text> | !close             press the open screen's button (else click its drawn text: a list row); type into its edit box; close it (Escape)",
            "  !click <slot> [shift|right]        click a slot of the open menu screen (shift: move it across)",
            "  !help | !quit");

    private static boolean mainInitialized, clientInitialized, serverInitialized;

    private final Kind kind;
    private final Path runDir;
    private final MinecraftServer server;
    private final Thread thread;
    private final LinkedBlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private final List<CustomPacketPayload> payloads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    private final java.util.Map<Object, int[]> cursors = new java.util.IdentityHashMap<>();   // per player (its messages) and per connection (its packets)
    private int consoleCursor;
    private final long tickNanos;
    private volatile boolean running = true;
    private volatile Throwable crash;
    private ServerPlayer player;
    private int awaitCursor;
    private ChunkGenerator overworldGenerator;   // a new world's, from the Create World screen

    // ---- once per JVM: bootstrap and the mods' entrypoints ------------------------------------------------

    /** Loads the game's registries and runs the main entrypoints, then the client or server ones; each only once per JVM. */
    public static synchronized void initialize(Kind kind) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setEnvironmentType(kind == Kind.SINGLEPLAYER ? EnvType.CLIENT : EnvType.SERVER);
        Bootstrap.bootStrap();
        if (!mainInitialized && !registeredAlready(loader)) {
            mainInitialized = true;
            for (ModInitializer mod : loader.getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        }
        if (kind == Kind.SINGLEPLAYER && !clientInitialized) {
            clientInitialized = true;
            initializeClient(loader);
        }
        if (kind == Kind.DEDICATED && !serverInitialized) {
            serverInitialized = true;
            for (DedicatedServerModInitializer mod : loader.getEntrypoints("server", DedicatedServerModInitializer.class)) mod.onInitializeServer();
        }
    }

    /**
     * Whether a mod's content is in the item or block registry already: its main entrypoint was run by someone else in
     * this JVM (a test that calls onInitialize itself), and running it again would register everything twice.
     */
    private static boolean registeredAlready(FabricLoader loader) {
        Set<String> ids = new java.util.HashSet<>();
        for (var mod : loader.getAllMods()) if (!mod.getRootPaths().isEmpty()) ids.add(mod.getMetadata().getId());
        return BuiltInRegistries.ITEM.keySet().stream().anyMatch(id -> ids.contains(id.getNamespace()))
                || BuiltInRegistries.BLOCK.keySet().stream().anyMatch(id -> ids.contains(id.getNamespace()));
    }

    // The one place where the client side starts: the client entrypoints run, then the client stand-in (LocalClient)
    // starts; it connects to the owner in join() and ticks after each server tick.
    private static void initializeClient(FabricLoader loader) {
        for (String name : loader.entrypointClasses("client")) {
            if (!loads(name)) {
                System.out.println("[Host] The client entrypoint " + name + " is not in the build yet; the client side is skipped.");
                return;
            }
        }
        try {
            for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
            LocalClient.start();   // the client stand-in: screens print as they open; the title screen shows
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // The real game would crash here. The start goes on without the client side, so the server side stays usable.
            System.out.println("[Host] THE CLIENT ENTRYPOINT FAILED; going on without the client side: " + failure);
            for (StackTraceElement at : failure.getStackTrace()) { System.out.println("[Host]     at " + at); if (at.getClassName().startsWith("standin.")) break; }
        }
    }

    private static boolean loads(String name) {
        try { Class.forName(name, false, Host.class.getClassLoader()); return true; }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    // ---- starting and stopping ------------------------------------------------------------------------------

    /** The single-player game: integrated server, local player (world owner, operator, creative). */
    public static Host start(Path runDir) { return start(runDir, Kind.SINGLEPLAYER); }
    /** The dedicated server: main entrypoint only, the console as command source, no player until one joins. */
    public static Host startDedicated(Path runDir) { return start(runDir, Kind.DEDICATED); }

    public static Host start(Path runDir, Kind kind) { return start(runDir, kind, false); }
    /**
     * The single-player start as the player meets it (SinglePlayer): with no world folder yet, the Create World screen
     * shows first, as the game does before a new world, and the world starts when "Create New World" is pressed
     * (created in <run>/world whatever its name); an existing world opens at once, as start(runDir) does.
     */
    public static Host startOrCreateWorld(Path runDir) { return start(runDir, Kind.SINGLEPLAYER, true); }

    private static Host start(Path runDir, Kind kind, boolean createWorld) {
        Path dir = runDir.toAbsolutePath().normalize();
        boolean create = createWorld && !Files.exists(dir.resolve("world"));
        try {
            Files.createDirectories(dir.resolve("config"));
            if (!create) Files.createDirectories(dir.resolve("world"));
        } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        FabricLoader.getInstance().setGameDir(dir);
        initialize(kind);
        Host host = new Host(kind, dir);
        if (create && LocalClient.started()) host.call(() -> { LocalClient.createWorld(new net.minecraft.world.level.storage.LevelStorageSource(dir) {
            @Override public LevelStorageAccess createAccess(String name) { return new LevelStorageAccess(dir.resolve("world")); }
        }, host::created); return null; });
        else host.call(host::boot);
        return host;
    }

    /** The Create World screen made the world: it starts with the screen's overworld generator (Skyblock's is empty). */
    private void created(net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess access, net.minecraft.world.level.levelgen.WorldDimensions dimensions) {
        overworldGenerator = dimensions.overworld();
        try { boot(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    private Host(Kind kind, Path runDir) {
        this.kind = kind;
        this.runDir = runDir;
        this.server = new MinecraftServer(runDir.resolve("world"), kind == Kind.DEDICATED);
        int rate = Integer.getInteger("standin.tickRate", 20);
        this.tickNanos = rate <= 0 ? 0 : 1_000_000_000L / rate;
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    private Void boot() throws IOException {
        Path world = runDir.resolve("world");
        Files.createDirectories(world);   // the game's world folder exists before its server starts
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, overworldGenerator != null ? overworldGenerator
                : "void".equals(System.getProperty("standin.world")) ? flat(new JsonArray()) : null, world.resolve("data")));
        server.addLevel(new ServerLevel(server, Level.NETHER, null, world.resolve("DIM-1").resolve("data")));
        server.addLevel(new ServerLevel(server, Level.END, null, world.resolve("DIM1").resolve("data")));
        loadDataPacks(world);
        // No terrain is generated here: a new world's small grass floor under the spawn gives blocks to stand and click
        // on, unless the world is a void one (-Dstandin.world=void: the overworld is flat with only air). A saved world
        // loads its own blocks when the server starts.
        ServerLevel overworld = server.overworld();
        if (!(overworld.getChunkSource().getGenerator() instanceof FlatLevelSource) && !overworld.hasSave())
            for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
                overworld.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A new world's spawn: on the floor at the origin (the mod may move it when the server starts).
        server.setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0, 0));
        System.out.println("[Host] Starting " + (kind == Kind.DEDICATED ? "dedicated server" : "integrated server") + " in " + runDir);
        server.startServer();
        if (kind == Kind.SINGLEPLAYER) {
            String name = System.getProperty("standin.player", "Player");
            player = join(name, true);
            // A joining client takes a while to load the world: the server handles the join on the next tick before
            // the player can act.
            tick();
        }
        System.out.println("[Host] Ready. Type !help for the host actions.");
        return null;
    }

    /**
     * The mods' data packs, read from each mod's root: data/<ns>/dimension/<name>.json adds a level (flat generators
     * keep their layers), data/<ns>/advancement/<path>.json an advancement (display title and description, criteria).
     */
    private void loadDataPacks(Path world) {
        for (var mod : FabricLoader.getInstance().getAllMods()) for (Path root : mod.getRootPaths()) {
            try { loadDataPack(root, world); }
            catch (IOException | RuntimeException e) { System.out.println("[Host] Could not read the data pack of " + mod.getMetadata().getId() + ": " + e); }
        }
    }
    private void loadDataPack(Path root, Path world) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        List<Path> files;
        try (var walk = Files.walk(data)) { files = walk.filter(f -> f.toString().endsWith(".json")).sorted().toList(); }
        for (Path file : files) {
            Path rel = data.relativize(file);
            if (rel.getNameCount() < 3) continue;
            String namespace = rel.getName(0).toString(), kind = rel.getName(1).toString();
            String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/').replaceAll("\\.json$", "");
            Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only dimension and advancement files are read. Of a generator only the flat type's
            // layers are kept, and every other type becomes null here. Of an advancement only its
            // display, parent and criteria names are kept. The game loads every kind of data pack
            // file in full.
            if (kind.equals("dimension")) {
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
                JsonObject generator = json.has("generator") ? json.getAsJsonObject("generator") : new JsonObject();
                ChunkGenerator gen = "minecraft:flat".equals(generator.has("type") ? generator.get("type").getAsString() : "")
                        ? flat(generator.has("settings") && generator.getAsJsonObject("settings").has("layers") ? generator.getAsJsonObject("settings").getAsJsonArray("layers") : new JsonArray())
                        : null;
                server.addLevel(new ServerLevel(server, key, gen, world.resolve("dimensions").resolve(namespace).resolve(path).resolve("data")));
            } else if (kind.equals("advancement")) {
                Optional<DisplayInfo> display = Optional.empty();
                if (json.has("display")) {
                    JsonObject d = json.getAsJsonObject("display");
                    display = Optional.of(new DisplayInfo(text(d.get("title")), text(d.get("description")), d.has("hidden") && d.get("hidden").getAsBoolean()));
                }
                Set<String> criteria = json.has("criteria") ? Set.copyOf(json.getAsJsonObject("criteria").keySet()) : Set.of();
                Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
                server.getAdvancements().add(new AdvancementHolder(id, new Advancement(parent, display, criteria)));
            }
        }
    }
    private static Component text(JsonElement e) {
        if (e == null || e.isJsonNull()) return Component.empty();
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        // Only the translate key or the literal text is read. Styles, extra parts and translation
        // arguments, which the game's text components keep, are dropped.
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.has("text") ? o.get("text").getAsString() : "");
    }
    /** A flat generator with the given layers ([{block, height}], bottom first); with none, the world is air. */
    private static FlatLevelSource flat(JsonArray layers) {
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(Optional.empty(), null, List.of());
        for (JsonElement layer : layers) {
            JsonObject l = layer.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(l.get("block").getAsString()));
            if (block != null) settings.getLayersInfo().add(new FlatLayerInfo(l.has("height") ? l.get("height").getAsInt() : 1, block));
        }
        if (settings.getLayersInfo().isEmpty()) settings.getLayersInfo().add(new FlatLayerInfo(1, Blocks.AIR));
        settings.updateLayers();
        return new FlatLevelSource(settings);
    }

    /** Stops the server (SERVER_STOPPING, SERVER_STOPPED) after the players leave. */
    @Override public void close() {
        if (!running) return;
        try {
            if (server.isRunning()) call(() -> {   // not while a new world waits on the Create World screen
                for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
                System.out.println("[Host] Stopping server");
                server.stopServer();
                return null;
            });
        } finally {
            running = false;
            lines.add(() -> {});
            try { thread.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    // ---- the server thread: lines, then ticks at the tick rate ----------------------------------------------

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = tickNanos == 0 ? 1_000_000_000L : next - System.nanoTime();
                Runnable line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
                if (line != null) { line.run(); continue; }
                if (tickNanos > 0 && server.isRunning()) {
                    tick();
                    next = Math.max(next + tickNanos, System.nanoTime() - 5 * tickNanos);   // don't catch up more than 5 ticks
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                crash = t;
                System.out.println("[Host] Server thread error: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    private void tick() {
        server.tickServer();
        deliver();
        LocalClient.tick();
    }

    /**
     * What reached the players' clients: custom payloads (kept in the outbox while no client is attached) and packets,
     * printed; the acting player's messages, payloads and packets, and the console's messages, go to the transcript.
     */
    private void deliver() {
        if (player != null && server.getPlayerList().getPlayer(player.getUUID()) instanceof ServerPlayer now) player = now;   // respawned as a new player
        List<Component> console = server.consoleMessages();
        for (; consoleCursor < console.size(); consoleCursor++) transcript.add(console.get(consoleCursor).getString());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) deliver(p);
    }
    private void deliver(ServerPlayer p) {
        int[] cursor = cursors.computeIfAbsent(p, k -> new int[1]), sentCursor = cursors.computeIfAbsent(p.connection, k -> new int[1]);
        boolean acting = p == player || player == null;   // on a dedicated server: every player
        List<ServerPlayer.Message> messages = p.messages();
        synchronized (messages) { for (; cursor[0] < messages.size(); cursor[0]++) if (acting) transcript.add(messages.get(cursor[0]).text().getString()); }
        for (CustomPacketPayload payload : ServerPlayNetworking.drainOutbox(p)) {
            payloads.add(payload);
            String text = String.valueOf(payload);
            System.out.println("[" + p.getScoreboardName() + " <- " + payload.type().id() + "] " + (text.length() > 600 ? text.substring(0, 600) + "…" : text));
            if (acting) transcript.add("payload " + payload.type().id() + " " + text);
        }
        List<Packet<?>> sent = p.connection.sentPackets();
        for (; sentCursor[0] < sent.size(); sentCursor[0]++) {
            Packet<?> packet = sent.get(sentCursor[0]);
            System.out.println("[" + p.getScoreboardName() + " <- " + packet.getClass().getSimpleName() + "] " + packet);
            LocalClient.packet(p, packet);
            if (acting) transcript.add("packet " + packet.getClass().getSimpleName() + " " + packet);
        }
    }

    /** Runs a task on the server thread and waits for it. */
    private <T> T call(Callable<T> task) {
        if (Thread.currentThread() == thread) {
            try { return task.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        FutureTask<T> future = new FutureTask<>(task);
        lines.add(future);
        try { return future.get(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
        catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- players --------------------------------------------------------------------------------------------

    private ServerPlayer join(String name, boolean owner) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, profile);
        BlockPos spawn = server.getRespawnData().pos();
        p.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        NameAndId id = new NameAndId(profile);
        // Here the owner is always a level 4 operator in creative, whatever the world. In the game
        // the single-player owner gets the world's game mode, and operator rights only when cheats
        // are allowed.
        if (owner) {
            server.setSingleplayerOwner(id);
            server.getPlayerList().op(id, 4);
            p.setGameMode(GameType.CREATIVE);
        } else {
            p.setGameMode(GameType.SURVIVAL);
        }
        server.getPlayerList().load(p);   // its saved data, through the player's own load (the level it was in too)
        land(p);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(p.connection, server);
        server.getPlayerList().addPlayer(p);
        p.level().addNewPlayer(p);
        // The local client connects to the owner (before JOIN, so what the server sends on joining reaches it).
        if (owner && kind == Kind.SINGLEPLAYER) LocalClient.connect(p, transcript::add);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, ServerPlayNetworking.sender(p), server);
        server.getPlayerList().broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        return p;
    }

    /** What the client reports after placing its player: it stands on the block under its feet (if any), stepping on it. */
    private static void land(ServerPlayer p) { p.move(net.minecraft.world.entity.MoverType.PLAYER, new Vec3(0, -1.0E-4, 0)); }

    private void leave(ServerPlayer p) {
        LocalClient.disconnect(p);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
        deliver();
        server.getPlayerList().save(p);
        server.getPlayerList().remove(p);
        p.level().removePlayerImmediately(p, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.getPlayerList().broadcastSystemMessage(Component.literal(p.getScoreboardName() + " left the game"), false);
        if (p == player) player = null;
    }

    // ---- lines ----------------------------------------------------------------------------------------------

    /**
     * Runs one typed line and returns what the acting player (the console on a dedicated server) was told while it
     * ran. Waiting lines (!sleep, !await) wait on the calling thread while the server keeps ticking.
     */
    public List<String> run(String line) {
        String text = line.strip();
        if (text.isEmpty()) return List.of();
        String verb = text.startsWith("!") ? text.split("\\s+", 2)[0].toLowerCase(Locale.ROOT) : "";
        String rest = text.contains(" ") ? text.substring(text.indexOf(' ') + 1).strip() : "";
        switch (verb) {
            case "!sleep" -> { sleep(Double.parseDouble(rest)); return List.of(); }
            case "!await" -> { return List.of(awaitMessage(rest, Duration.ofSeconds(Long.getLong("standin.awaitSeconds", 300)))); }
            default -> {}
        }
        if (!server.isRunning() && !verb.matches("!(key|press|type|click|close|help)")) {   // on the Create World screen
            System.out.println("[Host] No world yet: create it on the screen (!press Create New World), or !quit.");
            return List.of();
        }
        return call(() -> {
            deliver();
            int before = told().size();
            try { runOnServer(player, text); }
            catch (CommandSyntaxException | IllegalArgumentException e) { System.out.println("[Host] " + e.getMessage()); }
            deliver();
            LocalClient.frame();
            List<String> all = told();
            return before <= all.size() ? List.copyOf(all.subList(before, all.size())) : all;
        });
    }

    private void runOnServer(ServerPlayer actor, String text) throws CommandSyntaxException {
        if (!text.startsWith("!")) {
            if (actor == null) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), text);   // the console: every line is a command
            else if (text.startsWith("/")) server.getCommands().performPrefixedCommand(actor.createCommandSourceStack(), text);
            else chat(actor, text);
            return;
        }
        String[] words = text.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = text.contains(" ") ? text.substring(text.indexOf(' ') + 1).strip() : "";
        switch (verb) {
            case "!help" -> System.out.println(HELP);
            case "!ticks", "!tick" -> { int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "!join" -> join(need(words, 1, "!join <name>"), false);
            case "!op" -> { ServerPlayer p = named(need(words, 1, "!op <name>")); server.getPlayerList().op(new NameAndId(p.getGameProfile()), 4); }
            case "!gamemode" -> {
                GameType mode = GameType.byName(need(words, 1, "!gamemode <survival|creative|adventure|spectator> [name]"), null);
                if (mode == null) throw new IllegalArgumentException("Unknown game mode " + words[1]);
                need(words.length > 2 ? named(words[2]) : actor).setGameMode(mode);
            }
            case "!leave" -> { ServerPlayer p = named(need(words, 1, "!leave <name>")); leave(p); }
            case "!as" -> {
                String name = need(words, 1, "!as <name> <line>");
                runOnServer(named(name), rest.substring(name.length()).strip());
            }
            case "!key", "!press", "!type", "!click", "!close" -> LocalClient.action(verb, rest, this::tick);
            default -> playerAction(need(actor), verb, words, rest);
        }
    }

    private void playerAction(ServerPlayer p, String verb, String[] words, String rest) throws CommandSyntaxException {
        ServerLevel level = p.level();
        switch (verb) {
            case "!give" -> {
                StringReader reader = new StringReader(rest);
                ItemParser.ItemResult result = new ItemParser(server.registryAccess()).parse(reader);
                String after = rest.substring(reader.getCursor()).strip();
                int count = after.isEmpty() ? 1 : Integer.parseInt(after);
                ItemStack stack = new ItemInput(result.item(), result.components()).createItemStack(count);
                String name = stack.getHoverName().getString();
                if (!p.getInventory().add(stack)) p.drop(stack, false, net.minecraft.util.Prediction.SERVER_ONLY);
                System.out.println("[Host] Gave " + count + " " + name + " to " + p.getScoreboardName());
            }
            case "!look" -> {
                Vec3 at = words.length > 3 && (words[1] + words[2] + words[3]).contains(".")   // a point, else a block's centre
                        ? new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])) : Vec3.atCenterOf(pos(words, 1));
                Vec3 eye = p.getEyePosition(), d = at.subtract(eye);
                p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                p.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.hypot(d.x, d.z))));
            }
            case "!tp" -> { BlockPos at = pos(words, 1); p.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5); land(p); }
            case "!select" -> p.getInventory().setSelectedSlot(Integer.parseInt(need(words, 1, "!select <0-8>")));
            case "!inv", "!inventory" -> inventory(p);
            case "!use" -> {
                InteractionHand hand = words.length > 1 && words[1].startsWith("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                if (LocalClient.connectedTo(p)) LocalClient.use(hand);   // the client's side of the use first
                InteractionResult r = UseItemCallback.EVENT.invoker().interact(p, level, hand);
                if (r == InteractionResult.PASS) {
                    ItemStack stack = p.getItemInHand(hand);
                    if (!stack.isEmpty() && !p.getCooldowns().isOnCooldown(stack)) r = stack.getItem().use(level, p, hand);
                }
                System.out.println("[Host] use: " + r);
            }
            case "!release" -> p.releaseUsingItem();
            case "!respawn" -> p.connection.receive(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(   // what the death screen's Respawn sends
                    net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            case "!useon", "!place" -> {
                BlockPos pos = pos(words, 1);
                Direction face = words.length > 4 ? Direction.valueOf(words[4].toUpperCase(Locale.ROOT)) : Direction.UP;
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
                InteractionHand hand = InteractionHand.MAIN_HAND;
                BlockState before = level.getBlockState(pos.relative(face));
                InteractionResult r = UseBlockCallback.EVENT.invoker().interact(p, level, hand, hit);
                if (r == InteractionResult.PASS) {
                    BlockState state = level.getBlockState(pos);
                    if (!p.isShiftKeyDown() || p.getMainHandItem().isEmpty()) r = state.getBlock().useWithoutItemFrom(state, level, pos, p, hit);
                    ItemStack stack = p.getItemInHand(hand);
                    if (r == InteractionResult.PASS && !stack.isEmpty() && !p.getCooldowns().isOnCooldown(stack)) {
                        int count = stack.getCount();
                        r = stack.getItem().useOn(new UseOnContext(p, hand, hit));
                        if (p.isCreative()) stack.setCount(count);   // creative players keep what they place
                    }
                }
                BlockState after = level.getBlockState(pos.relative(face));
                System.out.println("[Host] use on " + id(level.getBlockState(pos).getBlock()) + " at " + pos.toShortString() + ": " + r
                        + (after != before ? "; " + id(after.getBlock()) + " now at " + pos.relative(face).toShortString() : ""));
            }
            case "!break" -> {
                BlockPos pos = pos(words, 1);
                BlockState state = level.getBlockState(pos);
                InteractionResult r = AttackBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
                if (r != InteractionResult.PASS || state.isAir()) { System.out.println("[Host] break " + pos.toShortString() + ": " + (state.isAir() ? "air" : r)); return; }
                // The game mode breaks it: before/after-break events, playerWillDestroy, the tool's mineBlock (the mod's mixin wraps it).
                if (!p.gameMode.destroyBlock(pos)) { System.out.println("[Host] break " + pos.toShortString() + ": cancelled"); return; }
                System.out.println("[Host] broke " + id(state.getBlock()) + " at " + pos.toShortString());
            }
            case "!setblock" -> {
                BlockPos pos = pos(words, 1);
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(need(words, 4, "!setblock <x> <y> <z> <block>")));
                if (block == null) throw new IllegalArgumentException("Unknown block " + words[4]);
                level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            }
            case "!entities" -> {
                for (Entity e : level.getAllEntities())
                    System.out.println("[Host] #" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " '" + e.getName().getString() + "' at "
                            + String.format(Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ()));
            }
            case "!interact" -> {
                Entity target = target(level, p, need(words, 1, "!interact <id|type>"));
                InteractionHand hand = InteractionHand.MAIN_HAND;
                EntityHitResult hit = new EntityHitResult(target, target.position());
                InteractionResult r = UseEntityCallback.EVENT.invoker().interact(p, level, hand, target, hit);
                // A mob whose own interact passes does not go on to the held item's
                // interactLivingEntity here, and other entities' own interact is never called. The
                // game tries any entity's interact first, then the item when that passes.
                if (r == InteractionResult.PASS && target instanceof Mob mob) r = mob.interact(p, hand);
                else if (r == InteractionResult.PASS && target instanceof LivingEntity living && !p.getItemInHand(hand).isEmpty())
                    r = p.getItemInHand(hand).getItem().interactLivingEntity(p.getItemInHand(hand), p, living, hand);
                System.out.println("[Host] interact with #" + target.getId() + ": " + r);
            }
            case "!attack" -> {
                Entity target = target(level, p, need(words, 1, "!attack <id|type>"));
                InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, target, new EntityHitResult(target, target.position()));
                if (r == InteractionResult.PASS) {
                    // Only the base attack damage attribute is dealt, then hurtEnemy is called.
                    // The game's Player.attack steps, such as cooldown scaling, critical hits,
                    // knockback, sweeping and enchantment damage, are left out.
                    boolean hurt = target.hurtServer(level, level.damageSources().playerAttack(p), (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE));
                    ItemStack weapon = p.getMainHandItem();
                    if (hurt && target instanceof LivingEntity living && !weapon.isEmpty()) weapon.getItem().hurtEnemy(weapon, living, p);
                    System.out.println("[Host] attack #" + target.getId() + ": " + (hurt ? "hit" : "no damage")
                            + (target instanceof LivingEntity living ? String.format(Locale.ROOT, " (health %.1f)", living.getHealth()) : ""));
                } else System.out.println("[Host] attack #" + target.getId() + ": " + r);
            }
            default -> System.out.println("[Host] Unknown action " + verb + ". Type !help.");
        }
    }

    private void chat(ServerPlayer p, String text) {
        PlayerChatMessage message = PlayerChatMessage.unsigned(p.getUUID(), text);
        ChatType.Bound bound = new ChatType.Bound(p.getDisplayName());
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, p, bound)) return;
        Component line = bound.decorate(message.decoratedContent());
        // Chat reaches every player as an unsigned system message. The game broadcasts it as a
        // player chat message with its chat type.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(line);
        ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(message, p, bound);
    }

    private void inventory(ServerPlayer p) {
        var inv = p.getInventory();
        System.out.println("[Host] Inventory of " + p.getScoreboardName() + " (held slot " + inv.getSelectedSlot() + "):");
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) System.out.println("[Host]   " + i + ": " + s.getCount() + " x " + s.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(s.getItem()) + ")");
            if (!s.isEmpty() && LocalClient.connectedTo(p)) for (String line : LocalClient.tooltip(s)) System.out.println("[Host]        " + line);
        }
    }

    private static Entity target(ServerLevel level, ServerPlayer p, String what) {
        if (what.matches("#?\\d+")) {
            Entity e = level.getEntity(Integer.parseInt(what.replace("#", "")));
            if (e == null) throw new IllegalArgumentException("No entity #" + what);
            return e;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(what));
        Entity best = null;
        List<Entity> all = new ArrayList<>(level.players());   // other players too
        level.getAllEntities().forEach(all::add);
        for (Entity e : all)
            if (e != p && (e.getType() == type) && (best == null || e.distanceToSqr(p) < best.distanceToSqr(p))) best = e;
        if (best == null) throw new IllegalArgumentException("No entity of type " + what);
        return best;
    }

    private static BlockPos pos(String[] words, int from) {
        if (words.length < from + 3) throw new IllegalArgumentException("Expected <x> <y> <z>");
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
    private static String need(String[] words, int index, String usage) {
        if (words.length <= index) throw new IllegalArgumentException("Usage: " + usage);
        return words[index];
    }
    private ServerPlayer need(ServerPlayer p) {
        if (p == null) throw new IllegalArgumentException("No player: !join <name> first, or !as <name> <line>");
        return p;
    }
    private ServerPlayer named(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }
    private static String id(Block block) { return String.valueOf(BuiltInRegistries.BLOCK.getKey(block)); }

    /**
     * The starts' console: runs each line of standard input (echoed when it is not a terminal) until !quit or the end
     * of input, then stops the server.
     */
    public void runConsole(java.io.InputStream input) throws IOException {
        boolean echo = System.console() == null;
        var in = new java.io.BufferedReader(new java.io.InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (echo) System.out.println("> " + line);
                if (line.strip().equalsIgnoreCase("!quit") || line.strip().equalsIgnoreCase("!stop")) break;
                try { run(line); }
                catch (RuntimeException e) { System.out.println("[Host] " + e.getMessage()); }
                if (!running || crash instanceof Error) break;
            }
        } finally {
            close();
        }
    }

    // ---- waiting and reading ------------------------------------------------------------------------------

    /** Lets real time pass while the server keeps ticking. */
    public void sleep(double seconds) {
        try { Thread.sleep((long) (seconds * 1000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Waits until a message containing text (ignoring case; "a|b" for either) arrives after the one the previous await matched, and
     * returns it; throws when the timeout passes first.
     */
    public String awaitMessage(String text, Duration timeout) {
        List<String> wanted = List.of(text.toLowerCase(Locale.ROOT).split("\\s*\\|\\s*"));
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            List<String> all = told();
            for (int i = awaitCursor; i < all.size(); i++)
                for (String w : wanted) if (all.get(i).toLowerCase(Locale.ROOT).contains(w)) { awaitCursor = i + 1; return all.get(i); }
            if (crash != null) throw new IllegalStateException("The server thread failed", crash);
            if (System.nanoTime() > end) throw new IllegalStateException("No message containing '" + text + "' within " + timeout.toSeconds() + " s");
            sleep(0.05);
        }
    }

    /** Runs n ticks now, on the server thread. */
    public void ticks(int n) { call(() -> { for (int i = 0; i < n; i++) tick(); return null; }); }
    /** Runs a task on the server thread and returns its result (for tests that look at the world). */
    public <T> T onServer(Callable<T> task) { return call(task); }

    /**
     * Everything the acting player was told, in order: messages, then "payload <id> <payload>" and "packet <type> <packet>"
     * lines for what reached its client; the console's messages too. Read at each tick and after each line.
     */
    private List<String> told() { synchronized (transcript) { return List.copyOf(transcript); } }
    public List<String> messages() { return told(); }
    /** The payloads sent to players' clients, in order (the local client receives those sent to its player too). */
    public List<CustomPacketPayload> payloads() { synchronized (payloads) { return List.copyOf(payloads); } }
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public Kind kind() { return kind; }
    public Path runDir() { return runDir; }
}
