/*
 * Drives ProviderProtocol in both directions: request turns a canonical Responses-style JSON
 * object into a provider-specific HttpRequest, and decode turns each provider's raw reply back
 * into that canonical shape. Cases build canonical objects from lenient fixtures, read the posted
 * body back out of the request's publisher, and compare JSON trees. Covered are refusals raised as
 * IOException, the schema fallback into a final-result tool, the strict-mode budget, translation
 * of history, images, tools and schemas for Anthropic and Gemini, stop reasons and usage, and
 * replay of decoded final results with an acknowledgement.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import static dev.drasafen.core.AIProviderKind.*;
import static org.junit.jupiter.api.Assertions.*;

/** Fixtures are parsed leniently by Gson: single quotes and bare names. */
class ProviderProtocolTest {
    /**
     * ACK is the tool output expected on replay of a final result; the fixture quotes it, so it
     * compares as a JSON string holding the object text, not as an object.
     */
    private static final String FINAL = ProviderProtocol.FINAL_TOOL, ACK = "'{\"received\":true}'";
    /**
     * Passed to every request; no case inspects it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(7);
    /**
     * A structured-output schema with two required properties, one maxLength and one minimum, so
     * the keywords each translation keeps or relaxes can be seen.
     */
    private static final String SCHEMA = "text:{format:{type:'json_schema',schema:{type:'object',"
            + "properties:{name:{type:'string',maxLength:40},n:{type:'integer',minimum:1}},required:['name','n']}}}";
    /**
     * One function tool whose parameters object sets no additionalProperties, so strict
     * translations must add it.
     */
    private static final String LOOK = "tools:[{type:'function',name:'look',description:'d',parameters:{type:'object',properties:{q:{type:'integer'}}}}]";

    private static JsonElement j(String json) { return JsonParser.parseString(json); }
    /**
     * Throws if the fixture is not a JSON object, which catches typos in the literals early.
     */
    private static JsonObject o(String json) { return j(json).getAsJsonObject(); }

    /** Follows a dotted path of keys and array indices. */
    private static JsonElement at(JsonElement e, String path) {
        // Numeric steps index arrays and other steps pick object members; once a member is missing
        // the walk stays null, so at(x, "tools.0.strict") is null when strict is absent.
        for (String step : path.split("\\."))
            e = e == null ? null : step.matches("\\d+") ? e.getAsJsonArray().get(Integer.parseInt(step)) : e.getAsJsonObject().get(step);
        return e;
    }
    /**
     * Unlike at, this throws on a missing path, so it is used only where the value must exist.
     */
    private static String str(JsonElement e, String path) { return at(e, path).getAsString(); }

    /**
     * Every request shares one key and timeout, so only the provider, the canonical body and the
     * schema fallback flag vary.
     */
    private static HttpRequest request(AIProviderKind provider, JsonObject canonical, boolean fallback) throws IOException {
        return ProviderProtocol.request(provider, canonical, "k-1", TIMEOUT, fallback);
    }
    /**
     * HttpRequest exposes its body only as a Flow publisher, so the bytes are gathered here and
     * parsed back into JSON.
     */
    private static JsonObject body(HttpRequest request) {
        var out = new ByteArrayOutputStream();
        var done = new CompletableFuture<Void>();
        // Requesting Long.MAX_VALUE takes every chunk without further demand, and each ByteBuffer
        // is copied out before the publisher may reuse it.
        request.bodyPublisher().orElseThrow().subscribe(new Flow.Subscriber<ByteBuffer>() {
            public void onSubscribe(Flow.Subscription s) { s.request(Long.MAX_VALUE); }
            public void onNext(ByteBuffer b) { byte[] x = new byte[b.remaining()]; b.get(x); out.writeBytes(x); }
            public void onError(Throwable t) { done.completeExceptionally(t); }
            public void onComplete() { done.complete(null); }
        });
        // Blocks until onComplete or onError, so parsing always sees the whole body; a publisher
        // error is rethrown by join.
        done.join();
        return o(out.toString());
    }
    private static JsonObject body(AIProviderKind provider, String canonical, boolean fallback) throws IOException {
        // Shortcut for the common case of a fixture string sent and read back in one step.
        return body(request(provider, o(canonical), fallback));
    }
    private static JsonObject decode(AIProviderKind provider, String response) throws IOException { return ProviderProtocol.decode(provider, response); }
    /**
     * Returns null for an absent header, which lets assertNull prove a header was not sent.
     */
    private static String header(HttpRequest request, String name) { return request.headers().firstValue(name).orElse(null); }

