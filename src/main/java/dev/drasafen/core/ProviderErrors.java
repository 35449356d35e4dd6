/*
 * Turns error responses from an AI provider into short user-facing messages. `errorText` pulls the
 * error object's code, type, message and metadata.raw out of the JSON body into one lowercased
 * string. `schemaRejected` and `requestReason` then search that string for known phrases.
 * `message` tries the schema check first, then switches on the HTTP status, and uses the body text
 * only for statuses that have no fixed summary.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

final class ProviderErrors {
    private ProviderErrors() {}

    /**
     * Only statuses 400 and 422 count. Example: a 400 whose message reads "Schema type
     * unsupported" contains both "schema" and "unsupported", so it returns true.
     */
    static boolean schemaRejected(int status, String body) {
        if (status != 400 && status != 422) return false;
        String text = errorText(body);
        return text.contains("invalid_json_schema")
                || text.contains("schema is too complex")
                || text.contains("too many parameters with union types")
                || text.contains("too many optional parameters")
                || text.contains("too many strict tools")
                || text.contains("schema compilation")
                || ((text.contains("schema") || text.contains("structured output")
                        || text.contains("strict") || text.contains("output_config.format"))
                        && (text.contains("not supported") || text.contains("unsupported")
                        || text.contains("compilation cost") || text.contains("complexity")));
    }

    /**
     * Example: a 429 gives "<label> HTTP 429. Provider quota or rate limit reached. Ingredients
     * kept." A 400 with no recognised text ends with "Provider rejected this request".
     */
    static String message(AIProviderKind provider, int status, String body) {
        String summary;
        if (schemaRejected(status, body)) {
            summary = "The provider rejected the output schema; its compatibility mode was unsuccessful";
        } else summary = switch (status) {
            case 401 -> "API key rejected";
            case 403 -> "API key lacks access to this model";
            case 404 -> "Model unavailable to this API account";
            case 429 -> "Provider quota or rate limit reached";
            // Every status of 500 or above maps to one fixed text. Other unlisted codes, such as
            // 400, fall back to reading the body.
            default -> status >= 500 ? "Provider temporarily unavailable" : requestReason(body);
        };
        return provider.label() + " HTTP " + status + ". " + summary + ". Ingredients kept.";
    }

    /**
     * The checks run in order and the first hit wins, so a body that mentions both billing and
     * context length is reported as a billing problem.
     */
    private static String requestReason(String body) {
        String error = errorText(body);
        if (error.contains("credit") || error.contains("billing") || error.contains("insufficient_quota"))
            return "Check API billing and available credit";
        if (error.contains("api_key_invalid") || error.contains("api key not valid"))
            return "API key rejected";
        if (error.contains("context_length") || error.contains("prompt is too long")
                || error.contains("input token count exceeds"))
            return "The request exceeds this model's context window";
        if (error.contains("max_tokens") || error.contains("max_output_tokens")
                || error.contains("maxoutputtokens"))
            return "The model rejected the output token budget";
        if (error.contains("tool") && (error.contains("not support") || error.contains("unsupported")))
            return "This model does not support the authoring tools";
        return "Provider rejected this request";
    }

    private static String errorText(String body) {
        // Null bodies and bodies over 64 KiB are not parsed at all. They yield "", which matches
        // none of the phrase checks.
        if (body == null || body.length() > 65_536) return "";
        try {
            JsonObject error = JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonObject("error");
            if (error == null) return "";
            StringBuilder out = new StringBuilder();
            // Each field is prefixed with a space, so words from adjacent fields stay separate for
            // the `contains` checks.
            for (String key : new String[]{"code", "type", "message"}) {
                if (error.has(key) && error.get(key).isJsonPrimitive())
                    out.append(' ').append(error.get(key).getAsString());
            }
            if (error.has("metadata") && error.get("metadata").isJsonObject()) {
                JsonElement raw = error.getAsJsonObject("metadata").get("raw");
                if (raw != null && raw.isJsonPrimitive())
                    out.append(' ').append(raw.getAsString());
            }
            // Locale.ROOT keeps the lowercasing the same in every default locale, so the ASCII
            // phrases still match.
            return out.toString().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
