/*
 * Enumerates the supported chat backends, each carrying a lowercase ID, a display label, the name
 * of the environment variable for its key and a default model, which is empty for every entry
 * except OpenAI. It also checks model ID syntax for each backend and resolves a backend from its
 * ID.
 */
package dev.drasafen.core;

import java.util.Locale;

/** Closed set of supported chat backends. */
public enum AIProviderKind {
    OPENAI("openai", "OpenAI", "OPENAI_API_KEY", "gpt-6.1-terra"),
    OPENROUTER("openrouter", "OpenRouter", "OPENROUTER_API_KEY", ""),
    ANTHROPIC("anthropic", "Anthropic / Claude", "ANTHROPIC_API_KEY", ""),
    GEMINI("gemini", "Google / Gemini", "GEMINI_API_KEY", "");

    private final String id, label, environmentKey, defaultModel;

    AIProviderKind(String id, String label, String environmentKey, String defaultModel) {
        this.id = id;
        this.label = label;
        this.environmentKey = environmentKey;
        this.defaultModel = defaultModel;
    }

    public String id() { return id; }
    public String label() { return label; }
    public String environmentKey() { return environmentKey; }
    public String defaultModel() { return defaultModel; }

    /** Permits only bounded model ids made of letters, digits and a few separators, without spaces. */
    public boolean validModel(String model) {
        // OpenRouter IDs must have exactly one slash between a vendor part and a model part, and
        // only the model part may contain colons. Every other provider rejects slashes, and the
        // length check caps both forms at 200 characters.
        if (model == null || model.length() > 200) return false;
        return this == OPENROUTER
                ? model.matches("[a-zA-Z0-9][a-zA-Z0-9._-]*/[a-zA-Z0-9][a-zA-Z0-9._:-]*")
                : model.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,199}");
    }

    public static AIProviderKind fromId(String id) {
        // A null or blank ID falls back to OpenAI. Matching lowercases the input, so "OpenRouter"
        // resolves, and any other string throws.
        if (id == null || id.isBlank()) return OPENAI;
        for (AIProviderKind kind : values()) if (kind.id.equals(id.toLowerCase(Locale.ROOT))) return kind;
        throw new IllegalArgumentException("Unsupported AI provider");
    }
}
