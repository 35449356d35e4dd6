/*
 * Tests the agent bridge over loopback HTTP. Setup starts a host, enables the bridge with /ic mcp
 * start and reads its URL and bearer token from the session file. Each test posts
 * {"operation","arguments"} and reads {"ok", "data" or "error"}. The tests share one host but run
 * in no fixed order, so those that need a published creation call published(), which always
 * publishes the same draft under one request_id and relies on publishing again returning the same
 * answer. refusals checks the HTTP status for each rejected request. stop checks that shutting
 * down removes the session file, and puts back the game directory saved before start.
 */
package dev.drasafen.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.Stacks;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The agent bridge over real HTTP on loopback, after the owner types /ic mcp start in the single-player start. */
class AgentBridgeTest {
    @TempDir static Path dir;
    static Path gameDir;
    static Host host;
    static URI url;
    static String token;
    /**
     * Sends every request over HTTP/1.1.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * A minimal behavior whose onEvent always returns false; it is both the drafts' program source
     * and the compile input whose hash compileJava checks.
     */
    static final String BEHAVIOR = "import dev.drasafen.runtime.*;\npublic class Behavior implements DiscoveryBehavior {"
            + " public boolean onEvent(BehaviorContext c) throws Exception { return false; } }";

    @BeforeAll static void start() throws Exception {
        // Saved before Host.start so that stop can set it back.
        gameDir = FabricLoader.getInstance().getGameDir();
        host = Host.start(dir);
        assertTrue(String.join("\n", host.run("/ic mcp start")).contains("harness enabled"));
        var session = JsonParser.parseString(Files.readString(dir.resolve("config/imagine-mcp-session.json"))).getAsJsonObject();
        url = URI.create(session.get("url").getAsString());
        token = session.get("token").getAsString();
        assertEquals(43, token.length());
    }

    @AfterAll static void stop() {
        host.close();
        // Checked after close: the server's shutdown must delete the session file.
        assertFalse(Files.exists(dir.resolve("config/imagine-mcp-session.json")), "stopping the server removes the session file");
        FabricLoader.getInstance().setGameDir(gameDir);
    }

