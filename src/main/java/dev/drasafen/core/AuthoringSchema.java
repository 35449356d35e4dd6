/*
 * Validates generated JSON against a subset of JSON Schema: anyOf, allOf, type, enum, const,
 * required, properties, additionalProperties, array items and size, uniqueItems, string length and
 * pattern, and numeric bounds. check throws IllegalArgumentException at the first violation,
 * naming a "$"-rooted path. diagnostics instead descends into objects and arrays to gather up to
 * 12 messages, joined by newlines. Recursion depth is capped at 64, and other schema keywords are
 * ignored.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class AuthoringSchema {
	/**
	 * Entry point for strict checking: returns normally when valid, otherwise throws with the path
	 * of the first problem found.
	 */
	static void check(JsonElement value, JsonObject schema) { check(value, schema, "$", 0); }

	/** Returns aggregated, bounded schema violations for feedback to the provider. */
	static String diagnostics(JsonElement value, JsonObject schema) {
		var problems = new ArrayList<String>();
		collect(value, schema, "$", 0, problems);
		return String.join("\n", problems);
	}

	private static void collect(JsonElement value, JsonObject schema, String path, int depth, List<String> problems) {
		// The cap of 12 is checked on entry and inside the array loop, so no more than 12 messages
		// are ever collected.
		if (problems.size() >= 12) return;
		// A valid subtree adds nothing. On failure the code recurses first so the deepest, most
		// specific messages come out before this level's own message.
		try { check(value, schema, path, depth); return; }
		catch (IllegalArgumentException invalid) {
			int before = problems.size();
			// Recurses only into declared properties that the value actually has; a missing
			// required field is reported through this level's own message.
			if (depth < 64 && value != null && value.isJsonObject() && schema.has("properties")) {
				JsonObject object = value.getAsJsonObject();
				for (Map.Entry<String, JsonElement> property : schema.getAsJsonObject("properties").entrySet())
					if (object.has(property.getKey()))
						collect(object.get(property.getKey()), property.getValue().getAsJsonObject(), path + "." + property.getKey(), depth + 1, problems);
			} else if (depth < 64 && value != null && value.isJsonArray() && schema.has("items") && schema.get("items").isJsonObject()) {
				JsonArray array = value.getAsJsonArray();
				for (int i = 0; i < array.size() && problems.size() < 12; ++i)
					collect(array.get(i), schema.getAsJsonObject("items"), path + "[" + i + "]", depth + 1, problems);
			}
			// The message is added when no child reported anything, or when it differs from every
			// message already collected. Trace {"a":{"b":5}} with b typed string: the leaf adds
			// "$.a.b: has the wrong type". The levels $.a and $ then throw that same text and skip
			// it, so one line appears rather than three.
			if (problems.size() < 12 && (problems.size() == before || !problems.contains(invalid.getMessage())))
				problems.add(invalid.getMessage());
		}
	}

	private static void check(JsonElement value, JsonObject schema, String path, int depth) {
		// Depth also rises through anyOf and allOf, so deeply nested combinators count toward the
		// limit of 64.
		if (depth > 64) throw invalid(path, "nesting exceeds the limit");
		// Choices are tried in order and the first success stops the loop; errors from rejected
		// choices are discarded, so the message stays generic.
		if (schema.has("anyOf")) {
			boolean accepted = false;
			for (JsonElement choice : schema.getAsJsonArray("anyOf")) {
				try { check(value, choice.getAsJsonObject(), path, depth + 1); accepted = true; break; }
				catch (IllegalArgumentException ignored) {}
			}
			if (!accepted) throw invalid(path, "does not match an allowed shape");
		}
		// Every part must pass; the first failing part's exception propagates with its own path
		// and reason.
		if (schema.has("allOf")) for (JsonElement part : schema.getAsJsonArray("allOf")) check(value, part.getAsJsonObject(), path, depth + 1);
		if (schema.has("type")) {
			JsonElement type = schema.get("type");
			boolean matched = false;
			// With a type array the value passes if it matches any listed type.
			if (type.isJsonArray()) for (JsonElement option : type.getAsJsonArray()) matched |= type(value, option.getAsString());
			else matched = type(value, type.getAsString());
			if (!matched) throw invalid(path, "has the wrong type");
		}
		if (schema.has("enum")) {
			boolean found = false;
			// Options are compared with JsonElement.equals, so the value must equal an option as a
			// JSON element.
			for (JsonElement option : schema.getAsJsonArray("enum")) found |= option.equals(value);
			if (!found) throw invalid(path, "is not an allowed value");
		}
		if (schema.has("const") && !schema.get("const").equals(value)) throw invalid(path, "must match its constant");
		// A JSON null or a missing value (Java null) only faces the keyword checks above;
		// structural and range checks below do not apply to it.
		if (value == null || value.isJsonNull()) return;
		if (value.isJsonObject()) {
			JsonObject object = value.getAsJsonObject();
			// Required keys are checked before any property, and the error path points at the
			// missing key itself.
			if (schema.has("required")) for (JsonElement required : schema.getAsJsonArray("required"))
				if (!object.has(required.getAsString())) throw invalid(path + "." + required.getAsString(), "is required");
			JsonObject properties = schema.has("properties") ? schema.getAsJsonObject("properties") : new JsonObject();
			JsonElement additional = schema.get("additionalProperties");
			for (var entry : object.entrySet()) {
				// Declared keys are checked against their own schemas. With additionalProperties
				// false, any other key rejects the object. An object schema there validates extra
				// values, reported at the parent's path. When it is absent, extra keys are
				// accepted.
				if (properties.has(entry.getKey())) check(entry.getValue(), properties.getAsJsonObject(entry.getKey()), path + "." + entry.getKey(), depth + 1);
				else if (additional != null && additional.isJsonPrimitive() && !additional.getAsBoolean()) throw invalid(path, "has unexpected properties");
				else if (additional != null && additional.isJsonObject()) check(entry.getValue(), additional.getAsJsonObject(), path, depth + 1);
			}
		} else if (value.isJsonArray()) {
			JsonArray array = value.getAsJsonArray();
			bounds(array.size(), schema, "minItems", "maxItems", path);
			if (schema.has("items") && schema.get("items").isJsonObject()) for (int i = 0; i < array.size(); ++i) check(array.get(i), schema.getAsJsonObject("items"), path + "[" + i + "]", depth + 1);
			// Duplicates are detected through a HashSet, relying on Gson's equals and hashCode for
			// JsonElement.
			if (schema.has("uniqueItems") && schema.get("uniqueItems").getAsBoolean()) {
				var seen = new HashSet<JsonElement>();
				for (JsonElement item : array) if (!seen.add(item)) throw invalid(path, "must contain unique entries");
			}
		} else if (value.isJsonPrimitive()) {
			JsonPrimitive primitive = value.getAsJsonPrimitive();
			if (primitive.isString()) {
				String text = primitive.getAsString();
				// Length counts code points, so "a" followed by one emoji is 3 chars but 2 code
				// points.
				bounds(text.codePointCount(0, text.length()), schema, "minLength", "maxLength", path);
				// Uses find rather than matches, so an unanchored pattern passes when any
				// substring matches; the pattern is compiled on every call.
				if (schema.has("pattern") && !Pattern.compile(schema.get("pattern").getAsString()).matcher(text).find())
					throw invalid(path, "does not match its required format");
			} else if (primitive.isNumber()) {
				BigDecimal number;
				// Gson throws NumberFormatException for non-finite values such as NaN, which
				// becomes a schema violation here.
				try { number = primitive.getAsBigDecimal(); }
				catch (NumberFormatException notFinite) { throw invalid(path, "must be finite"); }
				// minimum and maximum are inclusive; the exclusive variants below reject equality
				// as well.
				if (schema.has("minimum") && number.compareTo(schema.get("minimum").getAsBigDecimal()) < 0) throw invalid(path, "is below the minimum");
				if (schema.has("maximum") && number.compareTo(schema.get("maximum").getAsBigDecimal()) > 0) throw invalid(path, "exceeds the maximum");
				if (schema.has("exclusiveMinimum") && number.compareTo(schema.get("exclusiveMinimum").getAsBigDecimal()) <= 0) throw invalid(path, "must exceed the minimum");
				if (schema.has("exclusiveMaximum") && number.compareTo(schema.get("exclusiveMaximum").getAsBigDecimal()) >= 0) throw invalid(path, "must be below the maximum");
			}
		}
	}

	private static boolean type(JsonElement value, String type) {
		return switch (type) {
			case "object" -> value != null && value.isJsonObject();
			case "array" -> value != null && value.isJsonArray();
			case "string" -> value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
			case "boolean" -> value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
			case "number" -> value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
			case "integer" -> {
				// A number counts as an integer when its scale is at most zero once trailing zeros
				// are stripped: 3.0 gives scale 0 and passes, 1E+2 gives -2 and passes, 2.5 gives
				// 1 and fails.
				try { yield value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
						&& value.getAsBigDecimal().stripTrailingZeros().scale() <= 0; }
				catch (NumberFormatException notFinite) { yield false; }
			}
			// A Java null satisfies "null" just as a JSON null does.
			case "null" -> value == null || value.isJsonNull();
			// An unknown type name throws the same exception type as a violation, so inside anyOf
			// it is silently treated as a failed choice.
			default -> throw new IllegalArgumentException("Unsupported authoring schema type");
		};
	}

	private static void bounds(int actual, JsonObject schema, String minimum, String maximum, String path) {
		if (schema.has(minimum) && actual < schema.get(minimum).getAsInt())
			throw invalid(path, "is too short (" + minimum + "=" + schema.get(minimum).getAsInt() + ", actual=" + actual + ")");
		if (schema.has(maximum) && actual > schema.get(maximum).getAsInt())
			throw invalid(path, "is too long (" + maximum + "=" + schema.get(maximum).getAsInt() + ", actual=" + actual + ")");
	}

	private static IllegalArgumentException invalid(String path, String reason) {
		// collect deduplicates on this exact text, so path and reason together identify a problem.
		return new IllegalArgumentException("Invalid generated JSON at " + path + ": " + reason);
	}

	private AuthoringSchema() {}
}
