package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.runtime.JavaPrograms;

import java.util.List;

/** A generated behavior program (Lua for API 1, Java for API 2) with optional client source. */
public record ScriptProgram(
        int apiVersion,
        String source,
        String instructions,
        double scale,
        List<Double> seat,
        String clientSource) {
    /**
     * These bounds must match the scale minimum and maximum in schema().
     */
    public static final double MIN_SCALE = 0.25;
    public static final double MAX_SCALE = 32;

    /** Creates a program without client source. */
    public ScriptProgram(int apiVersion, String source, String instructions, double scale, List<Double> seat) {
        this(apiVersion, source, instructions, scale, seat, null);
    }

    /** True when a non-blank client source is present. */
    public boolean hasClient() {
        return clientSource != null && !clientSource.isBlank();
    }

    /** Validate data and compile the source instead of trusting the remote endpoint's schema enforcement. */
    public ScriptProgram checked() {
        // These rules repeat the schema bounds: apiVersion 1 or 2, instructions at most 420
        // characters (possibly empty), scale finite and within bounds, and seat exactly three
        // finite values in [0,1].
        if ((apiVersion != 1 && apiVersion != 2) || source == null || source.isBlank()
                || instructions == null || instructions.length() > 420
                || !Double.isFinite(scale) || scale < MIN_SCALE || scale > MAX_SCALE
                || seat == null || seat.size() != 3
                || seat.stream().anyMatch(value -> value == null || !Double.isFinite(value)
                || value < 0 || value > 1)) throw new IllegalArgumentException("Incomplete behavior program");
        if (apiVersion == 1) {
            // API 1 is compiled as Lua. API 2 goes through the source limits and then through both
            // the server and client Java checks.
            LuaSandbox.compile(source);
        } else {
            CreationLimits.checkSource(source);
            JavaPrograms.author(source);
            JavaPrograms.authorVisual(clientSource);
        }
        return this;
    }

    /** JSON schema for a structured Java behavior program. */
    public static JsonObject schema() {
        // The schema admits only apiVersion 2, although checked() also accepts 1. clientSource is
        // required but may be null.
        return CreationLimits.sourceSchema(JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "apiVersion":{"type":"integer","enum":[2]},"source":{"type":"string","minLength":1},
                "clientSource":{"type":["string","null"]},
                "instructions":{"type":"string","maxLength":420},"scale":{"type":"number","minimum":0.25,"maximum":32},
                "seat":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"number","minimum":0,"maximum":1}}},
                "required":["apiVersion","source","instructions","scale","seat","clientSource"]}
                """).getAsJsonObject()
        );
    }
}
