/*
 * Repairs only the invalid "intent" fields of a JSON candidate. The constructor walks the
 * candidate alongside its schema and records each intent that fails AuthoringSchema.check as a
 * target. format() and instructions() then request just those fields, and apply() merges the
 * returned patch into a copy and revalidates the whole against the original schema. accepts()
 * decides up front whether blanking the targets would make the rest of the candidate valid.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Derives a minimal strict Structured Output grammar for only the invalid
 * intent fields. The returned JSON contains the repaired intents; the host
 * replaces those fields in a copy of the original candidate.
 */
final class IntentFormatRepair {
    /**
     * path holds String property keys and Integer array indices; its last element is always
     * "intent".
     */
    private record Target(List<Object> path, JsonObject schema) {}

    private final JsonObject candidate;
    /**
     * Keyed by the path joined with underscores, so ["steps",2,"intent"] becomes "steps_2_intent".
     * Insertion order fixes the order of properties, required names and the names listed in
     * instructions().
     */
    private final Map<String, Target> targets = new LinkedHashMap<>();
    final JsonObject originalFormat;
    final String effort;
    final JsonElement toolChoice;

    /**
     * Returns true only when there is at least one target and the candidate validates after each
     * target intent is replaced by {} and its schema by an empty schema. Integer path steps
     * descend through "items", string steps through "properties".
     */
    static boolean accepts(JsonObject candidate, JsonObject schema) {
        if (candidate == null) return false;
        var derivation = new IntentFormatRepair(candidate, schema, "low", null);
        if (derivation.targets.isEmpty()) return false;
        var remainder = candidate.deepCopy(); var restricted = schema.deepCopy();
        for (var target : derivation.targets.values()) {
            replace(remainder, target.path, new JsonObject());
            var parent = restricted;
            for (var i = 0; i < target.path.size() - 1; i++)
                parent = target.path.get(i) instanceof Integer ? parent.getAsJsonObject("items") :
                        parent.getAsJsonObject("properties").getAsJsonObject((String) target.path.get(i));
            parent.getAsJsonObject("properties").add("intent", new JsonObject());
        }
        try { AuthoringSchema.check(remainder, restricted); return true; }
        catch (IllegalArgumentException bad) { return false; }
    }

    IntentFormatRepair(JsonObject candidate, JsonObject schema, String effort, JsonElement toolChoice) {
        this.candidate = candidate.deepCopy();
        this.effort = effort; this.toolChoice = toolChoice == null ? null : toolChoice.deepCopy();
        this.originalFormat = new JsonObject();
        originalFormat.addProperty("type", "json_schema");
        originalFormat.addProperty("name", "crafted_program");
        originalFormat.addProperty("strict", true);
        originalFormat.add("schema", schema.deepCopy());
        collect(candidate, schema, new ArrayList<>());
    }

    private void collect(JsonElement value, JsonObject schema, List<Object> path) {
        // Stops at depth 64, at null values, or once eight targets are held. Only schemas with
        // "properties" or an object "items" at their top are descended, so a branch wrapped in
        // anyOf is not walked.
        if (path.size() > 64 || targets.size() >= 8 || value == null || value.isJsonNull()) return;
        if (value.isJsonObject() && schema.has("properties")) {
            for (var property : schema.getAsJsonObject("properties").entrySet()) {
                var childPath = new ArrayList<>(path); childPath.add(property.getKey());
                var child = value.getAsJsonObject().get(property.getKey());
                if (property.getKey().equals("intent")) {
                    try { AuthoringSchema.check(child, property.getValue().getAsJsonObject()); }
                    catch (IllegalArgumentException invalid) {
                        targets.put(String.join("_", childPath.stream().map(Object::toString).toList()),
                                new Target(List.copyOf(childPath), property.getValue().getAsJsonObject().deepCopy()));
                    }
                } else collect(child, property.getValue().getAsJsonObject(), childPath);
            }
        } else if (value.isJsonArray() && schema.has("items") && schema.get("items").isJsonObject())
            for (var i = 0; i < value.getAsJsonArray().size() && targets.size() < 8; i++) {
                var childPath = new ArrayList<>(path); childPath.add(i);
                collect(value.getAsJsonArray().get(i), schema.getAsJsonObject("items"), childPath);
            }
    }

    JsonObject format() {
        var schema = new JsonObject(); var properties = new JsonObject(); var required = new JsonArray();
        targets.forEach((name, target) -> { properties.add(name, target.schema.deepCopy()); required.add(name); });
        schema.addProperty("type", "object"); schema.addProperty("additionalProperties", false);
        schema.add("properties", properties); schema.add("required", required);
        // Reuses the strict json_schema wrapper and replaces only its schema with one naming every
        // target. All targets are required, as strict output needs.
        var format = originalFormat.deepCopy(); format.add("schema", schema); return format;
    }

    String instructions() {
        return " Return ONLY the requested plan fields " + targets.keySet()
            + ". Each field replaces the intent at its corresponding path; underscores separate nested field names and array indices. Meet every length/count limit while preserving goals, requirements, invariants and dependencies. Do not remove requirements or claim unverified tests passed. The host retains all original code, textures and other properties; do not include or regenerate them. No authoring tools are available during this text correction.";
    }

    /**
     * Validates the patch against format()'s schema first, then the merged copy against the full
     * schema. Because candidate itself is never changed, a failed apply can be retried with
     * another patch.
     */
    JsonObject apply(JsonObject patch) {
        AuthoringSchema.check(patch, format().getAsJsonObject("schema"));
        var merged = candidate.deepCopy();
        targets.forEach((name, target) -> replace(merged, target.path, patch.get(name).deepCopy()));
        AuthoringSchema.check(merged, originalFormat.getAsJsonObject("schema"));
        return merged;
    }

    private static void replace(JsonObject root, List<Object> path, JsonElement value) {
        JsonElement parent = root;
        for (var i = 0; i < path.size() - 1; i++)
            parent = path.get(i) instanceof Integer index ? parent.getAsJsonArray().get(index) :
                    parent.getAsJsonObject().get((String) path.get(i));
        parent.getAsJsonObject().add((String) path.getLast(), value);
    }
}