    @Test
    void requestRefusals() {
        // Each row holds the provider, the canonical object, the fallback flag and the expected
        // message. Model names with a space, or without a slash on OpenRouter, are refused. A
        // non-object input item cannot be encoded. FINAL_TOOL is reserved with or without
        // fallback. Gemini takes only function tools. An empty user message leaves no input.
        // Orphan tool results, assistant refusals, array arguments, SVG images and, for Gemini,
        // remote image URLs are all refused before a request exists.
        Object[][] cases = { // provider, canonical, schema fallback, message
                {OPENAI, "{model:'gpt x'}", false, "Invalid model for the selected AI provider"},
                {OPENROUTER, "{model:'gpt-x'}", false, "Invalid model for the selected AI provider"},
                {OPENAI, "{model:'gpt-x',input:[3]}", false, "OpenAI request could not be encoded"},
                {OPENAI, "{model:'gpt-x',input:'hi'," + SCHEMA + ",tools:[{name:'" + FINAL + "'}]}", true, "Reserved authoring tool name"},
                {ANTHROPIC, "{model:'c',input:'hi',tools:[{type:'function',name:'" + FINAL + "',parameters:{}}]}", false, "Reserved authoring tool name"},
                {GEMINI, "{model:'g',input:'hi',tools:[{}]}", false, "This AI provider supports the authoring function tools only"},
                {ANTHROPIC, "{model:'c',instructions:'I',input:[{role:'user',content:''}]}", false, "AI request has no input messages"},
                {GEMINI, "{model:'g',input:[{type:'function_call_output',call_id:'x'}]}", false, "AI tool result has no matching call"},
                {ANTHROPIC, "{model:'c',input:[{role:'assistant',content:[{type:'refusal'}]}]}", false, "The AI provider declined this request"},
                {GEMINI, "{model:'g',input:[{type:'function_call',call_id:'c',name:'n',arguments:'[1]'}]}", false, "AI tool arguments are not a JSON object"},
                {ANTHROPIC, "{model:'c',input:[{role:'user',content:[{type:'input_image',image_url:'data:image/svg+xml;base64,AA'}]}]}", false, "Unsupported AI reference image"},
                {GEMINI, "{model:'g',input:[{role:'user',content:[{type:'input_image',image_url:'https://x.test/a.png'}]}]}", false, "This AI provider requires an inline base64 reference image"},
        };
        // The thrown message is compared exactly, so changing its wording means changing these
        // rows.
        for (Object[] c : cases)
            assertEquals(c[3], assertThrows(IOException.class, () -> request((AIProviderKind) c[0], o((String) c[1]), (Boolean) c[2])).getMessage());
        // Calls the four-argument overload directly; both a null and a blank key are refused.
        for (String key : new String[]{null, " "})
            assertEquals("An API key is required for the selected AI provider", assertThrows(IOException.class,
                    () -> ProviderProtocol.request(GEMINI, o("{model:'g',input:'hi'}"), key, TIMEOUT)).getMessage());
    }

    @Test
    void responsesStyleRequests() throws IOException {
        // Without fallback the OpenAI body must equal the canonical object exactly, posted to the
        // responses endpoint with a bearer key.
        JsonObject canonical = o("{model:'gpt-x',instructions:'I',input:'hi'," + SCHEMA + "," + LOOK + "}");
        HttpRequest request = request(OPENAI, canonical, false);
        assertEquals("https://api.openai.com/v1/responses", request.uri().toString());
        assertEquals("Bearer k-1", header(request, "Authorization"));
        assertEquals(canonical, body(request));

        // fallback: the schema becomes a non-strict final-result tool; the caller's object is not edited
        JsonObject fallback = body(request(OPENAI, canonical, true));
        // The look tool stays first with strict false, and FINAL_TOOL is appended second with the
        // schema as its parameters, while tool_choice becomes required.
        assertNull(fallback.get("text"));
        assertEquals("false", str(fallback, "tools.0.strict"));
        assertEquals(FINAL, str(fallback, "tools.1.name"));
        assertEquals(at(canonical, "text.format.schema"), at(fallback, "tools.1.parameters"));
        assertEquals("required", str(fallback, "tool_choice"));
        // The same tool description is added to the instructions, so "I" becomes "I", a newline
        // and the description.
        String guide = str(fallback, "tools.1.description");
        assertEquals("I\n" + guide, str(fallback, "instructions"));
        assertNull(at(canonical, "tools.0.strict"));
        // When the caller chose tool_choice none and there is no other tool, fallback names
        // FINAL_TOOL directly; empty instructions still give a leading newline before the
        // description.
        JsonObject forced = body(OPENAI, "{model:'gpt-x',input:'hi',tool_choice:'none'," + SCHEMA + "}", true);
        assertEquals(o("{type:'function',name:'" + FINAL + "'}"), forced.get("tool_choice"));
        assertEquals("\n" + guide, str(forced, "instructions"));

        // OpenRouter drops the cache, tier, include, previous-response and empty reasoning fields,
        // forces store false, adds provider.require_parameters, and removes configuration_update
        // items and every prompt_cache_breakpoint marker.
        request = request(OPENROUTER, o("{model:'a/b',include:[],service_tier:'',prompt_cache_key:'',prompt_cache_retention:'',prompt_cache_options:{},"
                + "previous_response_id:'',reasoning:{},store:true,input:[{type:'configuration_update'},"
                + "{role:'user',prompt_cache_breakpoint:{},content:[{type:'input_text',text:'a',prompt_cache_breakpoint:{}}]}]}"), false);
        assertEquals("https://openrouter.ai/api/v1/responses", request.uri().toString());
        assertEquals(o("{model:'a/b',store:false,provider:{require_parameters:true},input:[{role:'user',content:[{type:'input_text',text:'a'}]}]}"), body(request));
        // In OpenRouter fallback, tool_choice none removes the look tool and leaves FINAL_TOOL
        // alone, with tool_choice set to auto rather than required.
        JsonObject routed = body(OPENROUTER, "{model:'a/b',input:'hi',tool_choice:'none'," + SCHEMA + "," + LOOK + "}", true);
        assertEquals("auto", str(routed, "tool_choice"));
        assertEquals(1, routed.getAsJsonArray("tools").size());
        StringBuilder unions = new StringBuilder(); // 17 unions: over the strict budget, which anthropic/ models avoid by themselves
        for (int i = 0; i < 17; i++) unions.append("p").append(i).append(":{type:['string','null']},");
        // The schema holds seventeen nullable type arrays plus one empty property.
        String big = "input:'hi',text:{format:{type:'json_schema',schema:{properties:{" + unions + "z:{}}}}}}";
        // Without fallback, the anthropic/ route sends no text format for this schema, while the
        // openai/ route keeps it.
        assertNull(body(OPENROUTER, "{model:'anthropic/c'," + big, false).get("text"));
        assertNotNull(body(OPENROUTER, "{model:'openai/g'," + big, false).get("text"));
    }

