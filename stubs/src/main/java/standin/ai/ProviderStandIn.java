// Stand-in for the AI provider's HTTP API (OpenAI Responses shape) for local runs and tests.
// It is not a real model: every answer is built from the request itself (its schema, the
// player's words, the class the instructions name, the registry ids the request offers).
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProviderStandIn implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService pool;

    private ProviderStandIn(HttpServer server, ExecutorService pool) { this.server = server; this.pool = pool; }

    /** Serves on 127.0.0.1:port (default 8765) until the process is killed. */
    public static void main(String[] args) throws IOException {
        ProviderStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("AI provider stand-in listening on " + standIn.baseUrl());
    }

    /** Starts the server on a loopback port; 0 picks a free one. */
    public static ProviderStandIn start(int port) throws IOException {
        // This serves plain HTTP on the loopback address only, with a backlog of 16 and at most
        // four requests at a time on daemon threads, whereas the hosted API is reached over HTTPS.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "ai-stand-in"); t.setDaemon(true); return t; });
        ProviderStandIn standIn = new ProviderStandIn(server, pool);
        server.createContext("/", standIn::handle);
        server.setExecutor(pool);
        server.start();
        return standIn;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    @Override public void close() { server.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            // Any non-blank bearer token is accepted here; the real service checks the key itself
            // and answers 401 for one it does not know.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, error("Missing or empty API key", "invalid_api_key")); return;
            }
            // The model list is fixed and the same for every key, whereas the real endpoints list
            // what the account can use; under the /api prefix each id gets a vendor prefix and a
            // supported_parameters list.
            if (method.equals("GET") && path.matches("(/api)?/v1/models/?")) {
                JsonArray data = new JsonArray();
                boolean router = path.startsWith("/api/");   // OpenRouter lists vendor/model ids with their parameters
                for (String id : List.of("gpt-5.4-mini", "gpt-5.4", "gpt-4.1-mini")) {
                    JsonObject model = new JsonObject();
                    model.addProperty("id", router ? "openai/" + id : id); model.addProperty("object", "model");
                    if (router) model.add("supported_parameters", JsonParser.parseString("[\"tools\",\"structured_outputs\",\"reasoning\"]"));
                    model.addProperty("created", 1_700_000_000L); model.addProperty("owned_by", "stand-in");
                    data.add(model);
                }
                JsonObject list = new JsonObject(); list.addProperty("object", "list"); list.add("data", data);
                send(exchange, 200, list); return;
            }
            if (!method.equals("POST")) { send(exchange, 404, error("Unknown endpoint " + method + " " + path, "not_found")); return; }
            JsonObject body;
            try { body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject(); }
            catch (RuntimeException bad) { send(exchange, 400, error("Body is not a JSON object", "invalid_json")); return; }
            // Moderation never flags anything: every request gets a single unflagged result with
            // empty categories, however many inputs it has and whatever they hold, while the real
            // endpoint scores each input per category.
            if (path.equals("/v1/moderations")) {
                JsonObject result = new JsonObject(); result.addProperty("flagged", false); result.add("categories", new JsonObject());
                JsonArray results = new JsonArray(); results.add(result);
                JsonObject out = new JsonObject(); out.addProperty("model", "omni-moderation-latest"); out.add("results", results);
                send(exchange, 200, out);
            } else if (path.matches("(/api)?/v1/responses")) {
                JsonObject out = response(body, raw.length);
                dump(body, out);
                send(exchange, 200, out);
            } else send(exchange, 404, error("Unknown endpoint " + path, "not_found"));
        } catch (RuntimeException failure) {
            send(exchange, 500, error("Stand-in failure: " + failure, "server_error"));
        }
    }

    private static JsonObject response(JsonObject request, int requestBytes) {
        String text = answer(request);
        JsonObject part = new JsonObject(); part.addProperty("type", "output_text"); part.addProperty("text", text);
        part.add("annotations", new JsonArray());
        JsonArray content = new JsonArray(); content.add(part);
        JsonObject message = new JsonObject();
        message.addProperty("type", "message"); message.addProperty("id", "msg_standin"); message.addProperty("status", "completed");
        message.addProperty("role", "assistant"); message.add("content", content);
        JsonArray output = new JsonArray(); output.add(message);
        JsonObject usage = new JsonObject();
        // Token counts are estimates, not tokenizer output: a quarter of the request's UTF-8 bytes
        // and of the answer's length in chars, each at least 1. A 1000-byte request with a 60-char
        // answer reports 250, 15 and 265.
        usage.addProperty("input_tokens", Math.max(1, requestBytes / 4)); usage.addProperty("output_tokens", Math.max(1, text.length() / 4));
        usage.addProperty("total_tokens", Math.max(1, requestBytes / 4) + Math.max(1, text.length() / 4));
        JsonObject out = new JsonObject();
        out.addProperty("id", "resp_standin_" + Long.toHexString(System.nanoTime())); out.addProperty("object", "response");
        out.addProperty("status", "completed");
        out.addProperty("model", request.has("model") ? request.get("model").getAsString() : "stand-in");
        out.add("output", output); out.add("usage", usage);
        return out;
    }

    /** With -Dstandin.ai.dump=DIR, each request and its answer are written there (NNN-request.json, NNN-answer.json). */
    private static final java.util.concurrent.atomic.AtomicInteger DUMPED = new java.util.concurrent.atomic.AtomicInteger();
    private static void dump(JsonObject request, JsonObject answer) {
        String dir = System.getProperty("standin.ai.dump");
        if (dir == null || dir.isBlank()) return;
        try {
            java.nio.file.Path folder = java.nio.file.Files.createDirectories(java.nio.file.Path.of(dir));
            String n = String.format("%03d", DUMPED.incrementAndGet());
            java.nio.file.Files.writeString(folder.resolve(n + "-request.json"), request.toString());
            java.nio.file.Files.writeString(folder.resolve(n + "-answer.json"), answer.toString());
        } catch (IOException e) { System.err.println("AI stand-in: cannot dump to " + dir + ": " + e); }
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject(); error.addProperty("message", message); error.addProperty("code", code);
        JsonObject out = new JsonObject(); out.add("error", error); return out;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- Reading the request ------------------------------------------------------------------

    private static final Pattern ID = Pattern.compile("(?<![\\w:.#-])minecraft:[a-z0-9_]+(?![\\w./:-])");
    private static final Pattern CLASS = Pattern.compile("public\\s+(?:final\\s+)?class\\s+(\\w+)\\s+implements\\s+([\\w.]+)\\s*(?:with|\\{)?\\s*"
            + "public\\s+([\\w.\\[\\]]+)\\s+(\\w+)\\s*\\(\\s*([\\w.]+)\\s+(\\w+)\\s*\\)(\\s*throws\\s+[\\w.]*\\w)?");
    /** Labels the mod puts before a player's own request, most specific first. */
    private static final List<String> LABELS = List.of("USER CHANGE:", "CHANGE REQUEST:", "WORLD MOD REQUEST:", "WISH:", "implement exactly");
    private static final Set<String> SMALL = Set.of("a", "an", "the", "of", "and", "or", "to", "with", "in", "on", "for", "that",
            "this", "is", "it", "me", "my", "i", "you", "your", "some", "please", "be", "by", "at", "as", "from");

    /** What one request offers: its texts, the player's own words, registry ids and class declarations. */
    private record Request(List<String> texts, String words, List<String> ids, List<Declaration> classes, List<String> rejected,
                           JsonElement previous, String latest, List<String> notes) {
        /** Whether the feedback on an earlier answer (the user's messages after it) names this word ("stats": also "statistics"). */
        boolean feedbackNames(String name) { return notes.stream().anyMatch(note -> names(note, name)); }
        /** Whether the text names this word, or its plural ("entity": also "entities"). */
        static boolean names(String text, String name) {
            String stem = name.length() > 4 && name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
            String plural = name.endsWith("y") ? name.substring(0, name.length() - 1) + "ies" : name;
            return !text.isEmpty() && Pattern.compile("\\b(" + Pattern.quote(name) + "\\b|" + Pattern.quote(plural) + "\\b|" + Pattern.quote(stem) + ")", Pattern.CASE_INSENSITIVE).matcher(text).find();
        }
        /** The value the last answer gave at this path (null when it gave none or was no JSON). */
        JsonElement previousAt(List<String> path) {
            JsonElement at = previous;
            for (String key : path) at = at != null && at.isJsonObject() ? at.getAsJsonObject().get(key) : null;
            return at == null || at.isJsonNull() ? null : at;
        }
        /** A part the last answer filled and the messages after it name: the engine rejected it, so this answer changes it. */
        boolean rejectedPart(List<String> path) { return !path.isEmpty() && previousAt(path) != null && names(latest, path.getLast()); }
        List<String> wordList() {
            List<String> out = new ArrayList<>();
            for (String w : words.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                if (!w.isEmpty() && !SMALL.contains(w) && !out.contains(w)) out.add(w);
            return out;
        }
        String name() {
            List<String> w = wordList();
            StringBuilder out = new StringBuilder();
            for (String word : w.subList(0, Math.min(3, w.size())))
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            return out.isEmpty() ? "Stand-in" : out.toString();
        }
        String sentence() {
            String s = words.isBlank() ? name() : words.strip();
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
            return s.matches(".*[.!?]$") ? s : s + ".";
        }
    }

    /** A class the request's text asks for: name, interface, its one method, and the text just before it. */
    private record Declaration(String name, String type, String returns, String method, String parameterType, String parameter, String throwsClause, String before, String imports) {}

    private static Request read(JsonObject body) {
        List<String> texts = new ArrayList<>(), user = new ArrayList<>(), rejected = new ArrayList<>(), notes = new ArrayList<>();
        Set<String> answered = new LinkedHashSet<>();
        StringBuilder latest = new StringBuilder();
        boolean afterAnswer = false;
        JsonElement previous = null;
        if (body.has("instructions") && body.get("instructions").isJsonPrimitive()) texts.add(body.get("instructions").getAsString());
        JsonElement input = body.get("input");
        if (input != null && input.isJsonPrimitive()) { texts.add(input.getAsString()); user.add(input.getAsString()); }
        else if (input != null && input.isJsonArray()) for (JsonElement element : input.getAsJsonArray()) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("content")) continue;
            JsonObject item = element.getAsJsonObject();
            String role = item.has("role") ? item.get("role").getAsString() : "";
            StringBuilder text = new StringBuilder();
            JsonElement content = item.get("content");
            if (content.isJsonPrimitive()) text.append(content.getAsString());
            else if (content.isJsonArray()) for (JsonElement part : content.getAsJsonArray())
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) text.append(part.getAsJsonObject().get("text").getAsString()).append('\n');
            // An id an earlier answer used and a later message names again was rejected: it goes last.
            if (role.equals("assistant")) {
                afterAnswer = true; latest.setLength(0);
                try { previous = JsonParser.parseString(text.toString()); } catch (RuntimeException notJson) { previous = null; }
                for (Matcher m = ID.matcher(text); m.find(); ) answered.add(m.group());
                continue;
            }
            for (String id : answered) if (text.indexOf(id) >= 0 && !rejected.contains(id)) rejected.add(id);
            texts.add(text.toString());
            if (role.equals("user")) user.add(text.toString());
            if (role.equals("user") && afterAnswer) { latest.append(text).append('\n'); notes.add(text.toString()); }
        }
        String first = user.isEmpty() ? (texts.isEmpty() ? "" : texts.getLast()) : user.getFirst();
        List<String> ids = new ArrayList<>();
        for (String text : texts.reversed()) for (Matcher m = ID.matcher(text); m.find(); ) {
            String line = text.substring(Math.max(text.lastIndexOf('\n', m.start()), 0), m.start());
            int open = line.lastIndexOf('[');   // skip values inside an item's [components]
            boolean component = open > line.lastIndexOf(']') && line.substring(0, open).matches("(?s).*minecraft:[a-z0-9_]+");
            if (!component && !ids.contains(m.group())) ids.add(m.group());
        }
        // Later messages first (list order); then ids written as JSON strings before ids in prose; rejected ids last.
        String all = String.join("\n", texts);
        ids.sort(java.util.Comparator.comparingInt(id -> (rejected.contains(id) ? 2 : 0) + (all.contains("\"" + id) ? 0 : 1)));
        List<Declaration> classes = new ArrayList<>();
        for (String text : texts) for (Matcher m = CLASS.matcher(text); m.find(); )
            classes.add(new Declaration(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7) == null ? "" : m.group(7),
                    text.substring(Math.max(0, m.start() - 100), m.start()).toLowerCase(Locale.ROOT), imports(text.substring(Math.max(0, m.start() - 400), m.start()))));
        return new Request(texts, playerWords(first), ids, classes, rejected, previous, latest.toString(), notes);
    }

    private static String imports(String before) {
        StringBuilder out = new StringBuilder();
        for (Matcher m = Pattern.compile("import\\s+(?:static\\s+)?[\\w.]+(?:\\.\\*)?;").matcher(before); m.find(); ) out.append(m.group()).append('\n');
        return out.toString();
    }

    /** The player's own words: a labelled request, else the ingredient or object names, else the first line. */
    private static String playerWords(String text) {
        String found = null;
        for (String label : LABELS) {
            Matcher m = Pattern.compile(Pattern.quote(label) + "[ \\t]*(\\S[^\\n]*)").matcher(text);
            if (m.find()) { found = m.group(1); break; }
        }
        if (found == null) {
            List<String> names = new ArrayList<>();
            for (Matcher m = Pattern.compile("INGREDIENT DATA: .*?\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text); m.find(); ) names.add(m.group(1));
            if (!names.isEmpty()) found = String.join(" and ", names);
        }
        if (found == null) {
            Matcher m = Pattern.compile("\\bObject: ([^\\n]+)|\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
            if (m.find()) found = m.group(1) != null ? m.group(1) : m.group(2);
        }
        if (found == null) for (String line : text.split("\\R")) if (!line.isBlank()) { found = line; break; }
        if (found == null) return "";
        found = found.replaceAll("\\.?\\s+This is a direct creative-mode design request.*$", "").strip();
        return found.length() > 240 ? found.substring(0, found.lastIndexOf(' ', 240) > 0 ? found.lastIndexOf(' ', 240) : 240) : found;
    }

    // ---- Answering ----------------------------------------------------------------------------

    /** The output_text for one Responses request: schema instance as JSON, or free text. */
    public static String answer(JsonObject body) {
        JsonObject format = body.has("text") && body.getAsJsonObject("text").has("format") ? body.getAsJsonObject("text").getAsJsonObject("format") : null;
        if (body.has("input") && body.get("input").isJsonArray()) for (JsonElement item : body.getAsJsonArray("input"))
            if (item.isJsonObject() && "configuration_update".equals(jsonString(item.getAsJsonObject(), "type"))
                    && item.getAsJsonObject().has("text") && item.getAsJsonObject().getAsJsonObject("text").has("format"))
                format = item.getAsJsonObject().getAsJsonObject("text").getAsJsonObject("format");
        Request request = read(body);
        // Without a JSON schema the reply is a fixed echo of the player's words, not a generated
        // answer; a request with no words gives You said: "nothing at all".
        if (format == null || !format.has("schema")) {
            String said = request.words().isBlank() ? "nothing at all" : request.words();
            return "You said: \"" + said + "\". I hear you, and I will remember it.";
        }
        // Under a schema the instance is built from the schema and the request's own texts, with
        // no model and no randomness, so the same request body yields the same output text; only
        // the response id changes.
        return new Builder(request).value(format.getAsJsonObject("schema"), new ArrayList<>(), null, 0).toString();
    }

    private static String jsonString(JsonObject o, String key) { return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null; }

    /** Builds one instance of a JSON schema from the request. */
    private static final class Builder {
        private final Request request;
        /** Set once the instance holds real model parts: its pixel grid is then the larger atlas. */
        private boolean modelled;
        /** Enum values this answer chose so far, in order; the last one chosen among the current object's properties; the list element being built. */
        private final List<String> chosen = new ArrayList<>();
        private String siblingChoice;
        private int element;
        /** How many directions each object holds so far (its path), so that the next one is perpendicular. */
        private final java.util.Map<String, Integer> unitVectors = new java.util.HashMap<>(), points = new java.util.HashMap<>();
        Builder(Request request) { this.request = request; }

        JsonElement value(JsonObject s, List<String> path, JsonObject siblings, int index) {
            if (s.has("const")) return s.get("const").deepCopy();
            if (s.has("enum")) {
                if (s.getAsJsonArray("enum").isEmpty()) return JsonNull.INSTANCE;
                JsonElement v = named(s.getAsJsonArray("enum"), path).deepCopy();
                if (v.isJsonPrimitive()) chosen.add(v.getAsString());
                return v;
            }
            if (s.has("anyOf") || s.has("oneOf")) {
                JsonArray choices = s.getAsJsonArray(s.has("anyOf") ? "anyOf" : "oneOf");
                // An optional part stays null unless the player's words name it (a "block" wish fills the block part),
                // or the feedback on an earlier answer asks for it ("Placed objects need an assembly"). One the last answer
                // filled and the feedback rejects ("Only entities have mob traits") is dropped, unless the words name it:
                // then it stays and the kind changes to the one the feedback allows it for (see named).
                boolean rejected = request.rejectedPart(path);
                boolean wanted = !path.isEmpty() && (said(path.getLast()) || !rejected && request.feedbackNames(path.getLast()));
                JsonElement chosen = choices.get(0);
                for (JsonElement c : choices) if ("null".equals(jsonString(c.getAsJsonObject(), "type"))) { if (!wanted) return JsonNull.INSTANCE; }
                    else if (chosen == choices.get(0) && "null".equals(jsonString(chosen.getAsJsonObject(), "type"))) chosen = c;
                JsonObject merged = s.deepCopy(); merged.remove("anyOf"); merged.remove("oneOf");
                for (var e : chosen.getAsJsonObject().entrySet()) merged.add(e.getKey(), e.getValue());
                return value(merged, path, siblings, index);
            }
            if (s.has("allOf")) {
                JsonObject merged = s.deepCopy(); merged.remove("allOf");
                for (JsonElement part : s.getAsJsonArray("allOf")) for (var e : part.getAsJsonObject().entrySet())
                    if (e.getValue().isJsonObject() && merged.has(e.getKey()) && merged.get(e.getKey()).isJsonObject())
                        e.getValue().getAsJsonObject().entrySet().forEach(p -> merged.getAsJsonObject(e.getKey()).add(p.getKey(), p.getValue()));
                    else merged.add(e.getKey(), e.getValue());
                return value(merged, path, siblings, index);
            }
            String type = "string";
            JsonElement t = s.get("type");
            if (t != null && t.isJsonArray()) {
                for (JsonElement option : t.getAsJsonArray()) if (option.getAsString().equals("null")) return JsonNull.INSTANCE;
                type = t.getAsJsonArray().get(0).getAsString();
            } else if (t != null) type = t.getAsString();
            else if (s.has("properties")) type = "object";
            else if (s.has("items")) type = "array";
            String key = path.isEmpty() ? "" : path.getLast();
            return switch (type) {
                case "object" -> object(s, path);
                case "array" -> array(s, path);
                case "integer", "number" -> number(s, key, type.equals("integer"));
                case "boolean" -> new JsonPrimitive(false);
                case "null" -> JsonNull.INSTANCE;
                default -> new JsonPrimitive(string(s, path, siblings, index));
            };
        }

        /**
         * The option the feedback names when it rejects a part the words name (the kind that allows it: "Only entities
         * have mob traits" makes an entity), else the option the player's words name, else the first (in a list: the
         * options listed for a value chosen before, in turn).
         */
        JsonElement named(JsonArray options, List<String> path) {
            if (request.previousAt(path) != null)
                for (JsonElement option : options)
                    if (option.isJsonPrimitive() && Request.names(allowing(), option.getAsString())) return option;
            for (JsonElement option : options) if (option.isJsonPrimitive() && said(option.getAsString())) return option;
            List<String> run = listed(options);   // the elements of a list take the options listed for a value chosen before, in turn
            return run.isEmpty() ? options.get(0) : new JsonPrimitive(run.get(element % run.size()));
        }

        /** The options the texts list under a value this answer chose ("head: head_front, head_side, ..." up to the sentence's end), in order. */
        List<String> listed(JsonArray options) {
            Set<String> names = new LinkedHashSet<>();
            for (JsonElement o : options) if (o.isJsonPrimitive()) names.add(o.getAsString());
            for (String c : new LinkedHashSet<>(chosen.reversed())) for (String text : request.texts())
                for (Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(c) + "\\s*:\\s*([^\\n]*?)(?:\\.\\s|\\n|$)").matcher(text); m.find(); ) {
                    List<String> run = new ArrayList<>();
                    for (Matcher w = Pattern.compile("[\\w-]+").matcher(m.group(1)); w.find(); ) if (names.contains(w.group()) && !run.contains(w.group())) run.add(w.group());
                    if (!run.isEmpty()) return run;
                }
            return List.of();
        }

        /** The size the texts give a value after its name in the same sentence ("body_side 8x24", "16 wide x 24 tall"): {width, height}, or null. */
        int[] size(String value) {
            for (String text : request.texts())
                for (Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(value) + "(?![\\w-])([^\\n]*?)(?:\\.\\s|\\n|$)").matcher(text); m.find(); ) {
                    Matcher d = Pattern.compile("(\\d+)\\s*(?:wide\\s*)?x\\s*(\\d+)").matcher(m.group(1));
                    if (d.find()) return new int[]{Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2))};
                }
            return null;
        }

        /** The feedback messages on earlier answers that reject a part of the last one the player's words name (one the answer keeps). */
        String allowing() {
            if (allowing == null) {
                Set<String> filled = request.previous() == null ? Set.of() : parts(request.previous());
                allowing = String.join("\n", request.notes().stream().filter(m -> filled.stream().anyMatch(k -> said(k) && Request.names(m, k))).toList());
            }
            return allowing;
        }
        private String allowing;
        /** The keys of the parts a JSON value fills (not null), at any depth. */
        private static Set<String> parts(JsonElement e) {
            Set<String> out = new LinkedHashSet<>();
            if (e.isJsonObject()) for (var p : e.getAsJsonObject().entrySet()) if (!p.getValue().isJsonNull()) { out.add(p.getKey()); out.addAll(parts(p.getValue())); }
            if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.addAll(parts(x));
            return out;
        }

        /** Whether the player's own words name this (a word, or its singular). */
        boolean said(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            for (String w : request.wordList()) if (w.equals(n) || w.equals(n + "s") || w.equals(n + "es")) return true;
            return false;
        }

        JsonObject object(JsonObject s, List<String> path) {
            JsonObject out = new JsonObject(), properties = s.has("properties") ? s.getAsJsonObject("properties") : new JsonObject();
            Set<String> required = new LinkedHashSet<>();
            if (s.has("required")) s.getAsJsonArray("required").forEach(r -> required.add(r.getAsString()));
            String outerChoice = siblingChoice;
            siblingChoice = null;
            for (var property : properties.entrySet()) if (required.contains(property.getKey())) {
                List<String> child = new ArrayList<>(path); child.add(property.getKey());
                JsonElement v = value(property.getValue().getAsJsonObject(), child, properties, 0);
                out.add(property.getKey(), v);
                if (property.getValue().getAsJsonObject().has("enum") && v.isJsonPrimitive()) siblingChoice = v.getAsString();
                if (property.getKey().equals("parts") && v.isJsonArray() && !v.getAsJsonArray().isEmpty()) modelled = true;
            }
            siblingChoice = outerChoice;
            return out;
        }

        JsonArray array(JsonObject s, List<String> path) {
            JsonObject items = s.has("items") && s.get("items").isJsonObject() ? s.getAsJsonObject("items") : new JsonObject();
            int min = s.has("minItems") ? s.get("minItems").getAsInt() : 0, max = s.has("maxItems") ? s.get("maxItems").getAsInt() : Integer.MAX_VALUE;
            int count = min;
            // An array of things named by registry id grants one of them when the request offers ids, unless the feedback on
            // an earlier answer names the array ("Only the drops policy has explicit drop entries").
            if (count == 0 && max > 0 && !request.ids().isEmpty() && items.has("properties") && (path.isEmpty() || !request.feedbackNames(path.getLast())))
                for (String k : items.getAsJsonObject("properties").keySet()) if (isIdKey(k)) count = 1;
            // Objects keyed by an enum: one for each option the texts list under a value chosen before ("head: head_front, head_side, ...").
            if (items.has("properties")) for (var p : items.getAsJsonObject("properties").entrySet())
                if (p.getValue().isJsonObject() && p.getValue().getAsJsonObject().has("enum"))
                    count = Math.max(count, Math.min(max, listed(p.getValue().getAsJsonObject().getAsJsonArray("enum")).size()));
            JsonArray out = new JsonArray();
            if (items.has("pattern")) {
                // Rows of a grid whose size the texts give for the option chosen beside it ("body_side 8x24"), else a square one.
                int[] size = siblingChoice == null ? null : size(siblingChoice);
                List<String> grid = size != null && size[1] >= min && size[1] <= max ? paint(items.get("pattern").getAsString(), size[0], size[1]) : null;
                if (grid == null) grid = grid(items.get("pattern").getAsString(), modelled ? Math.min(max, 64) : count, count);
                if (grid != null) { grid.forEach(out::add); return out; }
            }
            if (min == 3 && max == 3 && !path.isEmpty() && items.has("minimum") && items.has("maximum")
                    && items.get("minimum").getAsDouble() >= -1 && items.get("maximum").getAsDouble() <= 1) {
                // Three numbers within [-1, 1] are a direction: a unit axis, and sibling directions are perpendicular.
                int n = unitVectors.merge(String.join(".", path.subList(0, path.size() - 1)), 1, Integer::sum) - 1;
                for (int axis = 0; axis < 3; axis++) out.add(axis == (n + 1) % 3 ? 1 : 0);
                return out;
            }
            if (min == 3 && max == 3 && !path.isEmpty() && "number".equals(jsonString(items, "type"))) {
                // Three numbers are a point: sibling points of one object (a grip and a support) are kept apart.
                int n = points.merge(String.join(".", path.subList(0, path.size() - 1)), 1, Integer::sum) - 1;
                for (int axis = 0; axis < 3; axis++) {
                    double v = number(items, path.getLast(), false).getAsDouble() + (axis == 1 ? 4 * n : 0);
                    if (items.has("maximum")) v = Math.min(v, items.get("maximum").getAsDouble());
                    out.add(v == Math.rint(v) ? new JsonPrimitive((long) v) : new JsonPrimitive(v));
                }
                return out;
            }
            if (min == max && !path.isEmpty()) {
                JsonArray slots = slots(path.getLast(), min, items);
                if (slots != null) return slots;
            }
            int outerElement = element;
            for (int i = 0; i < count; i++) {
                this.element = i;
                JsonElement element = value(items, path, null, i);
                if (s.has("uniqueItems") && s.get("uniqueItems").getAsBoolean() && out.contains(element) && element.isJsonPrimitive())
                    element = new JsonPrimitive(element.getAsString() + (i + 1));
                out.add(element);
            }
            this.element = outerElement;
            return out;
        }

        /** A fixed-length array whose slots the instructions name ("[parent,face,u,v]") and give values for ("parent=-1"). */
        JsonArray slots(String key, int n, JsonObject items) {
            String all = String.join("\n", request.texts());
            Matcher names = Pattern.compile("\\b" + Pattern.quote(key) + "\\b[^\\[\\]\\n]{0,80}\\[([A-Za-z]\\w*(?:\\s*,\\s*[A-Za-z]\\w*)+)]").matcher(all);
            if (!names.find()) return null;
            String[] slots = names.group(1).split("\\s*,\\s*");
            if (slots.length != n) return null;
            JsonArray out = new JsonArray();
            for (String slot : slots) {
                Matcher given = Pattern.compile("\\b" + Pattern.quote(slot) + "\\s*=\\s*(-?\\d+(?:\\.\\d+)?)\\b").matcher(all);
                if (!given.find()) return null;
                double v = Double.parseDouble(given.group(1));
                if (items.has("minimum") && v < items.get("minimum").getAsDouble() || items.has("maximum") && v > items.get("maximum").getAsDouble()) return null;
                out.add(v == Math.rint(v) ? new JsonPrimitive((long) v) : new JsonPrimitive(v));
            }
            return out;
        }

        JsonPrimitive number(JsonObject s, String key, boolean integer) {
            double lo = s.has("minimum") ? s.get("minimum").getAsDouble() : Double.NEGATIVE_INFINITY;
            double hi = s.has("maximum") ? s.get("maximum").getAsDouble() : Double.POSITIVE_INFINITY;
            if (s.has("exclusiveMinimum")) lo = Math.max(lo, s.get("exclusiveMinimum").getAsDouble() + (integer ? 1 : 1e-3));
            if (s.has("exclusiveMaximum")) hi = Math.min(hi, s.get("exclusiveMaximum").getAsDouble() - (integer ? 1 : 1e-3));
            double v = 1;
            Matcher said = Pattern.compile("\\b(\\d{1,4})\\b").matcher(request.words());
            String last = key.replaceAll("^.*(?=[A-Z])", "").toLowerCase(Locale.ROOT);   // attackDamage: "damage"
            Matcher named = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s+" + Pattern.quote(last) + "\\b|\\b" + Pattern.quote(last) + "\\s+(\\d+(?:\\.\\d+)?)")
                    .matcher(request.words().toLowerCase(Locale.ROOT));
            if (key.toLowerCase(Locale.ROOT).matches(".*(count|amount)") && said.find()) v = Integer.parseInt(said.group(1));
            else if (!last.isEmpty() && named.find()) v = Double.parseDouble(named.group(1) != null ? named.group(1) : named.group(2));   // "7 damage"
            else if (integer && lo > Double.NEGATIVE_INFINITY) v = lo;   // counts, levels and indices start at their minimum
            else if (hi - lo <= 1) v = (lo + hi) / 2;   // fractions such as 0..1 take their middle
            // A value that no earlier rule set stays 1 before this clamp, so a non-integer with
            // minimum 5 and no maximum ends as 5. An integer whose ceiling passes hi is pulled
            // back to floor(hi).
            v = Math.max(lo, Math.min(hi, v));
            if (integer) { v = Math.ceil(v); if (v > hi) v = Math.floor(hi); }
            return v == Math.rint(v) && Math.abs(v) < 1e15 ? new JsonPrimitive((long) v) : new JsonPrimitive(v);
        }

        String string(JsonObject s, List<String> path, JsonObject siblings, int index) {
            String key = path.isEmpty() ? "" : path.getLast(), lower = key.toLowerCase(Locale.ROOT);
            int min = s.has("minLength") ? s.get("minLength").getAsInt() : 0, max = s.has("maxLength") ? s.get("maxLength").getAsInt() : Integer.MAX_VALUE;
            int wordMax = s.has("maxLength") ? max : 40;
            String pattern = s.has("pattern") ? s.get("pattern").getAsString() : null;
            List<String> candidates = new ArrayList<>();
            // A source field gets a class that implements the interface the instructions declare
            // and has an empty method returning a default value, not code that does anything.
            if (lower.endsWith("source")) candidates.add(java(path));
            // Id fields take only the registry ids the request itself offers, ranked by overlap
            // with the player's words, never ids the game knows but the request does not mention.
            if (isIdKey(key)) candidates.addAll(rankedIds());
            if (pattern != null && fits("#808080", pattern, 0, max)) candidates.add(colour(index));
            if (lower.equals("instructions") && siblings != null && siblings.keySet().stream().anyMatch(k -> k.toLowerCase(Locale.ROOT).endsWith("source")))
                candidates.add("");   // the stand-in's code does nothing, so there is nothing to explain
            List<String> words = request.wordList();
            if (siblings == null && wordMax <= 40 && !words.isEmpty()) candidates.add(words.get(index % words.size()) + (index >= words.size() ? String.valueOf(index / words.size() + 1) : ""));
            String name = request.name(), sentence = request.sentence();
            if (lower.matches(".*(name|title|concept|label)") || max <= 60) candidates.add(name);
            candidates.add(sentence);
            candidates.add(String.join("_", words).toLowerCase(Locale.ROOT));
            candidates.add(name);
            if (pattern != null) candidates.addAll(new Rx(pattern).alternatives());
            for (String c : candidates) {
                String fitted = fit(c, min, max);
                if (fits(fitted, pattern, min, max)) return fitted;
            }
            return fit(candidates.getLast(), min, max);
        }

        /** The smallest class the instructions name for this source field: it implements the interface and does nothing. */
        String java(List<String> path) {
            Declaration best = null;
            int bestScore = -1;
            for (Declaration d : request.classes()) {
                int score = d.type().contains(".") ? 8 : 0;   // a fully qualified contract needs no imports
                for (int i = 0; i < path.size(); i++)
                    if (Pattern.compile("\\b" + Pattern.quote(path.get(i).toLowerCase(Locale.ROOT)) + "\\b").matcher(d.before()).find())
                        score += i == path.size() - 1 ? 4 : 2;
                if (score > bestScore) { best = d; bestScore = score; }
            }
            String key = path.getLast();
            if (best == null) return "public class " + Character.toUpperCase(key.charAt(0)) + key.substring(1) + " {\n}\n";
            String returned = switch (best.returns()) {
                case "void" -> "";
                case "boolean" -> " return false;";
                case "int", "long", "short", "byte", "char", "float", "double" -> " return 0;";
                default -> " return null;";
            };
            return best.imports() + "public class " + best.name() + " implements " + best.type() + " {\n    public " + best.returns() + " " + best.method()
                    + "(" + best.parameterType() + " " + best.parameter() + ")" + best.throwsClause() + " {" + returned + " }\n}\n";
        }

        /** Registry ids the request offers, those sharing a word with the player's request first; ids the engine rejected last. */
        List<String> rankedIds() {
            List<String> words = request.wordList(), ids = new ArrayList<>(request.ids());
            ids.sort((a, b) -> Integer.compare(overlap(b, words), overlap(a, words)));
            ids.sort(java.util.Comparator.comparingInt(id -> request.rejected().contains(id) ? 1 : 0));
            return ids;
        }

        private static int overlap(String id, List<String> words) {
            int n = 0;
            for (String part : id.substring(id.indexOf(':') + 1).split("_"))
                for (String w : words) if (part.equals(w) || (Math.min(part.length(), w.length()) >= 4 && (part.startsWith(w) || w.startsWith(part)))) n++;
            return n;
        }

        /** Rows of a square pixel grid when the item pattern allows rows as long as the count: a shaded disc (sprite) or a tile (model atlas). */
        List<String> grid(String pattern, int largest, int smallest) {
            List<String> shapes = new Rx(pattern).alternatives();
            int n = largest, floor = Math.max(smallest, 4);
            while (n >= floor && !hasLength(shapes, n)) n--;
            if (n < floor) return null;
            return paint(pattern, n, n);
        }

        /** w x h rows that fit the pattern (null if they don't): the disc or tile of grid(). */
        List<String> paint(String pattern, int w, int h) {
            List<String> rows = new ArrayList<>();
            double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, r = Math.min(w, h) * 0.38;
            for (int y = 0; y < h; y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < w; x++) {
                    double d = Math.hypot(x - cx, y - cy);
                    if (modelled) row.append(x % 8 == 0 || y % 8 == 0 ? '1' : (x + y) % 8 == 3 ? '3' : '2');   // an opaque material tile
                    else row.append(d > r ? '.' : d > r - 1.2 ? '1' : Math.hypot(x - cx + r / 2.5, y - cy + r / 2.5) < r / 3 ? '3' : '2');
                }
                if (!fits(row.toString(), pattern, 0, Integer.MAX_VALUE)) return null;
                rows.add(row.toString());
            }
            return rows;
        }

        /** Shades of one hue picked from the player's words: index 0 darkest, 1 outline, 2 body, 3 highlight. */
        String colour(int index) {
            // The hue is the request name's hash taken mod 360, so every colour in one answer
            // shares a hue. The index picks the lightness (0.08, 0.22, 0.45, 0.7, then 0.25 plus
            // 0.04 per step), and chroma is scaled by a fixed 0.55.
            double hue = Math.floorMod(request.name().hashCode(), 360), light = switch (index) {
                case 0 -> 0.08; case 1 -> 0.22; case 2 -> 0.45; case 3 -> 0.7; default -> 0.25 + 0.04 * index;
            };
            double chroma = (1 - Math.abs(2 * light - 1)) * 0.55, h = hue / 60, x = chroma * (1 - Math.abs(h % 2 - 1)), m = light - chroma / 2;
            double[] rgb = h < 1 ? new double[]{chroma, x, 0} : h < 2 ? new double[]{x, chroma, 0} : h < 3 ? new double[]{0, chroma, x}
                    : h < 4 ? new double[]{0, x, chroma} : h < 5 ? new double[]{x, 0, chroma} : new double[]{chroma, 0, x};
            return String.format("#%02x%02x%02x", Math.round((rgb[0] + m) * 255), Math.round((rgb[1] + m) * 255), Math.round((rgb[2] + m) * 255));
        }
    }

    private static boolean hasLength(List<String> shapes, int n) { return shapes.stream().anyMatch(a -> a.length() == n); }

    private static boolean isIdKey(String key) { return key.toLowerCase(Locale.ROOT).matches(".*(item|block|remainder)"); }

    private static String fit(String text, int min, int max) {
        String out = text;
        while (!out.isEmpty() && out.codePointCount(0, out.length()) < min) out = out + " " + text;
        if (out.codePointCount(0, out.length()) > max) {
            out = out.substring(0, out.offsetByCodePoints(0, max));
            int cut = out.lastIndexOf(' ');
            if (cut > 0 && cut >= min && cut > max / 2) out = out.substring(0, cut);
        }
        return out.strip().length() >= min ? out.strip() : out;
    }

    private static boolean fits(String text, String pattern, int min, int max) {
        int n = text.codePointCount(0, text.length());
        return n >= min && n <= max && (pattern == null || Pattern.compile(pattern).matcher(text).find());
    }

    /** Shortest strings of a simple regular expression (classes, groups, alternation, quantifiers), one per alternative. */
    private static final class Rx {
        private final String p;
        private int i;
        Rx(String pattern) { p = pattern; }

        List<String> alternatives() {
            try { i = 0; return alternation(); } catch (RuntimeException unsupported) { return List.of(); }
        }

        private List<String> alternation() {
            List<String> out = new ArrayList<>(sequence());
            while (i < p.length() && p.charAt(i) == '|') { i++; out.addAll(sequence()); }
            return out.size() > 8 ? out.subList(0, 8) : out;
        }

        private List<String> sequence() {
            List<String> out = List.of("");
            while (i < p.length() && p.charAt(i) != '|' && p.charAt(i) != ')') {
                List<String> atom = atom();
                int times = quantifier();
                List<String> next = new ArrayList<>();
                for (String head : out) for (String a : atom) if (next.size() < 8) next.add(head + a.repeat(times));
                out = next;
            }
            return out;
        }

        private List<String> atom() {
            char c = p.charAt(i++);
            switch (c) {
                case '^', '$': return List.of("");
                case '.': return List.of("a");
                case '(': {
                    if (p.startsWith("?", i)) i += p.startsWith("?<", i) && !p.startsWith("?<=", i) && !p.startsWith("?<!", i) ? p.indexOf('>', i) - i + 1 : 2;
                    List<String> inner = alternation();
                    i++;
                    return inner;
                }
                case '[': return List.of(String.valueOf(charClass()));
                case '\\': {
                    char e = p.charAt(i++);
                    return List.of(switch (e) { case 'd' -> "0"; case 'w', 'S', 'D' -> "a"; case 's' -> " "; case 'W' -> "-"; case 'b', 'B' -> ""; default -> String.valueOf(e); });
                }
                default: return List.of(String.valueOf(c));
            }
        }

        private char charClass() {
            boolean negate = p.charAt(i) == '^';
            if (negate) i++;
            List<char[]> ranges = new ArrayList<>();
            boolean firstChar = true;
            while (firstChar || p.charAt(i) != ']') {
                firstChar = false;
                char from = p.charAt(i++);
                if (from == '\\') {
                    char e = p.charAt(i++);
                    switch (e) {
                        case 'd' -> { ranges.add(new char[]{'0', '9'}); continue; }
                        case 'w' -> { ranges.add(new char[]{'a', 'z'}); ranges.add(new char[]{'0', '9'}); ranges.add(new char[]{'_', '_'}); continue; }
                        case 's' -> { ranges.add(new char[]{' ', ' '}); continue; }
                        default -> from = e;
                    }
                }
                char to = from;
                if (p.charAt(i) == '-' && p.charAt(i + 1) != ']') { i++; to = p.charAt(i++); if (to == '\\') to = p.charAt(i++); }
                ranges.add(new char[]{from, to});
            }
            i++;
            for (char candidate : "a0A._-# bcdefghijklmnopqrstuvwxyz123456789".toCharArray()) {
                boolean in = ranges.stream().anyMatch(r -> candidate >= r[0] && candidate <= r[1]);
                if (in != negate) return candidate;
            }
            return negate ? '~' : ranges.getFirst()[0];
        }

        /** The least repetition count the quantifier after an atom allows. */
        private int quantifier() {
            if (i >= p.length()) return 1;
            char c = p.charAt(i);
            int times;
            if (c == '?' || c == '*') times = 0;
            else if (c == '+') times = 1;
            else if (c == '{') {
                int end = p.indexOf('}', i);
                times = Integer.parseInt(p.substring(i + 1, end).split(",", -1)[0].strip());
                i = end;
            } else return 1;
            i++;
            if (i < p.length() && (p.charAt(i) == '?' || p.charAt(i) == '+')) i++;
            return times;
        }
    }
}
