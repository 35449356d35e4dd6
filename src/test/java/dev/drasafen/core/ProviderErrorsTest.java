/*
 * Tests ProviderErrors. schemaRejected must accept only a 400 or 422 response whose JSON error
 * object holds a known schema phrase. message must build the user-facing line from the provider
 * label and the status, with a summary picked first by status and then by the body.
 */
package dev.drasafen.core;

import org.junit.jupiter.api.Test;

import static dev.drasafen.core.AIProviderKind.*;
import static org.junit.jupiter.api.Assertions.*;

class ProviderErrorsTest {
    /**
     * Wraps one field in an error object, so error("code", "x") yields {"error":{"code":"x"}}.
     */
    private static String error(String field, String text) { return "{\"error\":{\"" + field + "\":\"" + text + "\"}}"; }

    @Test
    void schemaRejectionNeedsStatus400Or422AndAKnownPhrase() {
        // Any of these phrases in error.message counts at status 400, even when it is only part of
        // a longer text.
        for (String phrase : new String[]{"invalid_json_schema", "Schema is too complex", "too many parameters with union types",
                "Too many optional parameters", "too many strict tools", "Schema compilation failed", "Structured output is not supported",
                "output_config.format: unsupported keyword", "strict mode: compilation cost", "schema complexity too high"})
            assertTrue(ProviderErrors.schemaRejected(400, error("message", phrase)), phrase);
        // The phrase may sit in the type field and match regardless of case.
        assertTrue(ProviderErrors.schemaRejected(422, error("type", "INVALID_JSON_SCHEMA")));
        // A phrase nested under error.metadata.raw also counts, even when the top-level message is
        // unrelated.
        assertTrue(ProviderErrors.schemaRejected(400, "{\"error\":{\"message\":\"upstream\",\"metadata\":{\"raw\":\"Schema is too complex\"}}}"));
        // Refused bodies: near-miss wording, null, plain text, a JSON array, a phrase outside an
        // error object or as a bare error string, and a body padded past 65,536 characters even
        // though its code matches.
        for (String body : new String[]{error("message", "this schema is wrong"), error("message", "feature not supported"), null,
                "invalid_json_schema", "[1]", "{\"message\":\"invalid_json_schema\"}", "{\"error\":\"invalid_json_schema\"}",
                "{\"error\":{\"code\":\"invalid_json_schema\",\"pad\":\"" + "x".repeat(65_536) + "\"}}"})
            assertFalse(ProviderErrors.schemaRejected(400, body), body);
        // Only 400 and 422 qualify, so an exact code still fails at 401 or 500.
        assertFalse(ProviderErrors.schemaRejected(401, error("code", "invalid_json_schema")));
        assertFalse(ProviderErrors.schemaRejected(500, error("code", "invalid_json_schema")));
    }

    @Test
    void messageExplainsStatusThenBody() {
        String schema = error("code", "invalid_json_schema");
        // The status decides first, so the 401 and 503 rows carry a schema body but report the
        // status summary. A 422 schema body reports the failed compatibility mode. At 400 the body
        // picks billing, key, context-window, token-budget or tool-support text, matched
        // regardless of case. "credit low; max_tokens" shows that billing wins over the token
        // budget. "tool missing" and the 413 HTML body fall back to the generic rejection.
        Object[][] cases = { // provider, status, body, summary
                {OPENAI, 401, schema, "API key rejected"},
                {ANTHROPIC, 403, null, "API key lacks access to this model"},
                {GEMINI, 404, null, "Model unavailable to this API account"},
                {OPENROUTER, 429, null, "Provider quota or rate limit reached"},
                {OPENAI, 503, schema, "Provider temporarily unavailable"},
                {OPENAI, 422, schema, "The provider rejected the output schema; its compatibility mode was unsuccessful"},
                {OPENAI, 400, error("code", "insufficient_quota"), "Check API billing and available credit"},
                {OPENAI, 400, error("message", "credit low; max_tokens"), "Check API billing and available credit"},
                {OPENAI, 400, error("code", "API_KEY_INVALID"), "API key rejected"},
                {OPENAI, 400, error("code", "context_length_exceeded"), "The request exceeds this model's context window"},
                {OPENAI, 400, error("message", "prompt is too long"), "The request exceeds this model's context window"},
                {OPENAI, 400, error("message", "max_output_tokens too big"), "The model rejected the output token budget"},
                {OPENAI, 400, error("message", "Tool use is not supported"), "This model does not support the authoring tools"},
                {OPENAI, 400, error("message", "tools unsupported"), "This model does not support the authoring tools"},
                {OPENAI, 400, error("message", "tool missing"), "Provider rejected this request"},
                {OPENAI, 413, "<html>", "Provider rejected this request"},
        };
        // Every message is the label, "HTTP", the status, the summary and "Ingredients kept."; the
        // body serves as the assertion label so a failing row can be found.
        for (Object[] c : cases)
            assertEquals(((AIProviderKind) c[0]).label() + " HTTP " + c[1] + ". " + c[3] + ". Ingredients kept.",
                    ProviderErrors.message((AIProviderKind) c[0], (Integer) c[1], (String) c[2]), String.valueOf(c[2]));
    }
}