    /**
     * exceedsStrictBudget counts union types anywhere in the schema, optional properties in tool
     * parameters, and tools, and each limit is tested one below and at the first value over.
     */
    @Test
    void strictBudgetCountsUnionsOptionalPropertiesAndTools() {
        StringBuilder unions = new StringBuilder(), names = new StringBuilder(), optional = new StringBuilder();
        // Sixteen anyOf properties, all listed as required, so only the unions count toward the
        // budget.
        for (int i = 0; i < 16; i++) { unions.append("u").append(i).append(":{anyOf:[{}]},"); names.append("'u").append(i).append("',"); }
        String schema = "{text:{format:{type:'json_schema',schema:{properties:{" + unions + "t:{}},required:[" + names + "'t']";
        assertFalse(ProviderProtocol.exceedsStrictBudget(o(schema + "}}}}")));
        // One more union hidden in $defs under items, written as a type array with null, tips the
        // count to seventeen.
        assertTrue(ProviderProtocol.exceedsStrictBudget(o(schema + ",$defs:{d:{items:{type:['string','null']}}}}}}}")));
        for (int i = 0; i < 23; i++) optional.append("o").append(i).append(":{},");
        // With nothing required every property is optional: 23 plus y is 24 and passes, and adding
        // x makes 25 and exceeds.
        assertFalse(ProviderProtocol.exceedsStrictBudget(o("{tools:[{parameters:{properties:{" + optional + "y:{}}}}]}")));
        assertTrue(ProviderProtocol.exceedsStrictBudget(o("{tools:[{parameters:{properties:{" + optional + "y:{},x:{}}}}]}")));
        // Twenty empty tools pass and a twenty-first exceeds, so tools count even with no content.
        JsonObject tools = o("{tools:[{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}]}");
        assertFalse(ProviderProtocol.exceedsStrictBudget(tools));
        tools.getAsJsonArray("tools").add(o("{}"));
        assertTrue(ProviderProtocol.exceedsStrictBudget(tools));
    }