    /**
     * Returns a builder so that tests can replace a header, the URI or the method before sending;
     * setHeader replaces a header, while header adds one.
     */
    static HttpRequest.Builder post(String body) {
        return HttpRequest.newBuilder(url).header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The whole answer of one operation (HTTP 200 always). */
    static JsonObject answer(String operation, JsonObject arguments) throws Exception {
        var body = new JsonObject();
        body.addProperty("operation", operation);
        body.add("arguments", arguments);
        var response = send(post(body.toString()));
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    static JsonElement ok(String operation, String arguments) throws Exception {
        var out = answer(operation, JsonParser.parseString(arguments).getAsJsonObject());
        assertTrue(out.get("ok").getAsBoolean(), out.toString());
        return out.get("data");
    }

    static String failure(String operation, JsonObject arguments) throws Exception {
        var out = answer(operation, arguments);
        assertFalse(out.get("ok").getAsBoolean(), out.toString());
        return out.get("error").getAsString();
    }

    /** A minimal authored package, in the shape the harness schema asks for. */
    static JsonObject draft(String requestId) {
        var program = new JsonObject();
        program.addProperty("apiVersion", 2);
        program.addProperty("source", BEHAVIOR);
        // The palette and rows are built by repetition, and the regex strips the last comma: 16
        // grey entries, and 16 rows of sixteen 1s.
        var authored = JsonParser.parseString("""
                {"intent":{"goal":"A lantern that hums.","requirements":["It hums."],"invariants":[],"dependencies":[]},
                 "connection":"Test.","concept":"Humming Lantern","tagline":"A humming lantern.","construction":"A metal casing.",
                 "form":"device","tags":["test","lantern"],"power":1,"functionPlan":"Does nothing yet.","implementation":"java",
                 "appearance":"A grey square.","surface":"","stats":null,"held":null,"assembly":null,"rewards":[],
                 "traits":{"food":null,"armor":null,"consumable":null,"block":null,"mob":null},
                 "pixels":{"plan":"grey square","palette":[%s],"rows":[%s],"armor":null}}"""
                .formatted(("\"#808080\",".repeat(16)).replaceAll(",$", ""),
                        ("\"1111111111111111\",".repeat(16)).replaceAll(",$", ""))).getAsJsonObject();
        // Gson stores a null element as JsonNull, so clientSource is sent as an explicit null.
        program.add("clientSource", null);
        program.addProperty("instructions", "");
        program.addProperty("scale", 1);
        program.add("seat", JsonParser.parseString("[0.5,0.5,0.5]"));
        authored.add("program", program);
        var args = new JsonObject();
        args.addProperty("request", "a lantern that hums");
        args.addProperty("request_id", requestId);
        args.add("authored", authored);
        return args;
    }

    /** Publishes the shared creation (publishing again is idempotent) and returns its id. */
    static String published() throws Exception {
        // Always the same request_id and package; preview returns the package_hash, which publish
        // requires as expected_hash.
        var args = draft("lantern-0001");
        args.addProperty("expected_hash", ok("preview_creation", args.toString()).getAsJsonObject().get("package_hash").getAsString());
        return ok("publish_creation", args.toString()).getAsJsonObject().get("creation_id").getAsString();
    }

    @Test void status() throws Exception {
        var data = ok("status", "{}").getAsJsonObject();
        assertEquals("26.3", data.get("minecraft_version").getAsString());
        assertTrue(data.get("server_tick").getAsInt() >= 0);
        assertEquals("item_creation_harness", data.get("scope").getAsString());
        // The first player listed is the single-player Player.
        var player = data.getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Player", player.get("name").getAsString());
        assertEquals(host.player().getStringUUID(), player.get("uuid").getAsString());
    }

    @Test void harness() throws Exception {
        var data = ok("harness", "{\"request\":\"a lantern that hums\"}").getAsJsonObject();
        assertTrue(data.get("input").getAsString().contains("a lantern that hums"));
        assertTrue(data.get("instructions").getAsString().contains("ENGINE CAPABILITIES"));
        assertTrue(data.getAsJsonObject("schema").getAsJsonObject("properties").has("program"));
        assertTrue(data.has("capabilities") && data.has("reference_context") && data.get("reference_images").isJsonArray());
        // harness must answer without making a provider request.
        assertFalse(data.get("provider_request_made").getAsBoolean());
    }

    @Test void lookupJava() throws Exception {
        var text = ok("lookup_java", "{\"class_name\":\"dev.drasafen.runtime.BehaviorContext\",\"members\":[\"player\"]}").getAsString();
        assertTrue(text.contains("net.minecraft.server.level.ServerPlayer player"), text);
        var args = JsonParser.parseString("{\"class_name\":\"dev.drasafen.runtime.BehaviorContext\",\"members\":[]}").getAsJsonObject();
        // Thirteen filters, one over the limit of 12.
        for (int i = 0; i < 13; i++) args.getAsJsonArray("members").add("m" + i);
        assertEquals("At most 12 member filters", failure("lookup_java", args));
    }

    @Test void compileJava() throws Exception {
        var source = new JsonObject();
        source.addProperty("source", BEHAVIOR);
        var data = ok("compile_java", source.toString()).getAsJsonObject();
        assertTrue(data.get("compiled").getAsBoolean());
        assertFalse(data.get("gameplay_verified").getAsBoolean());
        assertEquals(Discovery.hash(BEHAVIOR), data.get("source_sha256").getAsString());
        var visual = ok("compile_java", "{\"side\":\"client\",\"source\":\"public class Visual implements dev.drasafen.runtime.VisualBehavior"
                + " { public void onEvent(dev.drasafen.runtime.VisualContext c) {} }\"}").getAsJsonObject();
        assertEquals("client", visual.get("side").getAsString());
        source.addProperty("source", "class Broken {");
        assertTrue(failure("compile_java", source).startsWith("Java compilation failed"));
    }

    @Test void previewCreation() throws Exception {
        var data = ok("preview_creation", draft("preview-0001").toString()).getAsJsonObject();
        assertEquals("Humming Lantern", data.get("name").getAsString());
        assertEquals("device", data.get("family").getAsString());
        assertEquals(64, data.get("creation_id").getAsString().length());
        assertTrue(data.get("compiled").getAsBoolean());
        byte[] png = Base64.getDecoder().decode(data.get("preview_png").getAsString());
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        // A preview publishes nothing.
        assertFalse(ok("list_creations", "{}").toString().contains(data.get("creation_id").getAsString()));
    }

    @Test void publishCreation() throws Exception {
        var args = draft("publish-0001");
        // A hash that does not match the draft is refused with "Draft differs".
        args.addProperty("expected_hash", "0".repeat(64));
        assertTrue(failure("publish_creation", args).startsWith("Draft differs"));
        args.addProperty("expected_hash", ok("preview_creation", args.toString()).getAsJsonObject().get("package_hash").getAsString());
        var data = ok("publish_creation", args.toString()).getAsJsonObject();
        assertTrue(data.get("published").getAsBoolean());
        assertFalse(data.get("delivered").getAsBoolean());
        assertFalse(data.has("preview_png"));
        // Publishing the same arguments again must return equal data.
        assertEquals(data, ok("publish_creation", args.toString()), "publishing again is idempotent");
        var id = data.get("creation_id").getAsString();
        assertTrue(Files.exists(dir.resolve("world/drasafen/mcp-publications/" + id + ".json")));
        assertEquals("Humming Lantern", ok("get_creation", "{\"id\":\"" + id + "\"}").getAsJsonObject().get("name").getAsString());
        // The same request_id with another package is refused.
        args.getAsJsonObject("authored").addProperty("concept", "Other Lantern");
        args.addProperty("expected_hash", ok("preview_creation", args.toString()).getAsJsonObject().get("package_hash").getAsString());
        assertTrue(failure("publish_creation", args).startsWith("request_id already belongs"));
    }

    @Test void giveCreation() throws Exception {
        var id = published();
        // delivery_id keys deliveries, so a repeated id gives nothing more.
        var args = JsonParser.parseString("{\"id\":\"" + id + "\",\"delivery_id\":\"delivery-0001\"}").getAsJsonObject();
        var data = ok("give_creation", args.toString()).getAsJsonObject();
        assertEquals("delivered", data.get("delivery_status").getAsString());
        assertEquals(host.player().getStringUUID(), data.get("player_uuid").getAsString());
        assertEquals(1, held(id));
        assertNotNull(host.awaitMessage("Humming Lantern created through the MCP harness.", java.time.Duration.ofSeconds(5)));
        args.addProperty("player", "Player");
        // Naming the player explicitly still counts as the same delivery_id.
        assertTrue(ok("give_creation", args.toString()).getAsJsonObject().get("duplicate_prevented").getAsBoolean());
        assertEquals(1, held(id), "a repeated delivery_id gives nothing more");
        // "bad" fails the delivery_id format check before any delivery.
        args.addProperty("delivery_id", "bad");
        assertTrue(failure("give_creation", args).startsWith("delivery_id must"));
        // A fresh delivery_id, so that the offline player is the only fault left.
        args.addProperty("delivery_id", "delivery-0002");
        args.addProperty("player", "Nobody");
        assertEquals("Player is not online: Nobody", failure("give_creation", args));
    }

    static int held(String id) {
        // Adds up the stack counts of every inventory slot whose discovery has this id, on the
        // server thread.
        return host.onServer(() -> {
            int count = 0;
            var inventory = host.player().getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                var definition = Stacks.definition(inventory.getItem(i));
                if (definition != null && definition.id().equals(id)) count += inventory.getItem(i).getCount();
            }
            return count;
        });
    }

    @Test void listCreations() throws Exception {
        var id = published();
        var rows = ok("list_creations", "{\"search\":\"humming\",\"offset\":0,\"limit\":50}").getAsJsonArray();
        // The row must match exactly, with only the id, name and family fields.
        assertTrue(rows.contains(JsonParser.parseString("{\"id\":\"" + id + "\",\"name\":\"Humming Lantern\",\"family\":\"device\"}")), rows.toString());
        assertEquals(0, ok("list_creations", "{\"search\":\"no such thing\"}").getAsJsonArray().size());
        assertTrue(failure("list_creations", JsonParser.parseString("{\"limit\":51}").getAsJsonObject()).startsWith("limit must"));
    }

    @Test void getCreation() throws Exception {
        var id = published();
        var data = ok("get_creation", "{\"id\":\"" + id + "\"}").getAsJsonObject();
        assertEquals(id, data.get("id").getAsString());
        assertEquals("mcp/external-author", data.get("model").getAsString());
        // Index 1 of parents holds the request text.
        assertEquals("a lantern that hums", data.getAsJsonArray("parents").get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("Creation not found", failure("get_creation", JsonParser.parseString("{\"id\":\"missing\"}").getAsJsonObject()));
    }

    @Test void refusals() throws Exception {
        String status = "{\"operation\":\"status\"}";
        // A wrong token and a missing Authorization header both get 401.
        assertEquals(401, send(post(status).setHeader("Authorization", "Bearer wrong")).statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(status))).statusCode());
        // The same port reached through the name localhost, or a request carrying an Origin
        // header, gets 403.
        assertEquals(403, send(post(status).uri(URI.create(url.toString().replace("127.0.0.1", "localhost")))).statusCode());
        assertEquals(403, send(post(status).header("Origin", "http://127.0.0.1")).statusCode());
        // A longer path gets 404, GET gets 405 and a non-JSON content type gets 415.
        assertEquals(404, send(post(status).uri(URI.create(url + "x"))).statusCode());
        assertEquals(405, send(post(status).GET()).statusCode());
        assertEquals(415, send(post(status).setHeader("Content-Type", "text/plain")).statusCode());
        // Spaces are one byte each, so this body is exactly one byte over MAX_BYTES.
        assertEquals(413, send(post(" ".repeat(AgentBridge.MAX_BYTES + 1))).statusCode());
        // Valid JSON that is not an object gets 400.
        assertEquals(400, send(post("[1]")).statusCode());
        // An unknown operation still gets 200, and the error is in the body.
        var answer = send(post("{\"operation\":\"nope\"}"));
        assertEquals(200, answer.statusCode());
        assertEquals("{\"ok\":false,\"error\":\"Unknown creation-harness operation: nope\"}", answer.body());
    }
}
