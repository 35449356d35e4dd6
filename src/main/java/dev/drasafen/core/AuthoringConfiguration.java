/*
 * Tracks the response format and reasoning effort of a request body and applies changes in one of
 * two ways. In append-only mode (enabled, with a model name starting with "gpt-6") a change
 * becomes a "configuration_update" entry in the shared history; otherwise the body is edited in
 * place. The cached format and effort always hold the latest values. useLegacy switches once from
 * append-only to in-place, removing those entries and writing the cached values into the body.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class AuthoringConfiguration {
    private final JsonObject body;
    private final JsonArray history;
    private JsonObject format;
    private String effort;
    private boolean appendOnly;

    AuthoringConfiguration(JsonObject body, JsonArray history, boolean enabled) {
        this.body = body;
        this.history = history;
        // Requires body.text.format and body.reasoning.effort to exist. The format is copied so
        // that later edits to the body do not change the cached value.
        format = body.getAsJsonObject("text").getAsJsonObject("format").deepCopy();
        effort = body.getAsJsonObject("reasoning").get("effort").getAsString();
        appendOnly = enabled && body.get("model").getAsString().startsWith("gpt-6");
    }

    String effort() { return effort; }

    boolean appendOnly() { return appendOnly; }

    JsonObject schema() { return format.getAsJsonObject("schema"); }

    /**
     * In append-only mode only the parts that differ are sent. When neither differs, the update
     * holds just its type and is not recorded.
     */
    void review(JsonObject nextFormat, String nextEffort) {
        if (appendOnly) {
            JsonObject update = new JsonObject();
            update.addProperty("type", "configuration_update");
            if (!format.equals(nextFormat)) {
                JsonObject text = new JsonObject();
                text.add("format", nextFormat.deepCopy());
                update.add("text", text);
            }
            if (!effort.equals(nextEffort)) {
                JsonObject reasoning = new JsonObject();
                reasoning.addProperty("effort", nextEffort);
                update.add("reasoning", reasoning);
            }
            // Only record an update that changes something beyond its type.
            if (update.size() > 1) history.add(update);
        } else {
            body.getAsJsonObject("text").add("format", nextFormat.deepCopy());
            body.getAsJsonObject("reasoning").addProperty("effort", nextEffort);
        }
        // The cache is updated in both modes, so the next call compares against what was most
        // recently applied.
        format = nextFormat.deepCopy();
        effort = nextEffort;
    }

    void reduceEffort() {
        // Steps one level down the OpenAIProvider.EFFORTS order; for example, index 2 becomes
        // EFFORTS[1]. At index 0, or for an effort not in the list (-1), nothing changes.
        int level = List.of(OpenAIProvider.EFFORTS).indexOf(effort);
        if (level > 0) review(format, OpenAIProvider.EFFORTS[level - 1]);
    }

    boolean useLegacy() {
        if (!appendOnly) return false;
        appendOnly = false;
        // Walks backwards so that removing an entry never shifts an entry that has not been
        // visited yet.
        for (int i = history.size() - 1; i >= 0; i--) {
            JsonElement item = history.get(i);
            if (item.isJsonObject() && item.getAsJsonObject().has("type")
                    && item.getAsJsonObject().get("type").getAsString()
                    .equals("configuration_update")) history.remove(i);
        }
        // Writes the latest cached settings back into the body, so nothing from the removed
        // updates is lost. A second call returns false.
        body.getAsJsonObject("text").add("format", format.deepCopy());
        body.getAsJsonObject("reasoning").addProperty("effort", effort);
        return true;
    }
}