    @Test
    void anthropicTranslatesHistoryToolsAndSchema() throws IOException {
        // Developer text joins the instructions as system blocks, the reasoning item is dropped,
        // assistant text and the following tool call merge into one assistant message, and the
        // tool output and the next user text merge into one user message.
        HttpRequest request = request(ANTHROPIC, o("{model:'c',max_output_tokens:1000,instructions:'I',input:[{role:'developer',content:'D'},"
                + "{role:'user',content:[{type:'input_text',text:'hi'},{type:'input_image',image_url:'data:image/png;base64,AA'},"
                + "{type:'input_image',image_url:'https://x.test/a.png'}]},{type:'reasoning'},{role:'assistant',content:[{type:'output_text',text:'ok'}]},"
                + "{type:'function_call',call_id:'t1',name:'look',arguments:'{\"q\":1}'},{type:'function_call_output',call_id:'t1',output:{seen:true}},"
                + "{role:'user',content:'more'}],text:{format:{type:'json_schema',schema:{type:'object',additionalProperties:true,properties:{"
                + "a:{type:'array',minItems:2,items:{type:'string',format:'color',description:'hue'}},b:{type:'array',minItems:1},"
                + "c:{type:'string',format:'date-time'},n:{type:'integer',minimum:1}}}}}," + LOOK + "}"), false);
        // Anthropic takes the key in x-api-key with a version header, and Authorization must be
        // absent.
        assertEquals("https://api.anthropic.com/v1/messages", request.uri().toString());
        assertEquals("k-1", header(request, "x-api-key"));
        assertEquals("2023-06-01", header(request, "anthropic-version"));
        assertNull(header(request, "Authorization"));
        // Expected translation: max_output_tokens becomes max_tokens and ephemeral cache_control
        // is added. Objects get additionalProperties false. minItems 2, format color and minimum 1
        // move into the description as host-validated constraints, appended after "hue" with a
        // space. minItems 1 and date-time stay. Object tool outputs become strings, and the look
        // tool turns strict.
        assertEquals(o("""
                {model:'c',max_tokens:1000,cache_control:{type:'ephemeral'},system:[{type:'text',text:'I'},{type:'text',text:'D'}],
                 messages:[{role:'user',content:[{type:'text',text:'hi'},{type:'image',source:{type:'base64',media_type:'image/png',data:'AA'}},
                    {type:'image',source:{type:'url',url:'https://x.test/a.png'}}]},
                  {role:'assistant',content:[{type:'text',text:'ok'},{type:'tool_use',name:'look',id:'t1',input:{q:1}}]},
                  {role:'user',content:[{type:'tool_result',tool_use_id:'t1',content:'{"seen":true}'},{type:'text',text:'more'}]}],
                 output_config:{format:{type:'json_schema',schema:{type:'object',additionalProperties:false,properties:{
                   a:{type:'array',description:'Host-validated constraints: {"minItems":2}',
                      items:{type:'string',description:'hue Host-validated constraints: {"format":"color"}'}},
                   b:{type:'array',minItems:1},c:{type:'string',format:'date-time'},
                   n:{type:'integer',description:'Host-validated constraints: {"minimum":1}'}}}}},
                 tools:[{name:'look',description:'d',strict:true,input_schema:{type:'object',additionalProperties:false,properties:{q:{type:'integer'}}}}],
                 tool_choice:{type:'auto'}}"""), body(request));

        // In Anthropic fallback output_config is dropped, FINAL_TOOL follows the now non-strict
        // look tool, and its description becomes the first system block.
        JsonObject fallback = body(ANTHROPIC, "{model:'c',input:'hi'," + SCHEMA + "," + LOOK + "}", true);
        assertNull(fallback.get("output_config"));
        assertEquals("false", str(fallback, "tools.0.strict"));
        assertEquals(FINAL, str(fallback, "tools.1.name"));
        assertEquals(at(fallback, "tools.1.description"), at(fallback, "system.0.text"));
        // tool_choice stays auto here rather than being forced to the result tool.
        assertEquals("auto", str(fallback, "tool_choice.type"));
        // Without a schema, tool_choice none passes through as type none.
        assertEquals("none", str(body(ANTHROPIC, "{model:'c',input:'hi',tool_choice:'none'," + LOOK + "}", false), "tool_choice.type"));
        // With a schema, tool_choice none removes look but still keeps one tool, under auto.
        JsonObject disabled = body(ANTHROPIC, "{model:'c',input:'hi',tool_choice:'none'," + SCHEMA + "," + LOOK + "}", true);
        assertEquals(1, disabled.getAsJsonArray("tools").size());
        assertEquals("auto", str(disabled, "tool_choice.type"));
    }

