/*
 * Runs the tool calls a provider makes while authoring, then swaps compiled-source references back
 * into the final definition. run dispatches on the tool name. It serves the capability manifest,
 * Java API lookups cached by type and normalized member list, and scratch compiles for the server,
 * client or world side. A successful compile stores its source under a ref built from the side and
 * a SHA-256 of the text. resolveSources replaces "@compiled:" strings in source fields with that
 * stored text and requires the side to match.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

final class AuthoringToolbox {
	private final OpenAIProvider.AuthoringTools tools;
	private final AuthoringMetrics metrics;
	/**
	 * Maps a lookup key of class name plus normalized member list to the result that was first
	 * returned for it.
	 */
	private final Map<String, String> lookups = new HashMap<>();
	private record Source(String side, String text) {}
	/**
	 * Holds every successfully compiled source by its ref; entries live as long as this toolbox
	 * and are read only by resolveField.
	 */
	private final Map<String, Source> sources = new HashMap<>();

	AuthoringToolbox(OpenAIProvider.AuthoringTools tools, AuthoringMetrics metrics) { this.tools = tools; this.metrics = metrics; }

	/**
	 * Any exception, whether from parsing arguments, a lookup, a source check or a compile, is
	 * caught. Its message, or the class name when there is none, is returned as the tool output,
	 * so run itself does not throw. Unknown tool names return "Unknown tool".
	 */
	String run(String name, JsonObject args, Consumer<String> sourceCheck) {
		try {
			if (name.equals("inspect_capabilities")) return CreationCapabilities.manifest().toString();
			if (name.equals("lookup_java")) {
				metrics.lookups++;
				String type = args.get("class_name").getAsString();
				List<String> members = new ArrayList<>();
				if (args.has("members") && args.get("members").isJsonArray())
					for (JsonElement member : args.getAsJsonArray("members")) members.add(member.getAsString());
				// Members are lowercased, sorted and deduplicated for the key only:
				// ["Size","add","size"] becomes [add, size], so reordered or recased repeats hit
				// the cache; describe still gets the original list.
				var canonical = members.stream().map(s -> s.toLowerCase(Locale.ROOT))
						.sorted().distinct().toList();
				String key = type + "\n" + canonical;
				// A repeat returns a reminder instead of the earlier result, counted as a cache
				// hit rather than a fresh describe call.
				if (lookups.containsKey(key)) {
					metrics.lookupCacheHits++;
					return "The exact API result for " + type + " " + canonical + " was already returned earlier "
							+ "in this conversation. Reuse those signatures; no new API information.";
				}
				String result = tools.describe(type, members);
				// The result is cached only after describe returns, so a failed lookup stores
				// nothing and can be retried.
				lookups.put(key, result);
				LoggerFactory.getLogger("DrasaFen").info("Authoring lookup: {} {}", type, members);
				return result;
			}
			if (!name.equals("compile_java")) return "Unknown tool";
			metrics.scratchCompiles++;
			String source = args.get("source").getAsString();
			// Both the size limits and the caller's optional check run before compilation; either
			// one throwing ends the call with its message.
			CreationLimits.checkSource(source);
			if (sourceCheck != null) sourceCheck.accept(source);
			// A missing side defaults to server; any value other than client, world or server is
			// rejected.
			String side = args.has("side") ? args.get("side").getAsString() : "server";
			switch (side) {
				case "client" -> tools.compileVisual(source);
				case "world" -> tools.compileWorld(source);
				case "server" -> tools.compile(source);
				default -> throw new IllegalArgumentException("Unknown compilation side: " + side);
			}
			// The ref includes the side, so the same text compiled for two sides yields two refs.
			// Recompiling identical text on the same side replaces the same entry.
			String ref = "@compiled:" + side + ":" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(source.getBytes(StandardCharsets.UTF_8)));
			// Stored only when the compile call returned without throwing.
			sources.put(ref, new Source(side, source));
			return "Compilation succeeded. No gameplay validation was performed. source_ref=" + ref
					+ ". If this exact source needs no further edits, use that source_ref string as the final "
					+ "source field instead of repeating the Java code. Client refs go only in clientSource; "
					+ "server refs in program.source; world refs in a world rule's source.";
		} catch (Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
	}

	/** Replaces source_ref strings with the sources compiled earlier under those refs. */
	JsonObject resolveSources(JsonObject definition) {
		// Works on a deep copy, so the caller's definition is left unchanged.
		JsonObject result = definition.deepCopy();
		// A nested program object resolves as server. Otherwise the top level itself is resolved,
		// as a server program when apiVersion is present and as a world rule when it is not.
		if (result.has("program") && result.get("program").isJsonObject())
			resolveProgram(result.getAsJsonObject("program"), "server");
		else resolveProgram(result, result.has("apiVersion") ? "server" : "world");
		JsonElement rewards = result.get("rewards");
		// Reward entries whose design carries a program object also resolve their sources as
		// server-side.
		if (rewards != null && rewards.isJsonArray()) for (JsonElement entry : rewards.getAsJsonArray())
			if (entry.isJsonObject() && entry.getAsJsonObject().has("design") && entry.getAsJsonObject().get("design").isJsonObject()) {
				JsonObject design = entry.getAsJsonObject().getAsJsonObject("design");
				if (design.has("program") && design.get("program").isJsonObject())
					resolveProgram(design.getAsJsonObject("program"), "server");
			}
		return result;
	}

	private void resolveProgram(JsonObject program, String side) {
		resolveField(program, "source", side);
		resolveField(program, "clientSource", "client");
	}

	private void resolveField(JsonObject program, String field, String side) {
		JsonElement value = program.get(field);
		// Values that are absent, not primitives, or not "@compiled:" refs are left untouched as
		// full source.
		if (value == null || !value.isJsonPrimitive() || !value.getAsString().startsWith("@compiled:")) return;
		String ref = value.getAsString(); Source source = sources.get(ref);
		// An unknown ref, or one compiled for another side, throws; unlike run, this exception is
		// not caught here and reaches the caller.
		if (source != null && source.side.equals(side)) { metrics.sourceReferenceReuses++; program.addProperty(field, source.text); }
		else throw new IllegalArgumentException("Unknown or wrong-side source_ref for " + field
				+ "; use a successful " + side + " compile from this conversation or supply full source");
	}
}
