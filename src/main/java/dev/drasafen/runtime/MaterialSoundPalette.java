/*
 * Reads the bundled sound palette JSON once when the class loads, checks every cue and layer, and
 * exposes the result as a read-only map in file order. A missing resource, a parse error, a
 * missing field or a value out of range aborts loading with an IllegalStateException. During
 * static initialization this surfaces as ExceptionInInitializerError, so the class never holds a
 * partial palette.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Validated material sound cues loaded from the bundled palette. */
public final class MaterialSoundPalette {
    public record Layer(String event, float volume, float pitch) {}
    public record Cue(String id, String role, int minIntervalTicks, List<Layer> layers) {}

    private static final Map<String, Cue> CUES = load();

    public static Collection<Cue> cues() { return CUES.values(); }

    public static Cue cue(String id) {
        Cue cue = CUES.get(id);
        if (cue == null) throw new IllegalArgumentException("Unknown material sound cue: " + id);
        return cue;
    }

    private static Map<String, Cue> load() {
        try (InputStream in = MaterialSoundPalette.class.getResourceAsStream("/assets/drasafen/material-sounds.json")) {
            if (in == null) throw new IllegalStateException("Missing material sound palette");
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            LinkedHashMap<String, Cue> out = new LinkedHashMap<>();
            for (JsonElement entry : root.getAsJsonArray("cues")) {
                JsonObject object = entry.getAsJsonObject();
                String id = object.get("id").getAsString();
                int interval = object.get("minIntervalTicks").getAsInt();
                // Ids are 1..32 lowercase letters or underscores, and the minimum interval between
                // plays is 0..200 ticks.
                if (!id.matches("[a-z_]{1,32}") || interval < 0 || interval > 200) throw new IllegalArgumentException("Invalid sound cue");
                ArrayList<Layer> layers = new ArrayList<>();
                for (JsonElement layerEntry : object.getAsJsonArray("layers")) {
                    JsonObject layer = layerEntry.getAsJsonObject();
                    String event = layer.get("event").getAsString();
                    float volume = layer.get("volume").getAsFloat();
                    float pitch = layer.get("pitch").getAsFloat();
                    // Adding volume and pitch rejects NaN or infinity in either one. Volume must
                    // lie in (0, 1], pitch in [0.65, 1.25], and the event must be in the minecraft
                    // namespace.
                    if (!event.matches("minecraft:[a-z0-9_.]+") || !Float.isFinite(volume + pitch)
                            || volume <= 0 || volume > 1 || pitch < .65 || pitch > 1.25) {
                        throw new IllegalArgumentException("Invalid sound layer");
                    }
                    layers.add(new Layer(event, volume, pitch));
                }
                // Short-circuit order means put runs only when there are one to three layers. A
                // non-null put result means the id repeated, so a duplicate fails instead of
                // silently replacing the earlier cue.
                if (layers.isEmpty() || layers.size() > 3 || out.put(id, new Cue(id, object.get("role").getAsString(), interval, List.copyOf(layers))) != null) {
                    throw new IllegalArgumentException("Invalid sound palette");
                }
            }
            return Collections.unmodifiableMap(out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load material sound palette", e);
        }
    }

    private MaterialSoundPalette() {}
}
