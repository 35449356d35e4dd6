/*
 * Reads and writes the AI provider settings JSON, decides which API key applies, and calls the
 * provider APIs to list models and to run a connection test. readSettings parses the file with
 * Discovery.JSON and fills absent values with per-provider defaults, while readApiKey and keyFile
 * choose between the environment and the key file. Every outgoing request passes through send and
 * then route, so the base-URL property redirects model lists and tests alike. selectProvider and
 * save both write the current provider's model and key file into providerProfiles, which is what
 * lets switching back restore them.
 */
package dev.drasafen.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The AI provider settings ({@code drasafen-openai.json}) and the API keys of this installation.
 * A key comes from the provider's environment variable when it is set, otherwise from the key
 * file of the active provider (one file per provider, in the config folder, owner-only). Keys are
 * sent only to the provider's own API. The setup screen uses the instance methods; the provider
 * reads settings and keys through the static ones.
 */
public final class AISetup {
    /** Thrown when generation is requested but no provider or key is set up; the message is shown to players. */
    public static final class RequiredException extends IOException {
        /**
         * The exception has a fixed message and no cause, so callers can show it as it is.
         */
        public RequiredException() {
            super("AI generation is not set up. In singleplayer run /ic ai to connect your AI provider;"
                    + " on a server the owner enables it in config/drasafen-openai.json and provides the key"
                    + " in the provider's environment variable or the keyFile named there.");
        }
    }

    /**
     * Development and test setting: a base URL such as http://127.0.0.1:8765 whose scheme, host
     * and port replace those of every request sent to an AI provider (the path and query are
     * kept). Unset, the real provider hosts are used.
     */
    static final String BASE_URL_PROPERTY = "drasafen.ai.baseUrl";

