/*
 * Converts one provider-neutral JSON request (model, instructions, input items, tools and an
 * optional json_schema under text.format) into an HTTP request for one of four provider kinds, and
 * turns each provider's reply back into one common response shape with status, output items and
 * usage. request() checks the model and key, builds the body with responsesRequest() (plus
 * router() for OPENROUTER), anthropic() or gemini(), then adds that provider's auth headers.
 * decode() validates a reply and normalizes it. When a model answers through the reserved
 * final-result tool, the decoders turn that call into a plain assistant message, and complete()
 * stores the raw reply parts on it under hidden marker keys so the next request can replay them.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ProviderProtocol {
    /**
     * Marker key under which complete() stores the provider id and raw reply parts, on the first
     * output item only; responsesRequest(), history() and finalHistory() read it back, and
     * router() strips it.
     */
    private static final String NATIVE = "_imagine_native";
    /**
     * Marker key holding one random id shared by every output item of a decoded reply; readers
     * expand only the first item carrying a given id, so raw parts are replayed once even though
     * several items share the id.
     */
    private static final String GROUP = "_imagine_native_group";
    /**
     * Reserved tool name through which the model returns the final JSON when the schema is not
     * enforced natively; a caller-supplied tool with this name is rejected with an IOException.
     */
    static final String FINAL_TOOL = "imagine_final_result";
    /**
     * Added both as the final tool's description and to the system text or instructions, so the
     * model calls the final tool alone and only after earlier tool results arrive.
     */
    private static final String FINAL_GUIDE = "Use the authoring tools when needed. When ready, call " + FINAL_TOOL + " exactly once with the complete final JSON. Do not call it alongside another tool; wait for that tool's result first. The host validates the full schema and compiles the code before accepting the candidate.";

    /**
     * Built by history(): system holds text parts and messages holds role-merged provider
     * messages; anthropic() and gemini() may still append to system afterwards.
     */
    private record History(JsonArray system, JsonArray messages) {
    }

    /**
     * Name and provider-native id of an earlier function_call; the id may be blank, in which case
     * geminiResult() omits it.
     */
    private record Call(String name, String nativeId) {
    }

    private ProviderProtocol() {
    }

    /**
     * Same as the five-argument form with schemaFallback false, so the schema is enforced natively
     * wherever that provider path allows it.
     */
    public static HttpRequest request(
        AIProviderKind provider,
        JsonObject canonical,
        String key,
        Duration timeout
    ) throws IOException {
        return request(provider, canonical, key, timeout, false);
    }

    public static HttpRequest request(
        AIProviderKind provider,
        JsonObject canonical,
        String key,
        Duration timeout,
        boolean schemaFallback
    ) throws IOException {
        try {
            String model = string(canonical, "model");
            // Rejects models the provider kind does not accept before any body is built; this also
            // guards the GEMINI branch, which puts the model name into the URL path.
            if (!provider.validModel(model)) {
                throw new IOException("Invalid model for the selected AI provider");
            }
            // A null or blank key fails here rather than producing a request that lacks
            // credentials.
            if (key == null || key.isBlank()) {
                throw new IOException("An API key is required for the selected AI provider");
            }
            JsonObject body;
            String endpoint;
            switch (provider) {
                case OPENAI -> {
                    body = responsesRequest(canonical, provider, schemaFallback);
                    endpoint = "https://api.openai.com/v1/responses";
                }
                // && binds tighter than ||, so the final-tool fallback is forced either when the
                // caller asks for it or when an "anthropic/" model's schemas exceed the strict
                // budget; router() runs after responsesRequest() so grouped items are already
                // expanded when the markers are stripped.
                case OPENROUTER -> {
                    body = router(responsesRequest(
                        canonical,
                        provider,
                        schemaFallback || model.startsWith("anthropic/") && exceedsStrictBudget(canonical)
                    ));
                    endpoint = "https://openrouter.ai/api/v1/responses";
                }
                case ANTHROPIC -> {
                    body = anthropic(canonical, schemaFallback);
                    endpoint = "https://api.anthropic.com/v1/messages";
                }
                case GEMINI -> {
                    body = gemini(canonical);
                    endpoint = "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent";
                }
                default -> throw new IOException("Unsupported AI provider");
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(timeout)
                .header("Content-Type", "application/json");
            // ANTHROPIC takes the key plus a fixed version header, GEMINI a key header, and every
            // other provider a Bearer Authorization header.
            switch (provider) {
                case ANTHROPIC -> request.header("x-api-key", key).header("anthropic-version", "2023-06-01");
                case GEMINI -> request.header("x-goog-api-key", key);
                default -> request.header("Authorization", "Bearer " + key);
            }
            return request.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException(provider.label() + " request could not be encoded");
        }
    }

    /**
     * Counts across the output schema and every tool's parameters: budget[0] union-typed nodes,
     * budget[1] optional properties, budget[2] tools. It returns true when any count passes its
     * limit of 16, 24 or 20; for example 21 tools with empty parameters give budget[2] = 21 and
     * return true.
     */
    static boolean exceedsStrictBudget(JsonObject canonical) {
        int[] budget = new int[3];
        if (format(canonical) != null) {
            strictBudget(format(canonical), budget);
        }
        if (canonical.has("tools")) {
            for (JsonElement tool : canonical.getAsJsonArray("tools")) {
                budget[2]++;
                // object() gives an empty object when parameters is missing, so such a tool still
                // counts toward budget[2] but adds nothing to the other two counts.
                strictBudget(object(tool.getAsJsonObject(), "parameters"), budget);
            }
        }
        return budget[0] > 16 || budget[1] > 24 || budget[2] > 20;
    }

    /**
     * Walks a schema node: arrays recurse into each element, primitives are ignored, and objects
     * are counted and then descended only through keys that hold subschemas.
     */
    private static void strictBudget(JsonElement node, int[] budget) {
        if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                strictBudget(child, budget);
            }
            return;
        }
        if (!node.isJsonObject()) {
            return;
        }
        JsonObject object = node.getAsJsonObject();
        // A node counts as a union when it has anyOf or a type given as an array, such as
        // ["string","null"].
        if (object.has("anyOf") || object.has("type") && object.get("type").isJsonArray()) {
            budget[0]++;
        }
        // Counts properties missing from required: properties {a,b,c} with required ["a"] adds 2,
        // and with no required array all 3 are counted.
        if (object.has("properties")) {
            HashSet<String> required = new HashSet<>();
            if (object.has("required")) {
                for (JsonElement key : object.getAsJsonArray("required")) {
                    required.add(key.getAsString());
                }
            }
            for (String key : object.getAsJsonObject("properties").keySet()) {
                if (!required.contains(key)) {
                    budget[1]++;
                }
            }
        }
        // Only schema-bearing keys are descended; values under keys such as enum or default are
        // never counted.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (Set.of("properties", "$defs", "definitions").contains(entry.getKey())
                && entry.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> child : entry.getValue().getAsJsonObject().entrySet()) {
                    strictBudget(child.getValue(), budget);
                }
            } else if (Set.of("anyOf", "oneOf", "allOf", "items", "additionalProperties", "not", "prefixItems")
                .contains(entry.getKey())) {
                strictBudget(entry.getValue(), budget);
            }
        }
    }

    /**
     * Works on a deep copy, so canonical stays unchanged while the copy's input, tools,
     * tool_choice and instructions are rewritten.
     */
    private static JsonObject responsesRequest(JsonObject canonical, AIProviderKind provider, boolean schemaFallback) throws IOException {
        JsonObject body = canonical.deepCopy();
        if (body.has("input") && body.get("input").isJsonArray()) {
            JsonArray input = new JsonArray();
            // Holds group ids already expanded; only the first item of each group carries the raw
            // parts, so later items of the same group are dropped.
            HashSet<String> seen = new HashSet<>();
            for (JsonElement element : body.getAsJsonArray("input")) {
                JsonObject item = element.getAsJsonObject();
                if (!item.has(GROUP)) {
                    input.add(item);
                    continue;
                }
                if (!seen.add(string(item, GROUP))) {
                    continue;
                }
                JsonObject nativeContent = item.getAsJsonObject(NATIVE);
                // Raw parts from another provider kind cannot be replayed, so a conversation that
                // switches provider fails here.
                if (nativeContent == null || !provider.id().equals(string(nativeContent, "provider"))) {
                    throw new IOException("AI conversation belongs to another provider");
                }
                JsonArray parts = nativeContent.getAsJsonArray("parts");
                // The stored raw output items are inserted where the group appeared, replacing the
                // normalized items that complete() built from them.
                input.addAll(parts.deepCopy());
                // Each replayed final-tool call gets a synthetic function_call_output of
                // {"received":true}, so that call has a matching output when the conversation
                // continues.
                for (JsonElement part : parts) {
                    JsonObject call = part.getAsJsonObject();
                    if (!FINAL_TOOL.equals(string(call, "name"))) {
                        continue;
                    }
                    JsonObject ack = new JsonObject();
                    ack.addProperty("type", "function_call_output");
                    ack.addProperty("call_id", string(call, "call_id"));
                    ack.addProperty("output", "{\"received\":true}");
                    input.add(ack);
                }
            }
            body.add("input", input);
        }
        // Read from canonical rather than body, because the fallback below removes text from body.
        JsonObject format = format(canonical);
        // Fallback turns the json_schema into a non-strict final tool whose parameters are that
        // schema, and drops native structured output by removing text.
        if (schemaFallback && format != null) {
            body.remove("text");
            JsonArray tools = new JsonArray();
            // For OPENROUTER with tool_choice "none", the authoring tools are left out entirely
            // and only the final tool is sent; every kept tool is set non-strict.
            if (body.has("tools") && !(provider == AIProviderKind.OPENROUTER && "none".equals(string(body, "tool_choice")))) {
                for (JsonElement element : body.getAsJsonArray("tools")) {
                    JsonObject tool = element.getAsJsonObject();
                    if (FINAL_TOOL.equals(string(tool, "name"))) {
                        throw new IOException("Reserved authoring tool name");
                    }
                    tool.addProperty("strict", false);
                    tools.add(tool);
                }
            }
            JsonObject finish = new JsonObject();
            finish.addProperty("type", "function");
            finish.addProperty("name", FINAL_TOOL);
            finish.addProperty("description", FINAL_GUIDE);
            finish.addProperty("strict", false);
            finish.add("parameters", format.deepCopy());
            tools.add(finish);
            body.add("tools", tools);
            // OPENROUTER always gets "auto"; elsewhere "none" becomes a forced call to the final
            // tool, and any other value becomes "required", so some tool must be called.
            if (provider == AIProviderKind.OPENROUTER) {
                body.addProperty("tool_choice", "auto");
            } else if ("none".equals(string(body, "tool_choice"))) {
                JsonObject choice = new JsonObject();
                choice.addProperty("type", "function");
                choice.addProperty("name", FINAL_TOOL);
                body.add("tool_choice", choice);
            } else {
                body.addProperty("tool_choice", "required");
            }
            // string() returns "" when instructions are absent, so the result then starts with a
            // newline before the guide.
            body.addProperty("instructions", string(body, "instructions") + "\n" + FINAL_GUIDE);
        }
        return body;
    }

    /**
     * Rejects null or oversized bodies and any non-null top-level error before dispatching to the
     * provider-specific decoder.
     */
    public static JsonObject decode(AIProviderKind provider, String responseBody) throws IOException {
        try {
            // Bodies longer than 8,000,000 characters are refused before parsing.
            if (responseBody == null || responseBody.length() > 8_000_000) {
                throw new IOException(provider.label() + " returned an invalid or oversized response");
            }
            JsonObject data = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonElement error = data.get("error");
            if (error != null && !error.isJsonNull()) {
                throw new IOException(provider.label() + " returned an API error");
            }
            return switch (provider) {
                case OPENAI, OPENROUTER -> responses(data, provider);
                case ANTHROPIC -> decodeAnthropic(data);
                case GEMINI -> decodeGemini(data);
            };
        } catch (IOException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException(provider.label() + " returned an invalid response");
        }
    }

    /**
     * Adapts a responses-style body for OPENROUTER by removing the fields listed below and the
     * reasoning block, forcing store to false, and asking for providers that honor every
     * parameter.
     */
    private static JsonObject router(JsonObject canonical) {
        JsonObject body = canonical.deepCopy();
        for (String key : List.of(
            "include",
            "service_tier",
            "prompt_cache_key",
            "prompt_cache_retention",
            "prompt_cache_options",
            "previous_response_id"
        )) {
            body.remove(key);
        }
        body.addProperty("store", false);
        JsonObject provider = new JsonObject();
        provider.addProperty("require_parameters", true);
        body.add("provider", provider);
        body.remove("reasoning");
        // Items are changed in place on the copy: configuration_update items are dropped and the
        // marker keys and prompt_cache_breakpoint are removed from each item and each of its
        // content parts.
        if (body.has("input") && body.get("input").isJsonArray()) {
            JsonArray input = new JsonArray();
            for (JsonElement element : body.getAsJsonArray("input")) {
                JsonObject item = element.getAsJsonObject();
                if ("configuration_update".equals(string(item, "type"))) {
                    continue;
                }
                item.remove(NATIVE);
                item.remove(GROUP);
                item.remove("prompt_cache_breakpoint");
                if (item.has("content") && item.get("content").isJsonArray()) {
                    for (JsonElement part : item.getAsJsonArray("content")) {
                        if (part.isJsonObject()) {
                            part.getAsJsonObject().remove("prompt_cache_breakpoint");
                        }
                    }
                }
                input.add(item);
            }
            body.add("input", input);
        }
        return body;
    }

    /**
     * Two passes: the first checks every output item's shape, the second finds final-tool calls
     * and, if one exists, rewrites the output.
     */
    private static JsonObject responses(JsonObject data, AIProviderKind provider) throws IOException {
        // string() returns "" for a missing status, so a reply without a status string fails here.
        if (string(data, "status").isBlank() || !data.has("output") || !data.get("output").isJsonArray()) {
            throw new IOException(provider.label() + " returned an invalid response");
        }
        for (JsonElement element : data.getAsJsonArray("output")) {
            JsonObject item = element.getAsJsonObject();
            String type = string(item, "type");
            if (type.isBlank()) {
                throw new IOException(provider.label() + " returned an invalid output item");
            }
            if (type.equals("function_call")
                && (string(item, "name").isBlank()
                || string(item, "call_id").isBlank()
                || !item.has("arguments")
                || !item.get("arguments").isJsonPrimitive())) {
                throw new IOException(provider.label() + " returned an invalid tool call");
            }
            if (type.equals("message")) {
                if (!item.has("content") || !item.get("content").isJsonArray()) {
                    throw new IOException(provider.label() + " returned an invalid message");
                }
                for (JsonElement block : item.getAsJsonArray("content")) {
                    JsonObject part = block.getAsJsonObject();
                    String partType = string(part, "type");
                    // A refusal part marks the whole response incomplete with reason
                    // content_filter, but scanning and the final-tool pass below still run.
                    if (partType.equals("refusal")) {
                        data.addProperty("status", "incomplete");
                        JsonObject details = new JsonObject();
                        details.addProperty("reason", "content_filter");
                        data.add("incomplete_details", details);
                    }
                    if (partType.equals("output_text") && (!part.has("text") || !part.get("text").isJsonPrimitive())) {
                        throw new IOException(provider.label() + " returned invalid output text");
                    }
                }
            }
        }
        // calls counts every function_call, final or not, so a final result is accepted only when
        // it is the single call in the reply.
        JsonArray original = data.getAsJsonArray("output");
        String finalJson = null;
        int calls = 0;
        for (JsonElement element : original) {
            JsonObject item = element.getAsJsonObject();
            if (!"function_call".equals(string(item, "type"))) {
                continue;
            }
            calls++;
            if (FINAL_TOOL.equals(string(item, "name"))) {
                if (finalJson != null) {
                    throw new IOException(provider.label() + " returned multiple final results");
                }
                // The arguments string is parsed to confirm it is a JSON object and then
                // re-serialized as compact JSON text.
                finalJson = parseArguments(string(item, "arguments")).toString();
            }
        }
        if (finalJson != null) {
            if (calls != 1) {
                throw new IOException(provider.label() + " returned a final result alongside executable tools");
            }
            JsonArray output = new JsonArray();
            output.add(message(finalJson));
            // complete() tags the new message with a group and keeps the original output array as
            // raw parts, so the next request replays the exact call; only its output array is
            // taken, so data keeps its own status and usage.
            data.add("output", complete(output, provider, original, object(data, "usage")).getAsJsonArray("output"));
        }
        return data;
    }

    /**
     * Builds the ANTHROPIC messages body. The schema is enforced either natively through
     * output_config or through the final tool, which is used when fallback is asked, the strict
     * budget is exceeded, or history already holds a final call.
     */
    private static JsonObject anthropic(JsonObject canonical, boolean schemaFallback) throws IOException {
        JsonObject body = new JsonObject();
        body.add("model", canonical.get("model"));
        // max_tokens is max_output_tokens when that is positive, otherwise 4096.
        body.addProperty("max_tokens", positive(canonical, "max_output_tokens", 4096));
        JsonObject cache = new JsonObject();
        cache.addProperty("type", "ephemeral");
        body.add("cache_control", cache);
        History history = history(canonical, AIProviderKind.ANTHROPIC);
        if (!history.system.isEmpty()) {
            body.add("system", history.system);
        }
        body.add("messages", history.messages);
        boolean disabled = "none".equals(string(canonical, "tool_choice"));
        JsonObject format = format(canonical);
        // Once finalHistory() finds a replayed final call, the final tool stays in use for that
        // conversation.
        boolean resultTool = format != null && (schemaFallback || exceedsStrictBudget(canonical) || finalHistory(canonical));
        JsonArray tools = new JsonArray();
        // With the final tool in use and tool_choice "none", authoring tools are left out so only
        // the final tool can be called.
        if (canonical.has("tools") && !(resultTool && disabled)) {
            for (JsonElement element : canonical.getAsJsonArray("tools")) {
                JsonObject tool = element.getAsJsonObject();
                if (!"function".equals(string(tool, "type"))) {
                    throw new IOException("This AI provider supports the authoring function tools only");
                }
                if (FINAL_TOOL.equals(string(tool, "name"))) {
                    throw new IOException("Reserved authoring tool name");
                }
                JsonObject translated = new JsonObject();
                copy(tool, translated, "name", "description");
                // Authoring tools are strict only when the schema is enforced natively; with the
                // final tool in use they are all non-strict.
                translated.addProperty("strict", !resultTool && !schemaFallback);
                translated.add("input_schema", schema(tool.getAsJsonObject("parameters"), AIProviderKind.ANTHROPIC));
                tools.add(translated);
            }
        }
        if (resultTool) {
            JsonObject finish = new JsonObject();
            finish.addProperty("name", FINAL_TOOL);
            finish.addProperty("description", FINAL_GUIDE);
            finish.addProperty("strict", false);
            finish.add("input_schema", schema(format, AIProviderKind.ANTHROPIC));
            tools.add(finish);
            // system is added again because it was skipped earlier when empty; when it was already
            // added this rebinds the same array.
            history.system.add(textPart(AIProviderKind.ANTHROPIC, FINAL_GUIDE));
            body.add("system", history.system);
        } else if (format != null) {
            JsonObject output = new JsonObject();
            JsonObject translated = new JsonObject();
            translated.addProperty("type", "json_schema");
            translated.add("schema", schema(format, AIProviderKind.ANTHROPIC));
            output.add("format", translated);
            body.add("output_config", output);
        }
        if (!tools.isEmpty()) {
            body.add("tools", tools);
            JsonObject choice = new JsonObject();
            // tool_choice is "none" only when the caller disabled tools and no final tool is
            // present; it is sent only when at least one tool exists.
            choice.addProperty("type", resultTool || !disabled ? "auto" : "none");
            body.add("tool_choice", choice);
        }
        return body;
    }

    /**
     * True when any input item's raw stored parts contain a part named the final tool; items
     * without the marker give an empty object and are skipped.
     */
    private static boolean finalHistory(JsonObject canonical) {
        if (!canonical.has("input") || !canonical.get("input").isJsonArray()) {
            return false;
        }
        for (JsonElement item : canonical.getAsJsonArray("input")) {
            JsonObject nativeContent = object(item.getAsJsonObject(), NATIVE);
            if (nativeContent.has("parts")) {
                for (JsonElement part : nativeContent.getAsJsonArray("parts")) {
                    if (FINAL_TOOL.equals(string(part.getAsJsonObject(), "name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the GEMINI generateContent body. A json_schema is never sent natively here; it always
     * becomes the final tool, and tool calling is then set to ANY so some function must be called.
     */
    private static JsonObject gemini(JsonObject canonical) throws IOException {
        JsonObject body = new JsonObject();
        History history = history(canonical, AIProviderKind.GEMINI);
        body.add("contents", history.messages);
        JsonObject config = new JsonObject();
        config.addProperty("maxOutputTokens", positive(canonical, "max_output_tokens", 4096));
        geminiThinking(canonical, config);
        JsonObject format = format(canonical);
        JsonArray declarations = new JsonArray();
        // tool_choice "none" drops all authoring declarations, but the final tool is still added
        // below when a schema exists.
        if (!"none".equals(string(canonical, "tool_choice")) && canonical.has("tools")) {
            for (JsonElement element : canonical.getAsJsonArray("tools")) {
                JsonObject tool = element.getAsJsonObject();
                if (!"function".equals(string(tool, "type"))) {
                    throw new IOException("This AI provider supports the authoring function tools only");
                }
                if (FINAL_TOOL.equals(string(tool, "name"))) {
                    throw new IOException("Reserved authoring tool name");
                }
                JsonObject declaration = new JsonObject();
                copy(tool, declaration, "name", "description");
                declaration.add("parametersJsonSchema", schema(tool.getAsJsonObject("parameters"), AIProviderKind.GEMINI));
                declarations.add(declaration);
            }
        }
        if (!declarations.isEmpty() || format != null) {
            if (format != null) {
                JsonObject finish = new JsonObject();
                finish.addProperty("name", FINAL_TOOL);
                finish.addProperty(
                    "description",
                    "Return the complete final result after all needed authoring tools. "
                        + "This submits a candidate for host validation; it does not create a game object by itself."
                );
                finish.add("parametersJsonSchema", schema(format, AIProviderKind.GEMINI));
                declarations.add(finish);
                history.system.add(textPart(
                    AIProviderKind.GEMINI,
                    "Use the authoring tools when needed. When ready, call "
                        + FINAL_TOOL
                        + " with the complete final JSON. Do not call it alongside another tool; wait for that tool's result first."
                ));
            }
            JsonObject tool = new JsonObject();
            tool.add("functionDeclarations", declarations);
            JsonArray tools = new JsonArray();
            tools.add(tool);
            body.add("tools", tools);
            JsonObject calling = new JsonObject();
            // AUTO only when there is no schema and tool_choice is not "required"; otherwise ANY.
            calling.addProperty(
                "mode",
                format == null && !"required".equals(string(canonical, "tool_choice")) ? "AUTO" : "ANY"
            );
            JsonObject toolConfig = new JsonObject();
            toolConfig.add("functionCallingConfig", calling);
            body.add("toolConfig", toolConfig);
        }
        // Checked after the guide may have been appended above, so a guide-only system text still
        // produces systemInstruction.
        if (!history.system.isEmpty()) {
            JsonObject system = new JsonObject();
            system.add("parts", history.system);
            body.add("systemInstruction", system);
        }
        body.add("generationConfig", config);
        return body;
    }

    /**
     * Adds thinkingConfig only for a known effort and a model matching one of the listed prefixes:
     * level-based models get thinkingLevel, the two budget-based families get thinkingBudget, and
     * any other model gets nothing.
     */
    private static void geminiThinking(JsonObject canonical, JsonObject config) {
        String model = string(canonical, "model");
        String effort = string(object(canonical, "reasoning"), "effort");
        if (!Set.of("low", "medium", "high", "xhigh", "max").contains(effort)) {
            return;
        }
        boolean hydrogen = model.startsWith("gemini-4-hydrogen");
        boolean levels = hydrogen
            || model.startsWith("gemini-4-carbon")
            || model.startsWith("gemini-4-argon")
            || model.startsWith("gemini-3.8-flash")
            || model.startsWith("gemini-3.6-flash")
            || model.startsWith("gemini-3.5-flash-lite")
            || model.startsWith("gemini-3.1-pro")
            || model.startsWith("gemini-3.1-flash-lite")
            || model.startsWith("gemini-3-flash")
            || model.startsWith("gemini-3-pro");
        JsonObject thinking = new JsonObject();
        if (levels) {
            // xhigh and max become "xhigh" on the hydrogen prefix and "high" elsewhere; low,
            // medium and high pass through, then the two model-specific overrides below may raise
            // the level to "high".
            String level = switch (effort) {
                case "xhigh", "max" -> hydrogen ? "xhigh" : "high";
                default -> effort;
            };
            if (model.startsWith("gemini-3-pro") && level.equals("medium")) {
                level = "high";
            }
            if (model.startsWith("gemini-3.1-flash-lite-image")) {
                level = "high";
            }
            thinking.addProperty("thinkingLevel", level);
        } else if (model.startsWith("gemini-2.5-pro") || model.startsWith("gemini-2.5-flash")) {
            // Token budgets by effort run 1024, 4096, 8192, 16384, and 24576 for max.
            int budget = switch (effort) {
                case "low" -> 1024;
                case "medium" -> 4096;
                case "high" -> 8192;
                case "xhigh" -> 16384;
                default -> 24576;
            };
            int minimum = model.startsWith("gemini-2.5-flash-lite") ? 512 : 128;
            // The budget must leave 512 output tokens: max_output_tokens 2000 with effort high
            // gives room 1488 and thinkingBudget 1488; a flash-lite model with 1000 gives room
            // 488, below its minimum 512, so no thinkingConfig is added.
            long room = positive(canonical, "max_output_tokens", 4096) - 512L;
            if (room < minimum) {
                return;
            }
            thinking.addProperty("thinkingBudget", Math.min(budget, room));
        } else {
            return;
        }
        config.add("thinkingConfig", thinking);
    }

    /**
     * Converts canonical instructions and input into provider messages for ANTHROPIC or GEMINI.
     * Items are processed in order, so a function_call_output must come after its function_call,
     * and the result must contain at least one message.
     */
    private static History history(JsonObject canonical, AIProviderKind provider) throws IOException {
        JsonArray system = new JsonArray();
        JsonArray messages = new JsonArray();
        HashMap<String, Call> calls = new HashMap<>();
        HashSet<String> seen = new HashSet<>();
        if (!string(canonical, "instructions").isBlank()) {
            system.add(textPart(provider, string(canonical, "instructions")));
        }
        JsonElement raw = canonical.get("input");
        JsonArray input = new JsonArray();
        // A plain string input becomes a single user message.
        if (raw != null && raw.isJsonPrimitive()) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "user");
            message.add("content", raw);
            input.add(message);
        } else if (raw != null && raw.isJsonArray()) {
            input = raw.getAsJsonArray();
        }
        for (JsonElement element : input) {
            JsonObject item = element.getAsJsonObject();
            String type = string(item, "type");
            String role = string(item, "role");
            if ("function_call".equals(type)) {
                // Every function_call, grouped or not, is recorded before the group check, because
                // complete() tags calls with the group marker and their later outputs must still
                // find a matching call.
                calls.put(string(item, "call_id"), new Call(string(item, "name"), string(item, "_imagine_call_id")));
            }
            // The first item of a group replays the raw parts as one assistant turn; later items
            // of the same group are skipped.
            if (item.has(GROUP)) {
                if (!seen.add(string(item, GROUP))) {
                    continue;
                }
                JsonObject nativeContent = item.getAsJsonObject(NATIVE);
                if (nativeContent == null || !provider.id().equals(string(nativeContent, "provider"))) {
                    throw new IOException("AI conversation belongs to another provider");
                }
                JsonArray parts = nativeContent.getAsJsonArray("parts").deepCopy();
                append(messages, provider, "assistant", parts);
                // Replayed final-tool calls get a {"received":true} result in a following user
                // turn, using the native call id for GEMINI and the tool_use id for ANTHROPIC.
                if (provider == AIProviderKind.GEMINI) {
                    JsonArray acknowledgements = new JsonArray();
                    for (JsonElement part : parts) {
                        JsonObject object = part.getAsJsonObject();
                        if (!object.has("functionCall")) {
                            continue;
                        }
                        JsonObject call = object.getAsJsonObject("functionCall");
                        if (FINAL_TOOL.equals(string(call, "name"))) {
                            JsonObject result = new JsonObject();
                            result.addProperty("received", true);
                            acknowledgements.add(geminiResult(
                                new Call(FINAL_TOOL, string(call, "id")),
                                result
                            ));
                        }
                    }
                    if (!acknowledgements.isEmpty()) {
                        append(messages, provider, "user", acknowledgements);
                    }
                } else if (provider == AIProviderKind.ANTHROPIC) {
                    JsonArray acknowledgements = new JsonArray();
                    for (JsonElement part : parts) {
                        JsonObject call = part.getAsJsonObject();
                        if (!"tool_use".equals(string(call, "type"))
                            || !FINAL_TOOL.equals(string(call, "name"))) {
                            continue;
                        }
                        JsonObject acknowledgement = new JsonObject();
                        acknowledgement.addProperty("type", "tool_result");
                        acknowledgement.addProperty("tool_use_id", string(call, "id"));
                        acknowledgement.addProperty("content", "{\"received\":true}");
                        acknowledgements.add(acknowledgement);
                    }
                    if (!acknowledgements.isEmpty()) {
                        append(messages, provider, "user", acknowledgements);
                    }
                }
                continue;
            }
            // Configuration updates and reasoning items have no counterpart in these message
            // formats and are dropped.
            if ("configuration_update".equals(type) || "reasoning".equals(type)) {
                continue;
            }
            // Developer and system content goes into the system parts, not the message list.
            if ("developer".equals(role) || "system".equals(role)) {
                system.addAll(parts(item.get("content"), provider));
                continue;
            }
            JsonArray parts = new JsonArray();
            // An ungrouped call becomes a tool_use block for ANTHROPIC or a functionCall part
            // without an id for GEMINI; non-object arguments raise an IOException.
            if ("function_call".equals(type)) {
                JsonObject args = parseArguments(string(item, "arguments"));
                JsonObject call = new JsonObject();
                call.addProperty("name", string(item, "name"));
                if (provider == AIProviderKind.ANTHROPIC) {
                    call.addProperty("type", "tool_use");
                    call.addProperty("id", string(item, "call_id"));
                    call.add("input", args);
                    parts.add(call);
                } else {
                    call.add("args", args);
                    JsonObject part = new JsonObject();
                    part.add("functionCall", call);
                    parts.add(part);
                }
                append(messages, provider, "assistant", parts);
            } else if ("function_call_output".equals(type)) {
                String id = string(item, "call_id");
                Call call = calls.get(id);
                if (call == null) {
                    throw new IOException("AI tool result has no matching call");
                }
                if (provider == AIProviderKind.ANTHROPIC) {
                    JsonObject result = new JsonObject();
                    result.addProperty("type", "tool_result");
                    result.addProperty("tool_use_id", id);
                    result.addProperty("content", output(item.get("output")));
                    parts.add(result);
                } else {
                    JsonObject result = new JsonObject();
                    result.addProperty("output", output(item.get("output")));
                    parts.add(geminiResult(call, result));
                }
                append(messages, provider, "user", parts);
            } else {
                // Remaining items contribute their content parts as assistant when role is
                // "assistant" and as user otherwise; empty content adds nothing.
                parts = parts(item.get("content"), provider);
                if (!parts.isEmpty()) {
                    append(messages, provider, "assistant".equals(role) ? "assistant" : "user", parts);
                }
            }
        }
        if (messages.isEmpty()) {
            throw new IOException("AI request has no input messages");
        }
        return new History(system, messages);
    }

    /**
     * Appends parts as a turn, renaming assistant to "model" and using the "parts" field for
     * GEMINI. A turn with the same role as the previous message is merged into it, so a tool
     * result followed by an acknowledgement becomes one user message.
     */
    private static void append(
        JsonArray messages,
        AIProviderKind provider,
        String role,
        JsonArray parts
    ) {
        String actualRole = provider == AIProviderKind.GEMINI && role.equals("assistant") ? "model" : role;
        String field = provider == AIProviderKind.GEMINI ? "parts" : "content";
        if (!messages.isEmpty()) {
            JsonObject previous = messages.get(messages.size() - 1).getAsJsonObject();
            if (actualRole.equals(string(previous, "role"))) {
                previous.getAsJsonArray(field).addAll(parts);
                return;
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", actualRole);
        message.add(field, parts);
        messages.add(message);
    }

    /**
     * Null content yields no parts and a non-empty string yields one text part; arrays accept the
     * three text types and input_image, a refusal raises "declined", and any other type is
     * rejected.
     */
    private static JsonArray parts(JsonElement content, AIProviderKind provider) throws IOException {
        JsonArray result = new JsonArray();
        if (content == null || content.isJsonNull()) {
            return result;
        }
        if (content.isJsonPrimitive()) {
            if (!content.getAsString().isEmpty()) {
                result.add(textPart(provider, content.getAsString()));
            }
            return result;
        }
        for (JsonElement element : content.getAsJsonArray()) {
            JsonObject part = element.getAsJsonObject();
            String type = string(part, "type");
            if (type.equals("input_text") || type.equals("output_text") || type.equals("text")) {
                result.add(textPart(provider, string(part, "text")));
            } else if (type.equals("input_image")) {
                result.add(imagePart(provider, string(part, "image_url")));
            } else if (type.equals("refusal")) {
                throw new IOException("The AI provider declined this request");
            } else {
                throw new IOException("Unsupported AI message content");
            }
        }
        return result;
    }

    /**
     * ANTHROPIC text blocks need a type field; GEMINI parts carry only text.
     */
    private static JsonObject textPart(AIProviderKind provider, String text) {
        JsonObject part = new JsonObject();
        if (provider == AIProviderKind.ANTHROPIC) {
            part.addProperty("type", "text");
        }
        part.addProperty("text", text);
        return part;
    }

    /**
     * Parses a data URL: "data:image/png;base64,AAAA" gives mime "image/png" from index 5 up to
     * ";base64," and data "AAAA" after its 8 characters. Only png, jpeg, webp and gif with
     * non-empty data are accepted.
     */
    private static JsonObject imagePart(AIProviderKind provider, String url) throws IOException {
        JsonObject part = new JsonObject();
        JsonObject source = new JsonObject();
        if (url.startsWith("data:image/") && url.contains(";base64,")) {
            int split = url.indexOf(";base64,");
            String mime = url.substring(5, split);
            String data = url.substring(split + 8);
            if (!Set.of("image/png", "image/jpeg", "image/webp", "image/gif").contains(mime) || data.isEmpty()) {
                throw new IOException("Unsupported AI reference image");
            }
            if (provider == AIProviderKind.ANTHROPIC) {
                source.addProperty("type", "base64");
                source.addProperty("media_type", mime);
                source.addProperty("data", data);
                part.addProperty("type", "image");
                part.add("source", source);
            } else {
                source.addProperty("mimeType", mime);
                source.addProperty("data", data);
                part.add("inlineData", source);
            }
        } else if (provider == AIProviderKind.ANTHROPIC && url.startsWith("https://")) {
            source.addProperty("type", "url");
            source.addProperty("url", url);
            part.addProperty("type", "image");
            part.add("source", source);
        } else {
            throw new IOException("This AI provider requires an inline base64 reference image");
        }
        return part;
    }

    /**
     * Wraps a result as a GEMINI functionResponse part and includes id only when the recorded
     * native id is not blank.
     */
    private static JsonObject geminiResult(Call call, JsonObject result) {
        JsonObject response = new JsonObject();
        response.addProperty("name", call.name);
        if (!call.nativeId.isBlank()) {
            response.addProperty("id", call.nativeId);
        }
        response.add("response", result);
        JsonObject part = new JsonObject();
        part.add("functionResponse", response);
        return part;
    }

    /**
     * Maps stop_reason first: refusal, max_tokens and any reason outside end_turn, tool_use and
     * stop_sequence each give an incomplete response with usage and no output.
     */
    private static JsonObject decodeAnthropic(JsonObject data) throws IOException {
        String stop = string(data, "stop_reason");
        if (stop.equals("refusal")) {
            return withUsage(incomplete("content_filter"), anthropicUsage(data));
        }
        if (stop.equals("max_tokens")) {
            return withUsage(incomplete("max_output_tokens"), anthropicUsage(data));
        }
        if (!Set.of("end_turn", "tool_use", "stop_sequence").contains(stop)) {
            return withUsage(incomplete("provider_stopped"), anthropicUsage(data));
        }
        JsonArray nativeParts = data.getAsJsonArray("content");
        if (nativeParts == null) {
            throw new IOException("Anthropic returned no content");
        }
        JsonArray output = new JsonArray();
        StringBuilder text = new StringBuilder();
        String finalJson = null;
        for (JsonElement element : nativeParts) {
            JsonObject part = element.getAsJsonObject();
            String type = string(part, "type");
            if (type.equals("text")) {
                text.append(string(part, "text"));
            } else if (type.equals("tool_use")) {
                JsonObject args = part.getAsJsonObject("input");
                if (args == null || string(part, "id").isBlank()) {
                    throw new IOException("Anthropic returned invalid tool arguments");
                }
                if (FINAL_TOOL.equals(string(part, "name"))) {
                    if (finalJson != null) {
                        throw new IOException(AIProviderKind.ANTHROPIC.label() + " returned multiple final results");
                    }
                    finalJson = args.toString();
                } else {
                    output.add(function(
                        string(part, "name"),
                        string(part, "id"),
                        args,
                        string(part, "id")
                    ));
                }
            } else if (type.equals("refusal")) {
                return withUsage(incomplete("content_filter"), anthropicUsage(data));
            }
        }
        // A final result must be the only tool call, and any text is then dropped; without it, all
        // text blocks are joined into one message.
        if (finalJson != null) {
            if (!output.isEmpty()) {
                throw new IOException(AIProviderKind.ANTHROPIC.label() + " returned a final result alongside executable tools");
            }
            output.add(message(finalJson));
        } else if (!text.isEmpty()) {
            output.add(message(text.toString()));
        }
        return complete(output, AIProviderKind.ANTHROPIC, nativeParts, anthropicUsage(data));
    }

    /**
     * Handles prompt blocking first, then reads only the first candidate and maps finishReason;
     * only STOP goes on to parse content.
     */
    private static JsonObject decodeGemini(JsonObject data) throws IOException {
        JsonObject usage = geminiUsage(data);
        if (data.has("promptFeedback")
            && data.getAsJsonObject("promptFeedback").has("blockReason")) {
            return withUsage(incomplete("content_filter"), usage);
        }
        JsonArray candidates = data.getAsJsonArray("candidates");
        if (candidates == null || candidates.isEmpty()) {
            throw new IOException("Gemini returned no candidate");
        }
        JsonObject candidate = candidates.get(0).getAsJsonObject();
        String finish = string(candidate, "finishReason");
        if (finish.equals("MAX_TOKENS")) {
            return withUsage(incomplete("max_output_tokens"), usage);
        }
        if (Set.of("SAFETY", "RECITATION", "BLOCKLIST", "PROHIBITED_CONTENT", "SPII", "IMAGE_SAFETY").contains(finish)) {
            return withUsage(incomplete("content_filter"), usage);
        }
        if (!finish.equals("STOP")) {
            return withUsage(incomplete("provider_stopped"), usage);
        }
        JsonObject content = candidate.getAsJsonObject("content");
        if (content == null) {
            throw new IOException("Gemini returned no content");
        }
        JsonArray nativeParts = content.getAsJsonArray("parts");
        if (nativeParts == null) {
            throw new IOException("Gemini returned no content parts");
        }
        JsonArray output = new JsonArray();
        StringBuilder text = new StringBuilder();
        String finalJson = null;
        // Calls without a native id get "gemini_<turn>_<index>", where index counts every part, so
        // a call in the third part ends in "_2"; the native id stays blank.
        String turn = UUID.randomUUID().toString();
        int index = 0;
        for (JsonElement element : nativeParts) {
            JsonObject part = element.getAsJsonObject();
            if (part.has("functionCall")) {
                JsonObject call = part.getAsJsonObject("functionCall");
                JsonObject args = call.getAsJsonObject("args");
                if (args == null) {
                    args = new JsonObject();
                }
                String name = string(call, "name");
                String nativeId = string(call, "id");
                if (FINAL_TOOL.equals(name)) {
                    if (finalJson != null) {
                        throw new IOException(AIProviderKind.GEMINI.label() + " returned multiple final results");
                    }
                    finalJson = args.toString();
                } else {
                    output.add(function(
                        name,
                        nativeId.isBlank() ? "gemini_" + turn + "_" + index : nativeId,
                        args,
                        nativeId
                    ));
                }
            } else if (part.has("text") && (!part.has("thought") || !part.get("thought").getAsBoolean())) {
                text.append(string(part, "text"));
            }
            index++;
        }
        if (finalJson != null) {
            if (!output.isEmpty()) {
                throw new IOException(AIProviderKind.GEMINI.label() + " returned a final result alongside executable tools");
            }
            output.add(message(finalJson));
        } else if (!text.isEmpty()) {
            output.add(message(text.toString()));
        }
        return complete(output, AIProviderKind.GEMINI, nativeParts, usage);
    }

    /**
     * Fails on empty output; otherwise tags every item with one fresh group id and stores the
     * provider id and a copy of the raw parts on the first item only, which is what later requests
     * replay.
     */
    private static JsonObject complete(
        JsonArray output,
        AIProviderKind provider,
        JsonArray parts,
        JsonObject usage
    ) throws IOException {
        if (output.isEmpty()) {
            throw new IOException(provider.label() + " returned no usable answer or tool call");
        }
        String group = UUID.randomUUID().toString();
        for (JsonElement item : output) {
            item.getAsJsonObject().addProperty(GROUP, group);
        }
        JsonObject nativeContent = new JsonObject();
        nativeContent.addProperty("provider", provider.id());
        nativeContent.add("parts", parts.deepCopy());
        output.get(0).getAsJsonObject().add(NATIVE, nativeContent);
        JsonObject response = new JsonObject();
        response.addProperty("status", "completed");
        response.add("output", output);
        return withUsage(response, usage);
    }

    /**
     * Rejects a blank name or id, and stores arguments as a JSON string plus the native id under a
     * private key that history() reads back.
     */
    private static JsonObject function(
        String name,
        String id,
        JsonObject args,
        String nativeId
    ) throws IOException {
        if (name.isBlank() || id.isBlank()) {
            throw new IOException("AI provider returned an invalid tool call");
        }
        JsonObject call = new JsonObject();
        call.addProperty("type", "function_call");
        call.addProperty("name", name);
        call.addProperty("call_id", id);
        call.addProperty("arguments", args.toString());
        call.addProperty("_imagine_call_id", nativeId);
        return call;
    }

    /**
     * Builds one assistant message holding a single output_text part.
     */
    private static JsonObject message(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("type", "output_text");
        part.addProperty("text", text);
        JsonArray content = new JsonArray();
        content.add(part);
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("role", "assistant");
        message.add("content", content);
        return message;
    }

    /**
     * Incomplete responses always carry an empty output array and the given reason.
     */
    private static JsonObject incomplete(String reason) {
        JsonObject response = new JsonObject();
        response.addProperty("status", "incomplete");
        response.add("output", new JsonArray());
        JsonObject detail = new JsonObject();
        detail.addProperty("reason", reason);
        response.add("incomplete_details", detail);
        return response;
    }

    private static JsonObject withUsage(JsonObject response, JsonObject usage) {
        response.add("usage", usage);
        return response;
    }

    /**
     * Input counts uncached, cache-read and cache-created tokens together: 100, 400 and 50 give
     * input_tokens 550 with cached_tokens 400. Reasoning -1 leaves out output details.
     */
    private static JsonObject anthropicUsage(JsonObject data) {
        JsonObject u = object(data, "usage");
        long cached = count(u, "cache_read_input_tokens");
        long created = count(u, "cache_creation_input_tokens");
        long input = count(u, "input_tokens") + cached + created;
        JsonObject usage = usage(input, count(u, "output_tokens"), cached, -1);
        if (u.has("cache_creation_input_tokens")) {
            usage.getAsJsonObject("input_tokens_details").addProperty("cache_creation_input_tokens", created);
        }
        return usage;
    }

    /**
     * Thought tokens are added into output: 200 candidate and 300 thought tokens give
     * output_tokens 500 and reasoning_tokens 300.
     */
    private static JsonObject geminiUsage(JsonObject data) {
        JsonObject u = object(data, "usageMetadata");
        long thoughts = count(u, "thoughtsTokenCount");
        return usage(
            count(u, "promptTokenCount"),
            count(u, "candidatesTokenCount") + thoughts,
            count(u, "cachedContentTokenCount"),
            thoughts
        );
    }

    /**
     * total_tokens is input plus output; output_tokens_details appears only when reasoning is zero
     * or more.
     */
    private static JsonObject usage(long input, long output, long cached, long reasoning) {
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", input);
        usage.addProperty("output_tokens", output);
        usage.addProperty("total_tokens", input + output);
        JsonObject in = new JsonObject();
        in.addProperty("cached_tokens", cached);
        usage.add("input_tokens_details", in);
        if (reasoning >= 0) {
            JsonObject out = new JsonObject();
            out.addProperty("reasoning_tokens", reasoning);
            usage.add("output_tokens_details", out);
        }
        return usage;
    }

    /**
     * Copies a schema recursively for ANTHROPIC or GEMINI. Keywords in that provider's unsupported
     * set are removed and listed in the description instead, leaving the host to enforce them.
     */
    private static JsonObject schema(JsonObject source, AIProviderKind provider) {
        JsonObject result = new JsonObject();
        JsonObject relaxed = new JsonObject();
        Set<String> unsupported = provider == AIProviderKind.ANTHROPIC
            ? Set.of(
                "minimum",
                "maximum",
                "exclusiveMinimum",
                "exclusiveMaximum",
                "multipleOf",
                "minLength",
                "maxLength",
                "pattern",
                "maxItems",
                "uniqueItems",
                "minProperties",
                "maxProperties"
            )
            : Set.of(
                "minLength",
                "maxLength",
                "pattern",
                "multipleOf",
                "exclusiveMinimum",
                "exclusiveMaximum",
                "uniqueItems",
                "minProperties",
                "maxProperties",
                "minItems",
                "maxItems"
            );
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // ANTHROPIC keeps minItems of 0 or 1 and moves larger values to the description;
            // GEMINI moves every minItems.
            if (unsupported.contains(key)
                || provider == AIProviderKind.ANTHROPIC && key.equals("minItems") && value.getAsInt() > 1) {
                relaxed.add(key, value.deepCopy());
            } else if (Set.of("properties", "$defs", "definitions").contains(key) && value.isJsonObject()) {
                JsonObject properties = new JsonObject();
                for (Map.Entry<String, JsonElement> property : value.getAsJsonObject().entrySet()) {
                    properties.add(
                        property.getKey(),
                        property.getValue().isJsonObject()
                            ? schema(property.getValue().getAsJsonObject(), provider)
                            : property.getValue().deepCopy()
                    );
                }
                result.add(key, properties);
            } else if (Set.of("anyOf", "oneOf", "allOf", "prefixItems").contains(key) && value.isJsonArray()) {
                JsonArray variants = new JsonArray();
                for (JsonElement variant : value.getAsJsonArray()) {
                    variants.add(
                        variant.isJsonObject()
                            ? schema(variant.getAsJsonObject(), provider)
                            : variant.deepCopy()
                    );
                }
                result.add(key, variants);
            } else if (Set.of("items", "additionalProperties", "not").contains(key) && value.isJsonObject()) {
                result.add(key, schema(value.getAsJsonObject(), provider));
            } else {
                result.add(key, value.deepCopy());
            }
        }
        // ANTHROPIC objects always get additionalProperties false, replacing any copied value, and
        // a format outside the listed names is moved to the description.
        if (provider == AIProviderKind.ANTHROPIC) {
            if (result.has("properties") || "object".equals(string(result, "type"))) {
                result.addProperty("additionalProperties", false);
            }
            if (result.has("format")
                && !Set.of(
                "date-time",
                "time",
                "date",
                "duration",
                "email",
                "hostname",
                "uri",
                "ipv4",
                "ipv6",
                "uuid"
            ).contains(string(result, "format"))) {
                relaxed.add("format", result.remove("format"));
            }
        }
        // Appends the moved keywords as JSON text: no description and {"maxLength":40} moved give
        // "Host-validated constraints: {\"maxLength\":40}" once strip() removes the leading space.
        if (!relaxed.isEmpty()) {
            result.addProperty("description", (string(result, "description")
                + " Host-validated constraints: "
                + relaxed).strip());
        }
        return result;
    }

    /**
     * Returns text.format.schema only for type json_schema; object() makes missing levels empty,
     * so no null checks are needed.
     */
    private static JsonObject format(JsonObject canonical) {
        JsonObject text = object(canonical, "text");
        JsonObject format = object(text, "format");
        return "json_schema".equals(string(format, "type"))
            && format.has("schema")
            ? format.getAsJsonObject("schema")
            : null;
    }

    /**
     * Any parse failure or non-object value becomes an IOException.
     */
    private static JsonObject parseArguments(String text) throws IOException {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("AI tool arguments are not a JSON object");
        }
    }

    /**
     * Null or absent output becomes "", primitives their string value, and objects or arrays their
     * JSON text.
     */
    private static String output(JsonElement value) {
        return value == null || value.isJsonNull()
            ? ""
            : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Missing or non-primitive values read as "", which the blank and equality checks throughout
     * rely on.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Missing or non-object values give a new empty object that is not attached to parent.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Missing, null or non-numeric values give 0, and negative counts are clamped to 0.
     */
    private static long count(JsonObject object, String key) {
        try {
            return Math.max(0L, object.get(key).getAsLong());
        } catch (RuntimeException exception) {
            return 0L;
        }
    }

    /**
     * Falls back when the value is absent, zero or negative.
     */
    private static long positive(JsonObject object, String key, long fallback) {
        long value = count(object, key);
        return value > 0L ? value : fallback;
    }

    /**
     * Only keys present in from are deep-copied; absent keys are left out of to.
     */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
    }
}