    @Test
    void geminiRequestToolModeAndThinking() throws IOException {
        // Assistant turns become role model, and a data-URL image becomes inlineData with that
        // URL's MIME type and payload.
        HttpRequest request = request(GEMINI, o("{model:'gemini-x',instructions:'I',input:[{role:'user',content:'hi'},{role:'assistant',content:'ok'},"
                + "{role:'user',content:[{type:'input_image',image_url:'data:image/webp;base64,BB'}]}]," + SCHEMA + "," + LOOK + "}"), false);
        // The model name goes into the URL path and the key into a header.
        assertEquals("https://generativelanguage.googleapis.com/v1beta/models/gemini-x:generateContent", request.uri().toString());
        assertEquals("k-1", header(request, "x-goog-api-key"));
        JsonObject body = body(request);
        assertEquals(j("[{role:'user',parts:[{text:'hi'}]},{role:'model',parts:[{text:'ok'}]},{role:'user',parts:[{inlineData:{mimeType:'image/webp',data:'BB'}}]}]"),
                body.get("contents"));
        assertEquals(FINAL, str(body, "tools.0.functionDeclarations.1.name")); // keeps minimum, relaxes maxLength, leaves objects open
        assertEquals(o("{type:'object',required:['name','n'],properties:{name:{type:'string',description:'Host-validated constraints: {\"maxLength\":40}'},"
                + "n:{type:'integer',minimum:1}}}"), at(body, "tools.0.functionDeclarations.1.parametersJsonSchema"));
        // Without fallback the schema still becomes FINAL_TOOL, and mode ANY forces the model to
        // make a call.
        assertEquals("ANY", str(body, "toolConfig.functionCallingConfig.mode"));
        assertEquals("I", str(body, "systemInstruction.parts.0.text"));

        String base = "{model:'g',input:'hi'";
        // A bare request carries only contents and a default maxOutputTokens of 4096, with no
        // tools, toolConfig or systemInstruction.
        assertEquals(o("{contents:[{role:'user',parts:[{text:'hi'}]}],generationConfig:{maxOutputTokens:4096}}"), body(GEMINI, base + "}", false));
        // Tools alone give AUTO, required gives ANY, and none removes the tools entirely.
        assertEquals("AUTO", str(body(GEMINI, base + "," + LOOK + "}", false), "toolConfig.functionCallingConfig.mode"));
        assertEquals("ANY", str(body(GEMINI, base + ",tool_choice:'required'," + LOOK + "}", false), "toolConfig.functionCallingConfig.mode"));
        assertNull(body(GEMINI, base + ",tool_choice:'none'," + LOOK + "}", false).get("tools"));
        // With a schema, none removes look but leaves FINAL_TOOL as the only declaration.
        JsonObject none = body(GEMINI, base + ",tool_choice:'none'," + SCHEMA + "," + LOOK + "}", false);
        assertEquals(1, at(none, "tools.0.functionDeclarations").getAsJsonArray().size());
        assertEquals(FINAL, str(none, "tools.0.functionDeclarations.0.name"));

        // Each row holds the model, the effort, max_output_tokens and the expected thinkingConfig.
        // Gemini 3 and later models get a thinkingLevel, and 2.5 pro and flash get a
        // thinkingBudget. For example, 2.5 pro at max with 30000 tokens gives 24576, and 2.5 flash
        // at low with 1000 tokens gives 488. Flash-lite 2.5, 2.0 and minimal effort send no
        // thinkingConfig.
        String[][] thinking = { // model, effort, max_output_tokens, thinkingConfig
                {"gemini-4-hydrogen-x", "max", "0", "{thinkingLevel:'xhigh'}"}, {"gemini-4-carbon", "xhigh", "0", "{thinkingLevel:'high'}"},
                {"gemini-3-pro-preview", "medium", "0", "{thinkingLevel:'high'}"}, {"gemini-3-flash", "low", "0", "{thinkingLevel:'low'}"},
                {"gemini-3.1-flash-lite-image-x", "low", "0", "{thinkingLevel:'high'}"}, {"gemini-2.5-pro", "max", "30000", "{thinkingBudget:24576}"},
                {"gemini-2.5-pro", "high", "0", "{thinkingBudget:3584}"}, {"gemini-2.5-flash", "low", "1000", "{thinkingBudget:488}"},
                {"gemini-2.5-flash-lite", "low", "1000", null}, {"gemini-2.0-flash", "high", "0", null}, {"gemini-3-flash", "minimal", "0", null}};
        // The joined row is the failure label, so a mismatch names its model, effort and token
        // count.
        for (String[] c : thinking)
            assertEquals(c[3] == null ? null : j(c[3]), at(body(GEMINI, "{model:'" + c[0] + "',input:'hi',reasoning:{effort:'" + c[1]
                    + "'},max_output_tokens:" + c[2] + "}", false), "generationConfig.thinkingConfig"), String.join(" ", c[0], c[1], c[2]));
    }

