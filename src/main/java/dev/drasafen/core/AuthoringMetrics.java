/*
 * Accumulates statistics for one authoring run and emits them as a single JSON report. The
 * constructor records the model, and methods such as provider, profile and referenceContext add
 * descriptive fields. Each provider reply goes through response, which adds its token usage to
 * running totals and appends one row to the rounds array. Other classes raise the package-visible
 * counters directly. finish writes counters, totals and rounds into the report and returns a deep
 * copy, so the caller cannot alter the internal state.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class AuthoringMetrics {
	/**
	 * Captured at construction; finish subtracts it to report wall time in whole milliseconds
	 * since the metrics object was created.
	 */
	private final long started = System.nanoTime();
	private final JsonObject data = new JsonObject();
	private final JsonArray rounds = new JsonArray();
	private long input, output, cached, written, reasoningTokens;
	/**
	 * Counts only responses that actually carried a reasoning token figure, so a reader can tell
	 * an unreported total from a genuine zero.
	 */
	private int reasoningUsageResponses;
	/**
	 * Incremented directly by callers in this package, for example AuthoringToolbox for lookups,
	 * cache hits, scratch compiles and source reuses; finish reads them at the moment it is
	 * called.
	 */
	int requests, lookups, lookupCacheHits, scratchCompiles, repairs, retries, visualReviews, visualReviewCompletions,
			sourceReferenceReuses, configurationFallbacks;

	AuthoringMetrics(String model) { data.addProperty("model", model); }
	void provider(String provider) { data.addProperty("provider", provider); }
	void profile(String references, String visual, String operation) {
		data.addProperty("reference_mode", references); data.addProperty("visual_review_mode", visual);
		data.addProperty("operation", operation);
	}
	/**
	 * A null context is skipped, which leaves the key absent; the deep copy keeps later edits by
	 * the caller out of the report.
	 */
	void referenceContext(JsonObject context) { if (context != null) data.add("reference_context", context.deepCopy()); }
	void reviewConfiguration(boolean appendOnly) { data.addProperty("append_only_review_configuration", appendOnly); }
	void response(JsonObject response, int round, long elapsed, int payloadChars, boolean visual, String reasoning) {
		// A missing or non-object usage block falls back to an empty object, so every count below
		// resolves to 0 instead of failing.
		JsonObject usage = response.has("usage") && response.get("usage").isJsonObject() ? response.getAsJsonObject("usage") : new JsonObject();
		JsonObject details = usage.has("input_tokens_details") && usage.get("input_tokens_details").isJsonObject()
				? usage.getAsJsonObject("input_tokens_details") : new JsonObject();
		long in = count(usage, "input_tokens"), out = count(usage, "output_tokens"), cache = count(details, "cached_tokens"),
				write = count(details, "cache_write_tokens");
		input += in; output += out; cached += cache; written += write;
		JsonObject row = new JsonObject();
		row.addProperty("round", round); row.addProperty("millis", elapsed); row.addProperty("request_chars", payloadChars);
		row.addProperty("visual", visual); row.addProperty("requested_reasoning_effort", reasoning);
		JsonObject outputDetails = usage.has("output_tokens_details") && usage.get("output_tokens_details").isJsonObject()
				? usage.getAsJsonObject("output_tokens_details") : new JsonObject();
		// Separates an absent reasoning_tokens field from a reported zero; only reported values
		// add to reasoningTokens and reasoningUsageResponses.
		boolean reported = outputDetails.has("reasoning_tokens") && outputDetails.get("reasoning_tokens").isJsonPrimitive();
		row.addProperty("reasoning_usage_reported", reported);
		if (reported) { long reasoningUsed = count(outputDetails, "reasoning_tokens"); reasoningTokens += reasoningUsed;
			reasoningUsageResponses++; row.addProperty("reasoning_tokens", reasoningUsed); }
		if (response.has("service_tier") && response.get("service_tier").isJsonPrimitive())
			row.addProperty("reported_service_tier", response.get("service_tier").getAsString());
		row.addProperty("input_tokens", in); row.addProperty("output_tokens", out);
		row.addProperty("cached_tokens", cache); row.addProperty("cache_write_tokens", write);
		rounds.add(row);
	}
	/**
	 * Reads the counters at call time; calling finish again overwrites the same keys with current
	 * values rather than duplicating them.
	 */
	JsonObject finish(boolean succeeded) {
		data.addProperty("completed", succeeded); data.addProperty("millis", (System.nanoTime() - started) / 1_000_000L);
		data.addProperty("requests", requests); data.addProperty("lookups", lookups); data.addProperty("scratch_compiles", scratchCompiles);
		data.addProperty("lookup_cache_hits", lookupCacheHits); data.addProperty("source_reference_reuses", sourceReferenceReuses);
		data.addProperty("configuration_update_fallbacks", configurationFallbacks);
		data.addProperty("repair_rounds", repairs); data.addProperty("retries", retries);
		data.addProperty("visual_reviews", visualReviews); data.addProperty("visual_review_completions", visualReviewCompletions);
		data.addProperty("input_tokens", input); data.addProperty("output_tokens", output); data.addProperty("cached_tokens", cached);
		data.addProperty("cache_write_tokens", written); data.addProperty("reasoning_tokens", reasoningTokens);
		data.addProperty("reasoning_usage_responses", reasoningUsageResponses); data.add("rounds", rounds);
		return data.deepCopy();
	}
	/**
	 * An absent or non-primitive field yields 0; a string primitive that is not numeric makes
	 * getAsLong throw NumberFormatException, which escapes response.
	 */
	private static long count(JsonObject object, String key) { return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0; }
}
