/*
 * Runs a loopback-only HTTP endpoint, switched on and off by the /ic mcp commands, through which a
 * local agent authors, compiles, previews, publishes and delivers item creations in the running
 * world. start builds a Session (HTTP server, two-thread pool and random bearer token), writes the
 * URL and token to a connection file, and stores the session in the shared current field. handle
 * screens each request by path, Origin/Host, token, method, content type and size before dispatch
 * runs the named operation. Game-state work goes to the server thread through onGame. check aborts
 * once the session is stopped or replaced, the request is cancelled, or its 30-second deadline
 * passes.
 */
package dev.drasafen.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.CreationLimits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ExternalAuthoring;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.ResearchState;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishDropCommands;
import dev.drasafen.runtime.JavaPrograms;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.LevelResource;

public final class AgentBridge {
    /**
     * Request body limit of 2 MiB (2,097,152 bytes); handle reads one byte past it to detect an
     * oversized body.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * The only live session, read by the command, HTTP worker and game threads, so it is volatile;
     * null means the harness is off. Handlers compare their session against it, so requests still
     * in flight after stop fail.
     */
    private volatile static Session current;
    private static final Gson JSON = Discovery.JSON;

    private AgentBridge() {
    }

    public static void init() {
        // A single requires on the mcp node gates start, stop and status; bare /ic mcp also
        // reports status.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(Commands.literal("ic")
                .then(Commands.literal("mcp").requires(WishDropCommands::allowed).executes(c -> status(c.getSource()))
                        .then(Commands.literal("start").executes(c -> start(c.getSource())))
                        .then(Commands.literal("stop").executes(c -> {
                            stop(c.getSource().getServer());
                            reply(c.getSource(), "MCP creation harness stopped.");
                            return 1;
                        }))
                        .then(Commands.literal("status").executes(c -> status(c.getSource()))))));
        // Ends the session with its server so the port and connection file do not outlive the
        // world; stop ignores servers that do not own the session.
        ServerLifecycleEvents.SERVER_STOPPING.register(AgentBridge::stop);
    }

    private static void reply(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
    }

    /**
     * ON only when a session exists, is active and belongs to the calling server; a session owned
     * by another server reads as OFF here.
     */
    private static int status(CommandSourceStack source) {
        Session s = current;
        reply(source, (s != null && s.active && s.game == source.getServer())
                ? "MCP creation harness is ON. Connection file: " + s.file
                : "MCP creation harness is OFF. /ic mcp start enables item authoring for local agents.");
        return 1;
    }

    /**
     * A repeated start on the owning server only reports status; from another server it fails,
     * because one session serves the whole process.
     */
    private static int start(CommandSourceStack source) {
        if (current != null) {
            if (current.game != source.getServer()) {
                source.sendFailure(Component.literal("Another world already owns the agent connection."));
                return 0;
            }
            return status(source);
        }
        Session s = null;
        try {
            s = new Session(source.getServer());
            // Refuses to write the token through a symlink placed at the connection path.
            if (Files.isSymbolicLink(s.file)) throw new IllegalStateException("Connection file must not be a symlink");
            var config = new JsonObject();
            // Session bound port 0, so the port the system actually chose is read back from the
            // bound address.
            config.addProperty("url", "http://127.0.0.1:" + s.http.getAddress().getPort() + "/agent");
            config.addProperty("token", s.token);
            config.addProperty("minecraft_version", BridgeVersion.minecraft());
            // Agents read the endpoint URL and token from this file to connect.
            Catalog.atomicWrite(s.file, config.toString());
            try {
                // Narrows the file to owner read/write; file systems without POSIX attributes
                // throw UnsupportedOperationException, which is ignored so start still succeeds
                // there.
                Files.setPosixFilePermissions(s.file, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
            }
            // s is assigned twice and is therefore not effectively final, so the lambda needs this
            // copy.
            Session session = s;
            s.http.createContext("/agent", exchange -> handle(session, exchange));
            s.http.setExecutor(s.workers);
            // current is set before the server accepts connections, so the first request passes
            // the current-session test in handle.
            current = s;
            s.http.start();
            reply(source, "MCP item-creation harness enabled for local agents (author, compile, preview and deliver creations). /ic mcp stop revokes it. Connection file: " + s.file);
            return 1;
        } catch (Exception error) {
            // Releases the socket and worker pool of a half-built session and leaves the harness
            // off.
            if (s != null) {
                s.active = false;
                s.http.stop(0);
                s.workers.shutdownNow();
            }
            current = null;
            source.sendFailure(Component.literal("Could not start MCP: " + error.getMessage()));
            return 0;
        }
    }

    public static void stop(MinecraftServer server) {
        var s = current;
        if (s == null || s.game != server) return;
        // Clearing active and current first makes in-flight handlers and queued game-thread tasks
        // fail their check instead of running.
        s.active = false;
        current = null;
        s.http.stop(0);
        s.workers.shutdownNow();
        try {
            if (Files.isRegularFile(s.file) && !Files.isSymbolicLink(s.file)) {
                var value = JsonParser.parseString(Files.readString(s.file)).getAsJsonObject();
                // The file is deleted only when it still holds this session's token; a file with a
                // different token is left alone.
                if (s.token.equals(string(value, "token", ""))) Files.deleteIfExists(s.file);
            }
        } catch (Exception error) {
            DrasaFen.LOGGER.warn("Could not remove expired MCP connection file: {}", error.toString());
        }
    }

    /**
     * Each guard answers with its own status code and returns, so dispatch only sees authenticated
     * POSTs carrying a JSON object. The try-with-resources closes the exchange on every path.
     */
    private static void handle(Session session, HttpExchange exchange) {
        try (exchange) {
            var expectedHost = "127.0.0.1:" + session.http.getAddress().getPort();
            if (!exchange.getRequestURI().getPath().equals("/agent")) {
                respond(exchange, 404, error("Unknown endpoint"));
                return;
            }
            // Browsers send an Origin header; an exact Host match also blocks DNS rebinding.
            if (exchange.getRequestHeaders().containsKey("Origin")
                    || !expectedHost.equals(exchange.getRequestHeaders().getFirst("Host"))) {
                respond(exchange, 403, error("Local non-browser clients only"));
                return;
            }
            var auth = exchange.getRequestHeaders().getFirst("Authorization");
            // MessageDigest.isEqual compares the whole header against the stored "Bearer <token>"
            // bytes. The active and current tests also reject requests that reach a session
            // already stopped or replaced.
            if (!session.active || current != session || auth == null || !MessageDigest.isEqual(
                    session.authorization, auth.getBytes(StandardCharsets.UTF_8))) {
                respond(exchange, 401, error("Agent connection disabled or unauthorized"));
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                respond(exchange, 405, error("POST required"));
                return;
            }
            // A missing Content-Type becomes empty and fails. Only the prefix is tested, so
            // "application/json; charset=utf-8" passes.
            var type = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Content-Type")).orElse("");
            if (!type.startsWith("application/json")) {
                respond(exchange, 415, error("JSON required"));
                return;
            }
            // At most MAX_BYTES + 1 bytes are read: a body of exactly 2,097,152 bytes is accepted,
            // while one byte more gets 413 without reading the rest.
            var bytes = exchange.getRequestBody().readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                respond(exchange, 413, error("Request too large"));
                return;
            }
            JsonObject request;
            try {
                // Both malformed text and valid JSON that is not an object, such as an array,
                // throw runtime exceptions and get 400.
                request = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException invalid) {
                respond(exchange, 400, error("Invalid JSON object"));
                return;
            }
            // One cancellation flag and one 30-second deadline per request, shared by every check
            // and onGame call inside dispatch.
            var cancelled = new AtomicBoolean();
            var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            try {
                respond(exchange, 200, dispatch(session, request, cancelled, deadline));
            } catch (Exception failure) {
                // Setting cancelled stops game-thread tasks still queued for this request from
                // acting. Operation failures are still sent as HTTP 200 with ok=false, carrying
                // the innermost cause's message, or its class name when it has none.
                cancelled.set(true);
                Throwable reason = failure;
                while (reason.getCause() != null) reason = reason.getCause();
                respond(exchange, 200, error(reason.getMessage() == null ? reason.getClass().getSimpleName() : reason.getMessage()));
            }
        } catch (Exception failure) {
            // Failures writing the response, for example when the client has gone, end here and
            // are only logged at debug level.
            DrasaFen.LOGGER.debug("Agent connection ended: {}", failure.toString());
        }
    }

    private static JsonObject error(String message) {
        var out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        return out;
    }

    /**
     * The content length is the UTF-8 byte count, which differs from the string length for
     * non-ASCII text; the headers must be set before sendResponseHeaders.
     */
    private static void respond(HttpExchange exchange, int status, JsonObject body) throws Exception {
        var data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    /**
     * Fails once the session is inactive or replaced, the request is cancelled, or the deadline
     * has passed. The message warns that a mutation may already be partly applied.
     */
    private static void check(Session s, AtomicBoolean cancelled, long deadline) {
        if (!s.active || current != s || cancelled.get() || System.nanoTime() > deadline) {
            throw new IllegalStateException("World access stopped or request timed out; inspect state before retrying a mutation");
        }
    }

    /**
     * Queues action on the server thread and blocks the worker until it finishes. check runs again
     * on the game thread because the task may sit in the queue past stop or the deadline. The wait
     * is at least 1 ns; with 500 ms left it waits 500 ms. On timeout, cancelled is set so the
     * still-queued task skips its action.
     */
    private static <T> T onGame(Session s, AtomicBoolean cancelled, long deadline, Callable<T> action) throws Exception {
        var result = new CompletableFuture<T>();
        s.game.execute(() -> {
            try {
                check(s, cancelled, deadline);
                result.complete(action.call());
            } catch (Exception failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException timeout) {
            cancelled.set(true);
            throw timeout;
        }
    }

    /**
     * Maps the operation name to its handler and wraps every success as {"ok":true,"data":...};
     * failures are thrown to handle. A missing operation becomes "" and reaches default, and
     * missing arguments become an empty object.
     */
    private static JsonObject dispatch(Session s, JsonObject request, AtomicBoolean cancelled, long deadline) throws Exception {
        check(s, cancelled, deadline);
        var operation = string(request, "operation", "");
        var args = request.has("arguments") ? request.getAsJsonObject("arguments") : new JsonObject();
        JsonElement value = switch (operation) {
            // Tick count and player list belong to the server, so they are read on the game
            // thread.
            case "status" -> onGame(s, cancelled, deadline, () -> {
                var out = new JsonObject();
                out.addProperty("minecraft_version", BridgeVersion.minecraft());
                out.addProperty("server_tick", s.game.getTickCount());
                var players = new JsonArray();
                for (var p : s.game.getPlayerList().getPlayers()) {
                    var row = new JsonObject();
                    row.addProperty("name", p.getScoreboardName());
                    row.addProperty("uuid", p.getStringUUID());
                    players.add(row);
                }
                out.add("players", players);
                out.addProperty("scope", "item_creation_harness");
                return out;
            });
            // harness, lookup_java and compile_java run entirely on the worker thread, without
            // onGame.
            case "harness" -> ExternalAuthoring.harness(required(args, "request"));
            case "lookup_java" -> {
                var filters = new ArrayList<String>();
                if (args.has("members")) for (var item : args.getAsJsonArray("members")) filters.add(item.getAsString());
                // The count is checked only after every filter is collected; more than 12 filters
                // are rejected.
                if (filters.size() > 12) throw new IllegalArgumentException("At most 12 member filters");
                yield new JsonPrimitive(JavaPrograms.describe(required(args, "class_name"), filters));
            }
            case "compile_java" -> {
                var source = required(args, "source");
                // Source limits are checked before side; side defaults to server, and any value
                // other than server or client is rejected. gameplay_verified stays false because
                // compiling does not run the code in the world.
                CreationLimits.checkSource(source);
                var side = string(args, "side", "server");
                switch (side) {
                    case "server" -> JavaPrograms.author(source);
                    case "client" -> JavaPrograms.authorVisual(source);
                    default -> throw new IllegalArgumentException("side must be server or client");
                }
                var out = new JsonObject();
                out.addProperty("compiled", true);
                out.addProperty("gameplay_verified", false);
                out.addProperty("source_sha256", Discovery.hash(source));
                out.addProperty("side", side);
                yield out;
            }
            case "preview_creation", "publish_creation" -> {
                // Only the catalog lookup uses the game thread; prepare runs on the worker.
                var catalog = onGame(s, cancelled, deadline, () -> GameServices.get(s.game).catalog);
                var text = required(args, "request");
                var requestId = required(args, "request_id");
                var authored = args.getAsJsonObject("authored");
                var candidate = ExternalAuthoring.prepare(authored, text, requestId, catalog);
                // Checked again after prepare, so a preparation that outlived the session or
                // deadline neither reports nor publishes.
                check(s, cancelled, deadline);
                var out = candidate.report();
                if (operation.equals("publish_creation")) {
                    // expected_hash must match the package hash of the same draft's preview, so an
                    // edited draft has to be previewed again before publishing.
                    if (!candidate.packageHash.equals(required(args, "expected_hash"))) {
                        throw new IllegalArgumentException("Draft differs from the previewed package; preview the current draft first");
                    }
                    var root = s.game.getWorldPath(LevelResource.ROOT).resolve("drasafen");
                    // A marker per creation ID records the package hash, so repeating a publish
                    // with the same package succeeds without publishing again.
                    var marker = root.resolve("mcp-publications").resolve(candidate.discovery.id() + ".json");
                    // Locking the catalog serializes the publish and delivery steps of concurrent
                    // workers, so two requests cannot both pass the exists test.
                    synchronized (catalog) {
                        if (Files.exists(marker)) {
                            var saved = JsonParser.parseString(Files.readString(marker)).getAsJsonObject();
                            if (!candidate.packageHash.equals(saved.get("package_hash").getAsString())) {
                                throw new IllegalStateException("request_id already belongs to a different creation; choose a new request_id");
                            }
                        } else {
                            // With no marker, an existing ID came from elsewhere and is not
                            // overwritten.
                            if (catalog.get(candidate.discovery.id()) != null) {
                                throw new IllegalStateException("Creation ID already exists without a matching MCP publication");
                            }
                            check(s, cancelled, deadline);
                            // The marker is written only after publish returns; if publish throws
                            // there is no marker, so a retry publishes again.
                            candidate.publish(catalog, root);
                            var saved = new JsonObject();
                            saved.addProperty("package_hash", candidate.packageHash);
                            Catalog.atomicWrite(marker, saved.toString());
                        }
                    }
                    // The publish reply drops the preview image and reports that nothing was
                    // delivered yet; give_creation does delivery.
                    out.remove("preview_png");
                    out.addProperty("published", true);
                    out.addProperty("delivered", false);
                }
                yield out;
            }
            case "give_creation" -> {
                var catalog = onGame(s, cancelled, deadline, () -> GameServices.get(s.game).catalog);
                var id = required(args, "id");
                var delivery = required(args, "delivery_id");
                // Allows 8 to 100 characters from letters, digits, _ and -: "order_0001" passes,
                // "abc" fails.
                if (!delivery.matches("[A-Za-z0-9_-]{8,100}")) {
                    throw new IllegalArgumentException("delivery_id must contain 8..100 letters, digits, _ or -");
                }
                var discovery = catalog.get(id);
                if (discovery == null) throw new IllegalArgumentException("Creation not found");
                // Only the UUID is kept, so the later delivery step looks the player up again on
                // the game thread.
                var owner = onGame(s, cancelled, deadline, () -> player(s.game, args).getUUID());
                var root = s.game.getWorldPath(LevelResource.ROOT).resolve("drasafen");
                // The receipt file is named by the hash of delivery_id, so each id maps to exactly
                // one file.
                var receipt = root.resolve("mcp-deliveries").resolve(Discovery.hash(delivery) + ".json");
                synchronized (catalog) {
                    // A receipt for the same creation and player is returned flagged
                    // duplicate_prevented without giving again, even while it is still pending; a
                    // receipt for another target is an error.
                    if (Files.exists(receipt)) {
                        var old = JsonParser.parseString(Files.readString(receipt)).getAsJsonObject();
                        if (!id.equals(old.get("creation_id").getAsString())
                                || !owner.toString().equals(old.get("player_uuid").getAsString())) {
                            throw new IllegalArgumentException("delivery_id already used for another target");
                        }
                        old.addProperty("duplicate_prevented", true);
                        yield old;
                    }
                    check(s, cancelled, deadline);
                    // The receipt is recorded before delivery so a retry with the same delivery_id never gives twice.
                    var saved = new JsonObject();
                    saved.addProperty("creation_id", id);
                    saved.addProperty("player_uuid", owner.toString());
                    saved.addProperty("delivery_status", "pending");
                    Catalog.atomicWrite(receipt, saved.toString());
                }
                // If the player has left, or the request stops before this runs, the receipt stays
                // pending and the exception reaches the caller.
                var delivered = onGame(s, cancelled, deadline, () -> {
                    var p = s.game.getPlayerList().getPlayer(owner);
                    if (p == null) throw new IllegalStateException("Player left; delivery status is uncertain. Inspect before using a new delivery_id");
                    var stack = Stacks.create(discovery);
                    // Inventory.add shrinks the stack by what fits; any remainder is dropped as an
                    // item entity half a block above the player's position.
                    p.getInventory().add(stack);
                    if (!stack.isEmpty()) BridgeVersion.level(p).addFreshEntity(new ItemEntity(BridgeVersion.level(p), p.getX(), p.getY() + .5, p.getZ(), stack));
                    // Marks the inventory changed and broadcasts the open menu so the client sees
                    // the new item.
                    p.getInventory().setChanged();
                    p.containerMenu.broadcastChanges();
                    ResearchState.get(s.game).discovered(p, discovery, true);
                    NativeApi.message(p, Component.literal(discovery.readableName() + " created through the MCP harness."), false);
                    return true;
                });
                var out = new JsonObject();
                out.addProperty("creation_id", id);
                out.addProperty("player_uuid", owner.toString());
                // The action either returns true or throws, so a receipt reaching this write is
                // always marked delivered; this write, outside the lock, replaces the pending one.
                out.addProperty("delivery_status", delivered ? "delivered" : "pending");
                Catalog.atomicWrite(receipt, out.toString());
                yield out;
            }
            case "list_creations" -> {
                var catalog = onGame(s, cancelled, deadline, () -> GameServices.get(s.game).catalog);
                var out = new JsonArray();
                // offset defaults to 0 and allows 0..100000; limit defaults to 20 and allows
                // 1..50. Out-of-range values are rejected, not clamped.
                for (var d : catalog.page(string(args, "search", ""), "", null,
                        integer(args, "offset", 0, 0, 100_000), integer(args, "limit", 20, 1, 50))) {
                    var row = new JsonObject();
                    row.addProperty("id", d.id());
                    row.addProperty("name", d.readableName());
                    row.addProperty("family", d.family());
                    out.add(row);
                }
                yield out;
            }
            case "get_creation" -> {
                var catalog = onGame(s, cancelled, deadline, () -> GameServices.get(s.game).catalog);
                var d = catalog.get(required(args, "id"));
                if (d == null) throw new IllegalArgumentException("Creation not found");
                // Returns the whole record as serialized by the shared Gson instance.
                yield JSON.toJsonTree(d);
            }
            default -> throw new IllegalArgumentException("Unknown creation-harness operation: " + operation);
        };
        var result = new JsonObject();
        result.addProperty("ok", true);
        result.add("data", value);
        return result;
    }

    /**
     * An empty name is accepted only when exactly one player is online. Otherwise the first player
     * whose scoreboard name matches ignoring case, or whose UUID string matches exactly, is
     * chosen.
     */
    private static ServerPlayer player(MinecraftServer server, JsonObject args) {
        var name = string(args, "player", "");
        if (name.isEmpty()) {
            var players = server.getPlayerList().getPlayers();
            if (players.size() == 1) return players.getFirst();
            throw new IllegalArgumentException("Specify a player name or UUID; " + players.size() + " players online");
        }
        for (var p : server.getPlayerList().getPlayers()) {
            if (p.getScoreboardName().equalsIgnoreCase(name) || p.getStringUUID().equals(name)) return p;
        }
        throw new IllegalArgumentException("Player is not online: " + name);
    }

    /**
     * Absent, null or whitespace-only values are all rejected.
     */
    private static String required(JsonObject args, String key) {
        var value = string(args, key, "");
        if (value.isBlank()) throw new IllegalArgumentException("Missing " + key);
        return value;
    }

    /**
     * A JSON null counts as absent; an object or array value throws from getAsString.
     */
    private static String string(JsonObject args, String key, String fallback) {
        return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsString() : fallback;
    }

    /**
     * The value must be finite, whole and within min..max: 20.0 gives 20, while 20.5 or 51 for
     * limit are rejected.
     */
    private static int integer(JsonObject args, String key, int fallback, int min, int max) {
        var value = args.has(key) ? args.get(key).getAsDouble() : fallback;
        if (!Double.isFinite(value) || value != (int) value || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be an integer in " + min + ".." + max);
        }
        return (int) value;
    }

    /**
     * Holds everything one start creates; stop and the failure path in start release the server
     * and pool together.
     */
    private static final class Session {
        final MinecraftServer game;
        final HttpServer http;
        final ThreadPoolExecutor workers;
        final Path file;
        final String token;
        final byte[] authorization;
        volatile boolean active = true;

        Session(MinecraftServer game) throws Exception {
            this.game = game;
            // Listens on loopback only, on a port the system picks, with a backlog of 8.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
            // Two fixed daemon threads and a queue of 8; AbortPolicy rejects work beyond that
            // instead of growing the queue, and daemon threads do not keep the JVM alive.
            workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
                    r -> {
                        var t = new Thread(r, "Imagine-agent");
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());
            // 32 random bytes encode to a 43-character unpadded URL-safe Base64 token.
            var random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            // Expected Authorization header bytes, built once for the comparison in handle.
            authorization = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
            // The path is fixed, so each start writes the same file in the config directory.
            file = FabricLoader.getInstance().getConfigDir().resolve("imagine-mcp-session.json").toAbsolutePath();
        }
    }
}