    @Test
    void decodeRefusals() {
        // fa, fb and fg are FINAL_TOOL calls in OpenAI, Anthropic and Gemini form, while ok, tu
        // and stop open a finished reply for each provider.
        String fa = "{type:'function_call',name:'" + FINAL + "',call_id:'c1',arguments:'{}'}", ok = "{status:'completed',output:[";
        String fb = "{type:'tool_use',id:'f1',name:'" + FINAL + "',input:{}}", tu = "{stop_reason:'tool_use',content:[";
        String fg = "{functionCall:{name:'" + FINAL + "'}}", stop = "{candidates:[{finishReason:'STOP'";
        // Each row holds the provider, the raw reply and the expected message. A reply of
        // 8,000,001 characters is oversized, and non-JSON and error objects are refused. OpenAI
        // items need a type, calls a call_id, messages a content array and output_text a text. A
        // reply may hold one final result and no executable call beside it. Anthropic needs
        // content and tool_use ids. Gemini needs a candidate whose parts are not all thoughts.
        Object[][] cases = { // provider, response, message
                {OPENAI, " ".repeat(8_000_001), "OpenAI returned an invalid or oversized response"},
                {OPENROUTER, "not json", "OpenRouter returned an invalid response"},
                {ANTHROPIC, "{error:{type:'overloaded'}}", "Anthropic / Claude returned an API error"},
                {OPENAI, "{output:[]}", "OpenAI returned an invalid response"},
                {OPENAI, ok + "{id:'x'}]}", "OpenAI returned an invalid output item"},
                {OPENAI, ok + "{type:'function_call',name:'n',arguments:'{}'}]}", "OpenAI returned an invalid tool call"},
                {OPENAI, ok + "{type:'message',content:'x'}]}", "OpenAI returned an invalid message"},
                {OPENAI, ok + "{type:'message',content:[{type:'output_text'}]}]}", "OpenAI returned invalid output text"},
                {OPENAI, ok + fa + "," + fa + "]}", "OpenAI returned multiple final results"},
                {OPENAI, ok + fa + ",{type:'function_call',name:'n',call_id:'c2',arguments:'{}'}]}", "OpenAI returned a final result alongside executable tools"},
                {OPENROUTER, ok + fa.replace("{}", "[1]") + "]}", "AI tool arguments are not a JSON object"},
                {ANTHROPIC, "{stop_reason:'end_turn'}", "Anthropic returned no content"},
                {ANTHROPIC, "{stop_reason:'end_turn',content:[]}", "Anthropic / Claude returned no usable answer or tool call"},
                {ANTHROPIC, tu + "{type:'tool_use',name:'n',input:{}}]}", "Anthropic returned invalid tool arguments"},
                {ANTHROPIC, tu + fb + ",{type:'tool_use',id:'t',name:'n',input:{}}]}", "Anthropic / Claude returned a final result alongside executable tools"},
                {GEMINI, "{candidates:[]}", "Gemini returned no candidate"},
                {GEMINI, stop + "}]}", "Gemini returned no content"},
                {GEMINI, stop + ",content:{}}]}", "Gemini returned no content parts"},
                {GEMINI, stop + ",content:{parts:[{text:'x',thought:true}]}}]}", "Google / Gemini returned no usable answer or tool call"},
                {GEMINI, stop + ",content:{parts:[" + fg + "," + fg + "]}}]}", "Google / Gemini returned multiple final results"},
                {GEMINI, stop + ",content:{parts:[{functionCall:{name:'n'}}," + fg + "]}}]}", "Google / Gemini returned a final result alongside executable tools"},
        };
        // Messages are compared exactly, and the provider label inside them differs between the
        // short and long provider names.
        for (Object[] c : cases)
            assertEquals(c[2], assertThrows(IOException.class, () -> decode((AIProviderKind) c[0], (String) c[1])).getMessage());
    }

    @Test
    void stopsAndRefusalsBecomeIncompleteWithUsage() throws IOException {
        // Stops become an incomplete status with empty output: refusals and blocks give
        // content_filter, token limits give max_output_tokens, and other stops give
        // provider_stopped. A refusal block after text still counts, and a Gemini blockReason
        // beats a STOP candidate that carries text.
        Object[][] cases = { // provider, response, reason
                {ANTHROPIC, "{stop_reason:'refusal'}", "content_filter"}, {ANTHROPIC, "{stop_reason:'max_tokens'}", "max_output_tokens"},
                {ANTHROPIC, "{stop_reason:'pause_turn'}", "provider_stopped"},
                {ANTHROPIC, "{stop_reason:'end_turn',content:[{type:'text',text:'a'},{type:'refusal'}]}", "content_filter"},
                {GEMINI, "{promptFeedback:{blockReason:'X'},candidates:[{finishReason:'STOP',content:{parts:[{text:'x'}]}}]}", "content_filter"},
                {GEMINI, "{candidates:[{finishReason:'MAX_TOKENS'}]}", "max_output_tokens"},
                {GEMINI, "{candidates:[{finishReason:'MALFORMED_FUNCTION_CALL'}]}", "provider_stopped"}};
        for (Object[] c : cases) {
            JsonObject decoded = decode((AIProviderKind) c[0], (String) c[1]);
            // Every decoded reply here carries usage, even when the raw reply had none, so it is
            // removed before the rest is compared.
            assertNotNull(decoded.remove("usage"));
            assertEquals(o("{status:'incomplete',output:[],incomplete_details:{reason:'" + c[2] + "'}}"), decoded, (String) c[1]);
        }
        // Anthropic input_tokens add fresh, cache-read and cache-creation tokens, 100 + 2000 + 300
        // = 2400, and the total is 2400 + 50 = 2450.
        assertEquals(o("{input_tokens:2400,output_tokens:50,total_tokens:2450,input_tokens_details:{cached_tokens:2000,cache_creation_input_tokens:300}}"),
                decode(ANTHROPIC, "{stop_reason:'refusal',usage:{input_tokens:100,output_tokens:50,cache_read_input_tokens:2000,cache_creation_input_tokens:300}}").get("usage"));
        // Gemini output_tokens add thoughts to candidates, 500 + 200 = 700, and the total is 10 +
        // 700 = 710, with the 200 also reported as reasoning tokens.
        assertEquals(o("{input_tokens:10,output_tokens:700,total_tokens:710,input_tokens_details:{cached_tokens:4},output_tokens_details:{reasoning_tokens:200}}"),
                decode(GEMINI, "{candidates:[{finishReason:'SAFETY'}],usageMetadata:{promptTokenCount:10,candidatesTokenCount:500,"
                        + "thoughtsTokenCount:200,cachedContentTokenCount:4}}").get("usage"));
        // A completed OpenAI reply with refusal content is switched to incomplete with reason
        // content_filter.
        JsonObject refused = decode(OPENAI, "{status:'completed',output:[{type:'message',content:[{type:'refusal',refusal:'no'}]}]}");
        assertEquals("incomplete", str(refused, "status"));
        assertEquals("content_filter", str(refused, "incomplete_details.reason"));
        assertEquals("refusal", str(refused, "output.0.content.0.type"), "the output is kept");
    }

