/*
 * Builds a reduced JSON schema for a visual critique pass and merges the critic's answer into a
 * private deep copy of the candidate package. The schema holds a required keep/revise decision
 * plus each art field that exists in the full schema, each one either null or its original
 * subschema. apply overwrites only the art fields given a non-null value and leaves every other
 * field as it was. applyFull instead accepts a complete package, but only if every non-art field
 * of the candidate is repeated unchanged. instructions and fullInstructions are the prompt texts
 * for those two modes.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Objects;

/** Lets the critic revise presentation without redefining the objective. */
final class VisualReview {
    /**
     * The only top-level keys a review may change.
     */
    private static final List<String> FIELDS = List.of("appearance", "surface",
     "assembly", "pixels", "held");
    private final JsonObject candidate, schema;
    VisualReview(JsonObject candidate, JsonObject fullSchema) {
        // Deep copies keep later changes to the caller's object out of the stored candidate and
        // out of each result.
        this.candidate = candidate.deepCopy();
        schema = new JsonObject(); schema.addProperty("type", "object");
        schema.addProperty("additionalProperties", false); var p = new JsonObject();
        var required = new JsonArray();
        p.add("decision", JsonParser.parseString(
         "{\"type\":\"string\",\"enum\":[\"keep\",\"revise\"]}"));
        required.add("decision");
        // Every included field is required but may be null, so the critic must state each one
        // explicitly, with null meaning unchanged.
        for (var field : FIELDS)
            if (fullSchema.getAsJsonObject("properties").has(field)) {
                var alternatives = new JsonArray();
                alternatives.add(JsonParser.parseString("{\"type\":\"null\"}"));
                alternatives.add(fullSchema.getAsJsonObject("properties").get(field).deepCopy());
                var any = new JsonObject(); any.add("anyOf", alternatives); p.add(field, any);
                required.add(field);
            }
        schema.add("properties", p); schema.add("required", required);
    }
    /**
     * Returns a copy so callers cannot alter the stored schema.
     */
    JsonObject schema() { return schema.deepCopy(); }

    JsonObject applyFull(JsonObject edit) {
        // Compares each non-art candidate field with the edit's value by JSON equality; a field
        // that is missing from the edit reads as null and is rejected.
        for (var field : candidate.keySet())
            if (!FIELDS.contains(field) && !Objects.equals(candidate.get(field), edit.get(field)))
                throw new IllegalArgumentException("Visual review cannot change " + field);
        return edit.deepCopy();
    }

    static String fullInstructions() {
        // Prompt text paired with applyFull.
        return "Review this actual render against the player's request: silhouette, proportions, disconnected parts, clipping, clear colors and Minecraft style. Return the COMPLETE original JSON package, changing only appearance, surface, assembly, pixels or held if needed. If geometry changes, update held landmarks to match the new actual handle, forward and up; icon previews alone do not prove native held orientation. Repeat every other field exactly, including all Java sources, statistics, family and abilities. Preserve material slots and functional attachment points. If the art already looks right, return the entire package unchanged.";
    }

    JsonObject apply(JsonObject edit) {
        if (!edit.has("decision") || !List.of("keep", "revise").contains(edit.get("decision").getAsString()))
            throw new IllegalArgumentException("Visual review needs decision keep or revise");
        // Only decision and the art fields listed in the reduced schema may appear in the edit.
        for (var field : edit.keySet())
            if (!schema.getAsJsonObject("properties").has(field))
                throw new IllegalArgumentException("Visual review cannot edit " + field);
        var result = candidate.deepCopy();
        // keep returns the unchanged candidate and ignores any art fields that were sent.
        if (edit.get("decision").getAsString().equals("keep")) return result;
        // Fields that are absent or null keep the candidate's value.
        for (var field : FIELDS) if (edit.has(field) && !edit.get(field).isJsonNull())
            result.add(field, edit.get(field).deepCopy());
        return result;
    }

    static String instructions() {
        // Prompt text paired with apply and the reduced schema.
        return "Review this actual render against the player's request: silhouette, proportions, disconnected parts, clipping, clear colors and Minecraft style. Return decision=keep with every other field null if it is already good. Otherwise decision=revise and return ONLY changed appearance/surface/assembly/pixels/held fields in the review schema; use null for unchanged fields. Preserve the family, physical form, material slots and functional attachment points. Gameplay code, statistics and abilities are already validated and cannot be changed in this art pass. Do not repeat the original package or its Java source.";
    }
}
