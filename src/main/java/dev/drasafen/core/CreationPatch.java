/*
 * Builds a patch schema from an object schema and applies patches that match it. Each original
 * property becomes required and may be either its original shape or null, and null means "leave
 * unchanged". Two fields are added: a required `reason` string and a `clear` array. `clear` is the
 * only way to set one of the fixed clearable fields to null. `apply` checks a patch by hand
 * against that shape, copies non-null fields onto a deep copy of the base object, and then nulls
 * each listed clear field.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class CreationPatch {
	private final JsonObject originalSchema;
	private final JsonObject schema;
	/**
	 * Holds the names from the fixed set stats, assembly, program and keeperLine that the original
	 * schema really has, in that schema's property order. Only these names may appear in a patch's
	 * `clear` list.
	 */
	private final Set<String> clearable = new LinkedHashSet<>();

	CreationPatch(JsonObject originalSchema) {
		// The deep copy keeps the field list that `apply` walks separate from any later change to
		// the caller's schema.
		this.originalSchema = originalSchema.deepCopy();
		this.schema = new JsonObject();
		schema.addProperty("type", "object");
		schema.addProperty("additionalProperties", false);
		var properties = new JsonObject();
		var required = new JsonArray();
		properties.add("reason", JsonParser.parseString("{\"type\":\"string\",\"maxLength\":600}"));
		required.add("reason");
		for (var property : originalSchema.getAsJsonObject("properties").entrySet()) {
			var alternatives = new JsonArray();
			alternatives.add(property.getValue().deepCopy());
			alternatives.add(JsonParser.parseString("{\"type\":\"null\"}"));
			var wrapped = new JsonObject();
			wrapped.add("anyOf", alternatives);
			properties.add(property.getKey(), wrapped);
			required.add(property.getKey());
			// Example: if the original properties are name, stats and program, `clearable` becomes
			// [stats, program] and the `clear` schema allows at most 2 items.
			if (Set.of("stats", "assembly", "program", "keeperLine").contains(property.getKey())) {
				clearable.add(property.getKey());
			}
		}
		var clear = new JsonObject();
		clear.addProperty("type", "array");
		// When no clearable field exists, this gives maxItems 0 and an empty enum, so `clear` can
		// only be empty.
		clear.addProperty("maxItems", clearable.size());
		var names = new JsonObject();
		names.addProperty("type", "string");
		names.add("enum", Discovery.JSON.toJsonTree(clearable));
		clear.add("items", names);
		properties.add("clear", clear);
		required.add("clear");
		schema.add("properties", properties);
		schema.add("required", required);
	}

	JsonObject schema() {
		// A copy is returned so that callers cannot change the schema that `apply` uses for its
		// key and required checks.
		return schema.deepCopy();
	}

	JsonObject apply(JsonObject before, JsonObject patch) {
		// First any key outside the patch schema is rejected, then any missing required key. After
		// these checks, `patch.get(field)` below is never Java null. Field values are not checked
		// against their original property schemas here.
		for (String key : patch.keySet()) if (!schema.getAsJsonObject("properties").has(key)) {
			throw new IllegalArgumentException("Unknown creation patch field: " + key);
		}
		for (var required : schema.getAsJsonArray("required")) if (!patch.has(required.getAsString())) {
			throw new IllegalArgumentException("Creation patch missing " + required.getAsString());
		}
		// `reason` must be a non-blank string of at most 600 characters, which matches the
		// maxLength in the schema, and `clear` must be an array.
		if (!patch.get("reason").isJsonPrimitive() || !patch.getAsJsonPrimitive("reason").isString()
				|| patch.get("reason").getAsString().isBlank() || patch.get("reason").getAsString().length() > 600
				|| !patch.get("clear").isJsonArray()) {
			throw new IllegalArgumentException("Malformed creation patch");
		}
		if (patch.getAsJsonArray("clear").size() > clearable.size()) {
			throw new IllegalArgumentException("Too many creation patch clear operations");
		}
		var after = before.deepCopy();
		// Example: before {name:"A", stats:{…}} with patch {name:"B", stats:null, clear:["stats"]}
		// gives {name:"B", stats:null}. The name is copied here, and stats is nulled only by the
		// `clear` loop below.
		for (String field : originalSchema.getAsJsonObject("properties").keySet()) {
			if (!patch.get(field).isJsonNull()) after.add(field, patch.get(field).deepCopy());
		}
		var seen = new HashSet<String>();
		for (var value : patch.getAsJsonArray("clear")) {
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
				throw new IllegalArgumentException("Creation patch clear names must be strings");
			}
			String field = value.getAsString();
			// A clear name is rejected if it is not clearable, if it appears twice, or if the
			// patch also gives that field a non-null value. So a field is never both replaced and
			// cleared.
			if (!clearable.contains(field) || !seen.add(field) || !patch.get(field).isJsonNull()) {
				throw new IllegalArgumentException("Invalid or conflicting clear operation: " + field);
			}
			after.add(field, JsonNull.INSTANCE);
		}
		return after;
	}

	static String instructions() {
		return """
		Patch the supplied creation to address the independent review's concrete defects while preserving the player's original request.
		Return the selective patch schema: null means UNCHANGED, not deletion. Return only changed values; do not repeat unchanged pixels, Java, statistics or metadata.
		To clear a nullable stats/assembly/program/keeperLine, put its name in clear and leave that field null. Otherwise clear is empty.
		If program changes, return its complete coherent program object; unchanged server/client code must remain byte-for-byte identical. A successful compile_java source_ref may replace exactly that checked source.
		Preserve resource-state keys, existing functionality, identity and controls unless changing one is necessary to fix a concrete defect. Update user instructions when controls actually change.
		Do not add unrelated powers, decorative effects, resource costs or a reference mod's style. Compilation is not gameplay proof; do not invent successful tests.
		""";
	}
}