    @Test
    void responsesFinalResultBecomesAMessageAndReplaysWithAnAcknowledgement() throws IOException {
        // A reply without FINAL_TOOL comes back unchanged, usage included.
        String ordinary = "{status:'completed',output:[{type:'function_call',name:'look',call_id:'c',arguments:'{}'}],usage:{input_tokens:3}}";
        assertEquals(j(ordinary), decode(OPENAI, ordinary));
        String call = "{type:'function_call',name:'" + FINAL + "',call_id:'c1',arguments:'{\"x\":1}'}";
        // The reasoning item and the final call collapse into one assistant message whose text is
        // the call's arguments, with usage preserved.
        JsonObject decoded = decode(OPENAI, "{status:'completed',usage:{input_tokens:5},output:[{type:'reasoning'}," + call + "]}");
        assertEquals(1, decoded.getAsJsonArray("output").size());
        assertEquals("{\"x\":1}", str(decoded, "output.0.content.0.text"));
        assertEquals(o("{input_tokens:5}"), decoded.get("usage"));

        // replayed as the original items plus an acknowledgement; a group expands only once
        JsonObject canonical = o("{model:'gpt-x',input:[]}"), message = at(decoded, "output.0").getAsJsonObject();
        // sameGroup shares the message's _imagine_native_group, so once that group is expanded
        // this item adds nothing.
        JsonObject sameGroup = o("{role:'assistant',content:'dup'}");
        sameGroup.add("_imagine_native_group", message.get("_imagine_native_group"));
        canonical.getAsJsonArray("input").add(message);
        canonical.getAsJsonArray("input").add(sameGroup);
        // Replay restores the reasoning item and the FINAL_TOOL call, then answers the call with a
        // function_call_output carrying ACK.
        assertEquals(j("[{type:'reasoning'}," + call + ",{type:'function_call_output',call_id:'c1',output:" + ACK + "}]"),
                body(request(OPENAI, canonical, false)).get("input"));
        // A group recorded from OpenAI is refused on OpenRouter and Anthropic, even after the
        // model name is changed to suit each provider.
        for (AIProviderKind other : new AIProviderKind[]{OPENROUTER, ANTHROPIC}) {
            JsonObject moved = o(canonical.toString().replace("gpt-x", other == OPENROUTER ? "a/b" : "c"));
            assertEquals("AI conversation belongs to another provider", assertThrows(IOException.class, () -> request(other, moved, false)).getMessage());
        }
    }

