package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Size limits of authored Java sources. The same number is enforced on every path that accepts a
 * source (authoring, compile tools, the MCP bridge, stored programs) and is announced in the
 * structured-output schemas, so a model learns the limit before it writes too much.
 */
public final class CreationLimits {
    /**
     * Characters allowed in one source; source and clientSource are limited separately. The
     * authoring contract (ScriptedDesign) and the capability manifest state this same number.
     */
    static final int SOURCE_LIMIT = 64_000;

    /** Throws IllegalArgumentException for a missing source or one over the character limit. */
    public static void checkSource(String source) {
        if (source == null) throw new IllegalArgumentException("Source is missing");
        // Counted in UTF-16 characters, the unit the schemas' maxLength uses.
        if (source.length() > SOURCE_LIMIT)
            throw new IllegalArgumentException("Source has " + source.length() + " characters; each source"
                    + " may have at most " + SOURCE_LIMIT + " (see engine capabilities). Reuse methods"
                    + " instead of repeating code.");
    }

    /**
     * Adds the limit as maxLength to the "source" and "clientSource" properties of the given
     * object schema, in place, and returns the same object. Properties that are absent are left
     * absent; a nullable clientSource stays nullable, since maxLength applies to strings only.
     */
    public static JsonObject sourceSchema(JsonObject schema) {
        JsonElement properties = schema.get("properties");
        if (properties == null || !properties.isJsonObject()) return schema;
        for (String name : new String[]{"source", "clientSource"}) {
            JsonElement property = properties.getAsJsonObject().get(name);
            if (property != null && property.isJsonObject())
                property.getAsJsonObject().addProperty("maxLength", SOURCE_LIMIT);
        }
        return schema;
    }

    private CreationLimits() {}
}
