/*
 * Lists home-relative files where provider keys may already be saved, and reads one on request.
 * sources() only builds Source records from AIProviderKind and touches no file. read(Source) opens
 * just the chosen file and refuses it when it is missing or over the size cap. It then tries the
 * text as JSON through json() and find(), falls back to dotenv-style lines through line(), and
 * checks the key's shape. No state is kept, so calls may come in any order, and every failure is
 * an IOException whose message names the file as ~/path.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a provider API key that another local tool has already saved, for the key import screen.
 * Nothing is read when this object is created: a key is only looked up after the player picks a
 * source on that screen, and it never leaves this computer except in requests to the provider
 * (see AISetup).
 */
public final class LocalApiKeys {
    /**
     * One place a local tool keeps a key: the file (relative to the home folder) and the name the
     * key is stored under there, as a JSON member or a NAME=value line.
     */
    public record Source(AIProviderKind provider, String file, String name) {
        /** Short text for the import screen, e.g. "OpenAI · ~/.env". */
        public String label() { return provider.label() + " · ~/" + file; }
        /**
         * Resolved against user.home on each call; when that property is unset, the file is looked
         * for under the working directory.
         */
        public Path path() { return Path.of(System.getProperty("user.home", ".")).resolve(file); }
    }

    /** Key files are small; anything larger is not read. */
    private static final long MAX_FILE_BYTES = 1024 * 1024;

    public LocalApiKeys() {}

    /**
     * The known places, in provider order. Nothing is opened or checked here, not even whether a
     * file exists.
     */
    public List<Source> sources() {
        List<Source> out = new ArrayList<>();
        // Providers come in declaration order, and a provider with a tool folder gets that entry
        // before its ~/.env entry, so each provider has one or two entries.
        for (AIProviderKind provider : AIProviderKind.values()) {
            // Command-line tools of the providers keep the key under the provider's environment
            // variable name, in their own folder.
            switch (provider) {
                case OPENAI -> out.add(new Source(provider, ".codex/auth.json", provider.environmentKey()));
                case GEMINI -> out.add(new Source(provider, ".gemini/.env", provider.environmentKey()));
                default -> {}
            }
            // A dotenv file in the home folder, the common place for every provider's variable.
            out.add(new Source(provider, ".env", provider.environmentKey()));
        }
        return out;
    }

    /**
     * Reads the key the source names, only now. The file may be JSON (the member is searched at
     * any depth) or lines of NAME=value / NAME: value, optionally with "export" and quotes.
     * Throws an IOException with a message for the player when no usable key is there.
     */
    public String read(Source source) throws IOException {
        Path file = source.path();
        if (!Files.isRegularFile(file)) throw new IOException("No saved key found at ~/" + source.file() + ".");
        // Checked before reading, so a large file is never loaded; a file of exactly 1,048,576
        // bytes still passes.
        if (Files.size(file) > MAX_FILE_BYTES) throw new IOException("~/" + source.file() + " is too large to be a key file.");
        String text;
        try {
            // Invalid UTF-8 also fails here and gets the file-named message below.
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            throw new IOException("Could not read ~/" + source.file() + ".", unreadable);
        }
        // json() returns null both for text that is not JSON and for JSON without a string member
        // of that name, so either way the line reader gets a turn.
        String key = json(text, source.name());
        if (key == null) key = line(text, source.name());
        if (key == null || key.isBlank())
            throw new IOException("~/" + source.file() + " has no " + source.name() + ".");
        // Example: " abc123\n" becomes "abc123", while "abc 123" keeps its inner space and fails
        // the check below.
        key = key.strip();
        // The same shape AISetup accepts when saving: printable ASCII without spaces.
        if (key.length() > 8192 || !key.chars().allMatch(c -> c > ' ' && c <= '~'))
            throw new IOException("The " + source.name() + " in ~/" + source.file() + " is not a valid key.");
        return key;
    }

    /** The first string member with this name, depth first; null for text that is not JSON. */
    private static String json(String text, String name) {
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException notJson) {
            return null;
        }
        return find(root, name, 0);
    }

    private static String find(JsonElement element, String name, int depth) {
        // The depth cap bounds recursion on deeply nested files.
        if (element == null || depth > 16) return null;
        if (element.isJsonObject()) {
            // Direct members are checked before children, so the match nearest the root wins:
            // {"a":{"K":"x"},"K":"y"} with name K gives "y".
            JsonElement direct = element.getAsJsonObject().get(name);
            if (direct != null && direct.isJsonPrimitive() && direct.getAsJsonPrimitive().isString())
                return direct.getAsString();
            // A non-string value under the name is skipped above, but an object there is still
            // searched here; elements more than 16 levels below the root are never inspected.
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                String found = find(member.getValue(), name, depth + 1);
                if (found != null) return found;
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                String found = find(item, name, depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The value of the last NAME=value or NAME: value line, as a dotenv file would apply it. */
    private static String line(String text, String name) {
        // Each matching line overwrites this, so the last one wins; a later KEY= with nothing
        // after it replaces an earlier value, and read() then reports no key.
        String value = null;
        for (String raw : text.split("\\R")) {
            String row = raw.strip();
            if (row.startsWith("#")) continue;
            if (row.startsWith("export ")) row = row.substring(7).strip();
            if (!row.startsWith(name)) continue;
            String rest = row.substring(name.length()).strip();
            // Longer names share the prefix: with name KEY, the line KEY_OLD=x leaves rest
            // "_OLD=x" and is skipped here. Spaces before the separator pass, as in KEY = x.
            if (rest.isEmpty() || (rest.charAt(0) != '=' && rest.charAt(0) != ':')) continue;
            rest = rest.substring(1).strip();
            if (rest.length() >= 2 && (rest.charAt(0) == '"' || rest.charAt(0) == '\'')) {
                // A quoted value ends at its closing quote; anything after it is ignored.
                int end = rest.indexOf(rest.charAt(0), 1);
                // An unclosed quote only loses its opening mark: "abc gives abc.
                rest = end < 0 ? rest.substring(1) : rest.substring(1, end);
            } else {
                // An unquoted value ends before a " #" comment.
                int comment = rest.indexOf(" #");
                // A # with no space before it stays in the value, so a#b is kept whole.
                if (comment >= 0) rest = rest.substring(0, comment);
            }
            value = rest.strip();
        }
        return value;
    }
}