    /**
     * Both names are resolved against the config directory given to the constructor.
     */
    private static final String SETTINGS_FILE = "drasafen-openai.json";
    private static final String KEY_FILE = "drasafen-openai.key";
    /** Keys are short tokens; a larger file is not a key file. */
    private static final int MAX_KEY_BYTES = 16 * 1024;
    /** Model lists are small JSON documents; this also bounds a misbehaving endpoint. */
    private static final int MAX_LIST_CHARACTERS = 8_000_000;
    /**
     * A paginated model list is read in at most this many requests; any further pages are ignored.
     */
    private static final int MAX_PAGES = 10;
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * With redirects off, a 3xx answer is returned as it is and then fails the 200 check, so a
     * request and its key headers stay at the routed host.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER).build();

    private final Path settingsFile;
    /**
     * The OpenAI key path. The other providers' key files are derived beside it by keyPath.
     */
    private final Path defaultKey;

    public AISetup(Path configDir) {
        this.settingsFile = configDir.resolve(SETTINGS_FILE);
        this.defaultKey = configDir.resolve(KEY_FILE);
    }

    /** The OpenAI key file in the game's config folder; other providers use siblings of it. */
    public static Path defaultKeyPath() {
        // The result is absolute, so keyFile values derived from it do not depend on the working
        // directory.
        return FabricLoader.getInstance().getConfigDir().resolve(KEY_FILE).toAbsolutePath();
    }

    /**
     * Reads the settings file, or the defaults when it does not exist. Missing values take their
     * defaults; an unreadable file, an unknown provider or an empty file is an IOException, and
     * the file is left as it is.
     */
    public static OpenAIProvider.Settings readSettings(Path file, Path defaultKey) throws IOException {
        // A missing file is not an error. It yields fresh defaults, with the key file set to the
        // OpenAI default path.
        if (!Files.exists(file)) {
            OpenAIProvider.Settings defaults = new OpenAIProvider.Settings();
            defaults.keyFile = keyPath(AIProviderKind.OPENAI, defaultKey).toString();
            return defaults;
        }
        OpenAIProvider.Settings settings;
        JsonObject raw;
        try {
            JsonElement tree = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // raw is kept only to test which keys were present. A non-object tree counts as having
            // none.
            raw = tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
            settings = Discovery.JSON.fromJson(tree, OpenAIProvider.Settings.class);
        } catch (RuntimeException malformed) {
            throw new IOException("AI settings in " + file + " are not valid JSON", malformed);
        }
        // An empty or whitespace-only file parses to JSON null, for which Gson returns null, and
        // that ends up here.
        if (settings == null) throw new IOException("AI settings in " + file + " are empty");
        AIProviderKind kind;
        try {
            // This call runs before the provider field is filled in, so it must cope with a null
            // provider. An unknown id surfaces as IllegalArgumentException.
            kind = settings.providerKind();
        } catch (IllegalArgumentException unknown) {
            throw new IOException("AI settings in " + file + " name an unsupported provider", unknown);
        }
        // Gson keeps a field's default (OpenAI's) when the key is absent and stores an explicit
        // null: both mean the provider's own default here.
        OpenAIProvider.Settings defaults = new OpenAIProvider.Settings();
        if (settings.provider == null) settings.provider = kind.id();
        if (settings.providerProfiles == null) settings.providerProfiles = new LinkedHashMap<>();
        // Null profile entries are dropped so that selectProvider can read profile fields without
        // checking each entry for null.
        settings.providerProfiles.values().removeIf(profile -> profile == null);
        if (settings.model == null) settings.model = defaults.model;
        // The field's initializer holds the OpenAI default, so an absent key would otherwise give
        // another provider a foreign model. The key is therefore reset to this provider's default.
        if (settings.astraModel == null || !raw.has("astraModel")) settings.astraModel = kind.defaultModel();
        if (settings.npcModel == null) settings.npcModel = defaults.npcModel;
        if (settings.generationMode == null) settings.generationMode = defaults.generationMode;
        if (settings.serviceTier == null || settings.serviceTier.isBlank()) settings.serviceTier = defaults.serviceTier;
        if (settings.referenceMode == null) settings.referenceMode = defaults.referenceMode;
        if (settings.visualReviewMode == null) settings.visualReviewMode = defaults.visualReviewMode;
        // An unknown effort value falls back to the default instead of failing the whole file.
        if (settings.codingReasoning == null || !List.of(OpenAIProvider.EFFORTS).contains(settings.codingReasoning))
            settings.codingReasoning = defaults.codingReasoning;
        // As with astraModel, a missing key would keep the OpenAI path. For another provider,
        // keyPath gives its own file beside the default key.
        if (settings.keyFile == null || settings.keyFile.isBlank() || !raw.has("keyFile"))
            settings.keyFile = keyPath(kind, defaultKey).toString();
        return settings;
    }

    /**
     * The active provider's API key: its environment variable when set, otherwise its key file.
     * Throws RequiredException when neither holds a key.
     */
    public static String readApiKey(OpenAIProvider.Settings settings) throws IOException {
        // A non-blank environment variable wins even when a key file exists.
        String environment = environmentKey(settings.providerKind());
        if (environment != null) return environment;
        Path file = keyFile(settings);
        // If the file is missing, is not a regular file, or holds only whitespace, the method
        // falls through to RequiredException.
        if (Files.isRegularFile(file)) {
            if (Files.size(file) > MAX_KEY_BYTES) throw new IOException("The API key file " + file + " is too large");
            String key = Files.readString(file, StandardCharsets.UTF_8).strip();
            if (!key.isEmpty()) return key;
        }
        throw new RequiredException();
    }

    /**
     * The request with scheme, host and port taken from the drasafen.ai.baseUrl setting, or the
     * request itself when it is unset. Every request to an AI provider goes through here.
     */
    static HttpRequest route(HttpRequest request) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isBlank()) return request;
        // This can throw IllegalArgumentException for a malformed property value. That is not an
        // IOException, so it reaches send's caller unwrapped.
        URI target = URI.create(base.strip());
        if (target.getScheme() == null || target.getRawAuthority() == null
                || !List.of("http", "https").contains(target.getScheme()))
            throw new IllegalArgumentException(BASE_URL_PROPERTY + " must be an http(s) URL such as http://127.0.0.1:8765");
        URI original = request.uri();
        String path = original.getRawPath() == null ? "" : original.getRawPath();
        String query = original.getRawQuery() == null ? "" : "?" + original.getRawQuery();
        // Example: with a base whose authority is host:8765, a request for /v1/models?limit=1000
        // keeps that path and query and takes only the scheme and authority from the base. Any
        // path in the base itself is dropped.
        URI routed = URI.create(target.getScheme() + "://" + target.getRawAuthority() + path + query);
        // The filter accepts every header, so the authorization and version headers are copied to
        // the rerouted request unchanged.
        return HttpRequest.newBuilder(request, (name, value) -> true).uri(routed).build();
    }

    /**
     * True on first start and whenever no usable key is left: setup was never completed, or the
     * provider has neither an environment key nor a saved key. An unreadable settings file also
     * counts, so the player is taken to the screen that can reset it.
     */
    public boolean needsSetup() {
        try {
            OpenAIProvider.Settings settings = load();
            // This reads as not complete, or as having neither an environment key nor a saved key.
            // The && binds tighter than ||.
            return !settings.setupComplete || !usesEnvironmentKey(settings) && !hasSavedKey(settings);
        } catch (IOException unreadable) {
            return true;
        }
    }

    public OpenAIProvider.Settings load() throws IOException {
        return readSettings(settingsFile, defaultKey);
    }

    /** Whether the active provider's key comes from its environment variable (which then wins). */
    public boolean usesEnvironmentKey(OpenAIProvider.Settings settings) {
        return environmentKey(settings.providerKind()) != null;
    }

    /** Whether a key file holding a key exists for the active provider. */
    public boolean hasSavedKey(OpenAIProvider.Settings settings) {
        try {
            Path file = keyFile(settings);
            // Any read failure counts as no saved key, which sends needsSetup back to the setup
            // screen.
            return Files.isRegularFile(file) && !Files.readString(file, StandardCharsets.UTF_8).isBlank();
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    /**
     * Moves the current settings file aside as a timestamped backup; the next load() then returns
     * the defaults. Saved keys are not touched. Throws, leaving the file in place, when the backup
     * cannot be made.
     */
    public void resetSettings() throws IOException {
        if (!Files.exists(settingsFile)) return;
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path backup = settingsFile.resolveSibling(SETTINGS_FILE + ".backup-" + stamp);
        // Files.move fails if the target already exists, so a second reset in the same second gets
        // a suffix. For example, .backup-<stamp> is taken, so .backup-<stamp>-2 is used.
        for (int n = 2; Files.exists(backup); n++)
            backup = settingsFile.resolveSibling(SETTINGS_FILE + ".backup-" + stamp + "-" + n);
        Files.move(settingsFile, backup);
    }

    /**
     * A copy of the settings switched to another provider. The current provider's model and key
     * file are remembered in providerProfiles, and the target's are restored from there (or its
     * default model and key file the first time). Nothing is written until save().
     */
    public OpenAIProvider.Settings selectProvider(OpenAIProvider.Settings settings, String id) throws IOException {
        AIProviderKind target;
        try {
            target = AIProviderKind.fromId(id);
        } catch (IllegalArgumentException unknown) {
            throw new IOException("Unsupported AI provider");
        }
        // A JSON round trip makes a deep copy, so the caller's settings and its profile map stay
        // untouched if the switch is abandoned.
        OpenAIProvider.Settings copy = Discovery.JSON.fromJson(Discovery.JSON.toJson(settings),
                OpenAIProvider.Settings.class);
        if (copy.providerProfiles == null) copy.providerProfiles = new LinkedHashMap<>();
        AIProviderKind current = copy.providerKind();
        // The current provider's profile is stored before its fields are overwritten. Selecting
        // the same provider therefore just restores what was just saved.
        copy.providerProfiles.put(current.id(), new OpenAIProvider.Settings.ProviderProfile(
                copy.astraModel == null ? "" : copy.astraModel.strip(), keyFile(copy).toString()));
        OpenAIProvider.Settings.ProviderProfile profile = copy.providerProfiles.get(target.id());
        copy.provider = target.id();
        // A remembered model that the target no longer accepts is replaced by the target's
        // default.
        copy.astraModel = profile != null && profile.model != null && target.validModel(profile.model)
                ? profile.model : target.defaultModel();
        copy.keyFile = profile != null && profile.keyFile != null && !profile.keyFile.isBlank()
                ? profile.keyFile : keyPath(target, defaultKey).toString();
        return copy;
    }

    /**
     * The model ids this account can use, sorted, from the provider's model list (AIModelChoices
     * picks the generation models among them). key may be blank to use the environment or saved
     * key.
     */
    public List<String> models(OpenAIProvider.Settings settings, String key) throws IOException {
        AIProviderKind provider = settings.providerKind();
        String secret = key(settings, key);
        // A TreeSet sorts the ids and merges duplicates that repeat across pages.
        TreeSet<String> ids = new TreeSet<>();
        String page = null;
        for (int pages = 0; pages < MAX_PAGES; pages++) {
            JsonObject body = list(provider, secret, page);
            // page is cleared so that providers with no cursor, or a last page without one, end
            // the loop after the pass below.
            page = null;
            switch (provider) {
                case GEMINI -> {
                    for (JsonElement model : array(body, "models")) {
                        if (!model.isJsonObject()) continue;
                        JsonObject row = model.getAsJsonObject();
                        // Only models that answer generateContent, the call the provider uses.
                        boolean generates = false;
                        for (JsonElement method : array(row, "supportedGenerationMethods"))
                            generates |= method.isJsonPrimitive() && "generateContent".equals(method.getAsString());
                        String name = text(row, "name");
                        // Names arrive as models/<id>, so the seven-character prefix is cut; for
                        // example, models/abc becomes abc.
                        if (generates && name != null) ids.add(name.startsWith("models/") ? name.substring(7) : name);
                    }
                    page = text(body, "nextPageToken");
                }
                case ANTHROPIC -> {
                    for (JsonElement model : array(body, "data")) addId(ids, model);
                    // text returns a JSON boolean as the string "true", which is why this is a
                    // string comparison.
                    if ("true".equals(text(body, "has_more"))) page = text(body, "last_id");
                }
                case OPENROUTER -> {
                    for (JsonElement model : array(body, "data")) {
                        if (!model.isJsonObject()) continue;
                        // Authoring needs function tools; models that list their parameters
                        // without tools would be refused (require_parameters is sent).
                        JsonArray parameters = array(model.getAsJsonObject(), "supported_parameters");
                        // An empty parameter list keeps the model, because only a list that lacks
                        // tools marks it as unusable.
                        if (parameters.isEmpty() || parameters.contains(new JsonPrimitive("tools")))
                            addId(ids, model);
                    }
                }
                case OPENAI -> {
                    for (JsonElement model : array(body, "data")) addId(ids, model);
                }
            }
            if (page == null || page.isBlank()) break;
        }
        List<String> out = new ArrayList<>();
        // The final filter drops ids that the provider kind itself rejects, even when the account
        // lists them.
        for (String id : ids) if (provider.validModel(id)) out.add(id);
        return out;
    }

    /**
     * Sends one small, billable request to the selected model with the key (blank means the
     * environment or saved key) and returns when the provider accepted both. The reply itself is
     * not judged, only that it is a valid answer of that provider.
     */
    public void test(OpenAIProvider.Settings settings, String key) throws IOException {
        AIProviderKind provider = settings.providerKind();
        String secret = key(settings, key);
        if (!provider.validModel(settings.activeModel()))
            throw new IOException("Choose a valid " + provider.label() + " model ID in Advanced.");
        // The request is built in one shape, and ProviderProtocol.request is given the provider to
        // turn it into that provider's call.
        JsonObject request = new JsonObject();
        request.addProperty("model", settings.activeModel());
        request.addProperty("store", false);
        request.addProperty("max_output_tokens", 512);
        request.addProperty("instructions", "This is a connection test. Reply with the single word OK.");
        request.addProperty("input", "Connection test.");
        JsonObject reasoning = new JsonObject();
        reasoning.addProperty("effort", "low");
        request.add("reasoning", reasoning);
        // At most two sends. The second runs only after the reasoning field has been removed.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpResponse<String> response = send(ProviderProtocol.request(provider, request, secret, TIMEOUT));
            // Models without reasoning controls refuse the field; the same request is retried once
            // without it.
            if (response.statusCode() == 400 && request.has("reasoning") && response.body() != null
                    && response.body().contains("reasoning")) {
                request.remove("reasoning");
                continue;
            }
            if (response.statusCode() != 200) throw new IOException(failure(provider, response.statusCode()));
            // decode's own exception propagates when the body is not a valid answer for this
            // provider.
            ProviderProtocol.decode(provider, response.body());
            return;
        }
        throw new IOException(provider.label() + " did not accept the connection test.");
    }

    /**
     * Saves the settings as set up and, when key is not blank, the key into the active
     * provider's key file. A blank key keeps the saved one. The settings object is updated in
     * place: setupComplete, and this provider's profile.
     */
    public void save(OpenAIProvider.Settings settings, String key) throws IOException {
        AIProviderKind provider = settings.providerKind();
        if (settings.keyFile == null || settings.keyFile.isBlank())
            settings.keyFile = keyPath(provider, defaultKey).toString();
        // The key is written before the settings, so a failed key write leaves the settings file
        // unchanged and setup incomplete.
        if (key != null && !key.isBlank())
            Catalog.atomicWrite(Path.of(settings.keyFile), checkedKey(key.strip()));
        settings.setupComplete = true;
        if (settings.providerProfiles == null) settings.providerProfiles = new LinkedHashMap<>();
        // The profile records the model and key file now in use, so a later selectProvider
        // restores them.
        settings.providerProfiles.put(provider.id(), new OpenAIProvider.Settings.ProviderProfile(
                settings.astraModel == null ? "" : settings.astraModel, settings.keyFile));
        Catalog.atomicWrite(settingsFile, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                .create().toJson(settings));
    }

    /** One page of the provider's model list. */
    private static JsonObject list(AIProviderKind provider, String key, String page) throws IOException {
        // The cursor comes from the provider's reply and is URL-encoded before it goes into the
        // query.
        String cursor = page == null ? "" : URLEncoder.encode(page, StandardCharsets.UTF_8);
        HttpRequest.Builder request = switch (provider) {
            case OPENAI -> HttpRequest.newBuilder(URI.create("https://api.openai.com/v1/models"))
                    .header("Authorization", "Bearer " + key);
            case OPENROUTER -> HttpRequest.newBuilder(URI.create("https://openrouter.ai/api/v1/models"))
                    .header("Authorization", "Bearer " + key);
            case ANTHROPIC -> HttpRequest.newBuilder(URI.create("https://api.anthropic.com/v1/models?limit=1000"
                            + (cursor.isEmpty() ? "" : "&after_id=" + cursor)))
                    .header("x-api-key", key).header("anthropic-version", "2023-06-01");
            case GEMINI -> HttpRequest.newBuilder(URI.create(
                            "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1000"
                            + (cursor.isEmpty() ? "" : "&pageToken=" + cursor)))
                    .header("x-goog-api-key", key);
        };
        HttpResponse<String> response = send(request.timeout(TIMEOUT).GET().build());
        if (response.statusCode() != 200) throw new IOException(failure(provider, response.statusCode()));
        String body = response.body();
        // The length check runs before parsing, so an oversized list never reaches the JSON
        // parser.
        if (body == null || body.length() > MAX_LIST_CHARACTERS)
            throw new IOException(provider.label() + " returned an invalid model list.");
        try {
            // A body that parses to something other than an object throws IllegalStateException,
            // which the catch turns into the same message.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException(provider.label() + " returned an invalid model list.");
        }
    }

    /**
     * Timeouts and refused connections get player-facing messages. Other IOExceptions pass through
     * unchanged.
     */
    private static HttpResponse<String> send(HttpRequest request) throws IOException {
        try {
            return HTTP.send(route(request), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("The request was cancelled.", interrupted);
        } catch (java.net.http.HttpTimeoutException slow) {
            throw new IOException("The AI provider did not answer in time. Try again.", slow);
        } catch (java.net.ConnectException offline) {
            throw new IOException("Could not reach the AI provider. Check your internet connection.", offline);
        }
    }

    /** Player-facing text for a refused setup request. */
    private static String failure(AIProviderKind provider, int status) {
        // Example: status 404 gives "<label> HTTP 404. Model unavailable…", 503 gives the
        // temporarily unavailable hint, and 418 gives "Request refused."
        return provider.label() + " HTTP " + status + ". " + switch (status) {
            case 400 -> "The provider refused the request; check the model ID in Advanced.";
            case 401 -> "API key rejected.";
            case 402 -> "Check API billing and available credit.";
            case 403 -> "This API key lacks access to the model.";
            case 404 -> "Model unavailable to this API account; choose another in Advanced.";
            case 429 -> "Provider quota or rate limit reached; try again later.";
            default -> status >= 500 ? "Provider temporarily unavailable; try again later." : "Request refused.";
        };
    }

    /** The typed key, else the environment or saved key; checked so it can go into a header. */
    private static String key(OpenAIProvider.Settings settings, String typed) throws IOException {
        // A typed key takes priority. A blank one falls back to readApiKey, which may throw
        // RequiredException.
        return checkedKey(typed != null && !typed.isBlank() ? typed.strip() : readApiKey(settings));
    }

    private static String checkedKey(String key) throws IOException {
        if (key.length() > 8192) throw new IOException("The API key is too long.");
        // Only visible ASCII from '!' to '~' passes. Spaces, control characters such as line
        // breaks, and non-ASCII are rejected, so the key cannot alter a header line.
        for (int i = 0; i < key.length(); i++)
            if (key.charAt(i) <= ' ' || key.charAt(i) > '~')
                throw new IOException("The API key contains spaces or characters a key cannot have.");
        return key;
    }

    private static String environmentKey(AIProviderKind provider) {
        // Surrounding whitespace is stripped, and a blank value counts as unset.
        String value = System.getenv(provider.environmentKey());
        return value == null || value.isBlank() ? null : value.strip();
    }

    /** The settings' key file, or the provider's default when none is set. */
    private static Path keyFile(OpenAIProvider.Settings settings) {
        // This fallback uses the game's config folder through defaultKeyPath, not the directory
        // given to an instance.
        return settings.keyFile == null || settings.keyFile.isBlank()
                ? keyPath(settings.providerKind(), defaultKeyPath()) : Path.of(settings.keyFile);
    }

    /** drasafen-openai.key for OpenAI and drasafen-<provider>.key beside it for the others. */
    private static Path keyPath(AIProviderKind provider, Path openAiKey) {
        // For a provider whose id is <id>, this gives drasafen-<id>.key in the same folder as the
        // OpenAI key.
        return provider == AIProviderKind.OPENAI ? openAiKey
                : openAiKey.resolveSibling("drasafen-" + provider.id() + ".key");
    }

    private static void addId(TreeSet<String> ids, JsonElement model) {
        // A row that is not an object, or that lacks an id, is skipped silently.
        String id = model.isJsonObject() ? text(model.getAsJsonObject(), "id") : null;
        if (id != null) ids.add(id);
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Numbers and booleans also come back as their string form, while arrays, objects and null
        // give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