    @Test
    void anthropicToolCallsAndFinalResultReplay() throws IOException {
        // Text blocks around a thinking block join into one message ("a" + "b" = "ab") placed
        // after the tool call, and the tool_use id fills both call_id and _imagine_call_id.
        JsonObject calls = decode(ANTHROPIC, "{stop_reason:'tool_use',content:[{type:'text',text:'a'},{type:'thinking'},{type:'text',text:'b'},"
                + "{type:'tool_use',id:'t1',name:'look',input:{q:2}}],usage:{input_tokens:7,output_tokens:-3}}");
        assertEquals("t1", str(calls, "output.0.call_id"));
        assertEquals("t1", str(calls, "output.0._imagine_call_id"));
        // The input object is re-encoded as an arguments string, so the string is parsed before
        // comparing.
        assertEquals(o("{q:2}"), j(str(calls, "output.0.arguments")));
        assertEquals("ab", str(calls, "output.1.content.0.text"));
        // The negative output count is clamped to 0, so the total is 7 + 0 = 7, and cached_tokens
        // defaults to 0.
        assertEquals(o("{input_tokens:7,output_tokens:0,total_tokens:7,input_tokens_details:{cached_tokens:0}}"), calls.get("usage"));

        // the final result wins over text; replayed, it turns on the result tool and is acknowledged
        String fin = "{type:'tool_use',id:'f1',name:'" + FINAL + "',input:{x:1}}";
        // The text "here" is dropped from the decoded message, which holds only the final
        // arguments.
        JsonObject decoded = decode(ANTHROPIC, "{stop_reason:'tool_use',content:[{type:'text',text:'here'}," + fin + "]}");
        assertEquals("{\"x\":1}", str(decoded, "output.0.content.0.text"));
        JsonObject canonical = o("{model:'c',input:[]," + SCHEMA + "}");
        canonical.getAsJsonArray("input").add(at(decoded, "output.0"));
        canonical.getAsJsonArray("input").add(o("{role:'user',content:'again'}"));
        JsonObject body = body(request(ANTHROPIC, canonical, false));
        // Replay restores the original text and tool_use, then puts the tool_result
        // acknowledgement ahead of the next user text in the same turn.
        assertEquals(j("[{role:'assistant',content:[{type:'text',text:'here'}," + fin + "]},"
                + "{role:'user',content:[{type:'tool_result',tool_use_id:'f1',content:" + ACK + "},{type:'text',text:'again'}]}]"), body.get("messages"));
        // Even with a schema and no fallback, history holding a final result sends no
        // output_config and makes FINAL_TOOL the only tool.
        assertNull(body.get("output_config"));
        assertEquals(FINAL, str(body, "tools.0.name"));
    }

    @Test
    void geminiCallsGetIdsAndTheirResultsReplayByName() throws IOException {
        // The thought part yields no output item but stays for replay; the two calls come first,
        // then the text, all in one native group.
        var output = decode(GEMINI, "{candidates:[{finishReason:'STOP',content:{parts:[{text:'plan',thought:true},{text:'Hi'},"
                + "{functionCall:{name:'look',args:{q:1}}},{functionCall:{name:'peek',id:'n2'}}]}}]}").getAsJsonArray("output");
        assertEquals(3, output.size());
        String lookId = str(output, "0.call_id");
        // A call without an id gets a generated one ending in its part index, here 2 because the
        // thought and text parts come first, and its _imagine_call_id is empty.
        assertTrue(lookId.matches("gemini_[0-9a-f-]{36}_2"), lookId);
        assertEquals("", str(output, "0._imagine_call_id"));
        // A provider-supplied id such as n2 is used unchanged.
        assertEquals("n2", str(output, "1.call_id"));
        // Missing args decode to an empty arguments object.
        assertEquals("{}", str(output, "1.arguments"));
        assertEquals("Hi", str(output, "2.content.0.text"));
        assertEquals(at(output, "0._imagine_native_group"), at(output, "2._imagine_native_group"));

        JsonObject canonical = o("{model:'g',input:[{type:'function_call_output',call_id:'" + lookId + "',output:'r1'},"
                + "{type:'function_call_output',call_id:'n2',output:{a:1}}]}");
        // The decoded items followed by the two tool results form the next request's input.
        output.addAll(canonical.getAsJsonArray("input"));
        canonical.add("input", output);
        // Replay restores the original model parts, and each result is matched by call id back to
        // its function name. The generated id is not sent, while n2 is, and object outputs become
        // JSON strings under response.output.
        assertEquals(j("[{role:'model',parts:[{text:'plan',thought:true},{text:'Hi'},{functionCall:{name:'look',args:{q:1}}},{functionCall:{name:'peek',id:'n2'}}]},"
                + "{role:'user',parts:[{functionResponse:{name:'look',response:{output:'r1'}}},{functionResponse:{name:'peek',id:'n2',response:{output:'{\"a\":1}'}}}]}]"),
                body(request(GEMINI, canonical, false)).get("contents"));

        JsonObject fin = decode(GEMINI, "{candidates:[{finishReason:'STOP',content:{parts:[{text:'t'},{functionCall:{name:'" + FINAL + "',id:'f9',args:{x:1}}}]}}]}");
        // As with the other providers, the leading text gives way to the final arguments.
        assertEquals("{\"x\":1}", str(fin, "output.0.content.0.text"));
        // The final result replays as a functionResponse that keeps the call's id and carries the
        // acknowledgement as an object, not a string.
        assertEquals(o("{role:'user',parts:[{functionResponse:{name:'" + FINAL + "',id:'f9',response:{received:true}}}]}"),
                at(body(request(GEMINI, o("{model:'g',input:" + fin.get("output") + "}"), false)), "contents.1"));
    }
}
