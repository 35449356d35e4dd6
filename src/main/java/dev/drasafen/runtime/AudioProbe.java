/*
 * Gathers mono audio clips that module callbacks define and counts playback calls, noting calls
 * made from callbacks outside the allowed ones. export writes each clip as a 16-bit mono PCM WAV
 * file and builds a manifest of signal metrics plus those notes, saved as manifest.json in the
 * same directory. export reads the stored state without resetting it, so repeated exports repeat
 * earlier entries.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AudioProbe {
    private record Clip(int rate, float[] samples) {}
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    /**
     * Entries are "callback:name"; insertion order keeps first-seen order and drops repeats.
     */
    private final Set<String> unsafePlayback = new LinkedHashSet<>(), lateDefinitions = new LinkedHashSet<>();
    private int playbackCalls;

    public void define(String name, int rate, float[] samples, String callback) {
        // The name has 1 to 32 chars of lowercase letters, digits, '_', '.' or '-'; the rate is
        // 8000 to 48000; clips run at most six seconds, e.g. 288000 samples at 48000 Hz.
        if (name == null || !name.matches("[a-z0-9_.-]{1,32}") || rate < 8000 || rate > 48000 || samples == null || samples.length < 1 || samples.length > rate * 6) throw new IllegalArgumentException("Invalid probe audio definition");
        // Logged before the duplicate check, so a late redefinition of an existing name is still
        // recorded.
        if (!Set.of("on_init", "on_reload").contains(callback)) lateDefinitions.add(callback + ":" + name);
        // The first definition wins; duplicates are ignored without error and do not count toward
        // the limit.
        if (clips.containsKey(name)) return;
        if (clips.size() >= 24) throw new IllegalArgumentException("Module sound limit (24) reached");
        // Copied so later changes to the caller's array do not alter the clip.
        clips.put(name, new Clip(rate, samples.clone()));
    }

    public void play(String name, String callback) {
        // Counts every call, even for names that were never defined.
        playbackCalls++;
        if (Set.of("on_init", "on_reload", "on_model", "on_world", "on_hud").contains(callback)) unsafePlayback.add(callback + ":" + name);
    }

    public JsonObject export(Path directory) throws Exception {
        Files.createDirectories(directory);
        JsonObject out = new JsonObject();
        JsonArray rows = new JsonArray();
        for (var entry : clips.entrySet()) {
            Clip clip = entry.getValue();
            float[] samples = clip.samples();
            double peak = 0, energy = 0, dc = 0; int invalid = 0, clipped = 0;
            ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (float raw : samples) {
                // Non-finite samples are counted and written as 0; finite samples beyond ±1 are
                // counted as clipped and clamped.
                if (!Float.isFinite(raw)) invalid++;
                if (Float.isFinite(raw) && Math.abs(raw) > 1) clipped++;
                float s = Float.isFinite(raw) ? Math.clamp(raw, -1.0F, 1.0F) : 0;
                // Metrics use the cleaned sample, so NaN or infinity never reaches peak, rms or
                // dc_mean.
                peak = Math.max(peak, Math.abs(s)); energy += s * s; dc += s;
                // Scaled by 32767 and rounded, e.g. 0.5 gives 16384 and -1 gives -32767, so -32768
                // never appears.
                pcm.putShort((short) Math.round(s * Short.MAX_VALUE));
            }
            byte[] bytes = pcm.array();
            String filename = entry.getKey() + ".wav";
            wave(directory.resolve(filename), clip.rate(), bytes);
            JsonObject row = new JsonObject();
            row.addProperty("name", entry.getKey()); row.addProperty("wav", filename);
            // The hash covers the PCM data only, not the WAV header.
            row.addProperty("pcm_sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            row.addProperty("seconds", (double) samples.length / clip.rate()); row.addProperty("sample_rate", clip.rate());
            // Samples hold at least one value, so these divisions never divide by zero.
            row.addProperty("peak", peak); row.addProperty("rms", Math.sqrt(energy / samples.length));
            row.addProperty("dc_mean", dc / samples.length); row.addProperty("nonfinite_samples", invalid); row.addProperty("clipped_samples", clipped);
            // A peak below 1e-4 is about 3 sample units after 16-bit scaling.
            row.addProperty("silent", peak < 1e-4); rows.add(row);
        }
        out.add("clips", rows); out.add("unsafe_playback_callbacks", json(unsafePlayback)); out.add("late_resource_definitions", json(lateDefinitions));
        out.addProperty("synthetic_host_playback_calls", playbackCalls); out.addProperty("listening_status", "unverified");
        out.addProperty("scope", "Actual registered custom mono PCM from synthetic-host callbacks. WAVs and objective signal metrics only; no proof of pleasant timbre, Minecraft style, spatial mix, server trigger timing or audible in-game playback. Native soundCue recipes use installed SoundEvents and need no custom clip.");
        // An existing manifest is overwritten on each export.
        Files.writeString(directory.resolve("manifest.json"), out.toString()); return out;
    }

    private static JsonArray json(Collection<String> strings) { JsonArray out = new JsonArray(); strings.forEach(out::add); return out; }
    /**
     * Writes a 44-byte header: RIFF size 36 plus data length, a 16-byte fmt chunk with format 1,
     * one channel, byte rate rate*2, block align 2 and 16 bits, then the data size; e.g. 1000
     * samples give 2000 data bytes and a RIFF size of 2036.
     */
    private static void wave(Path file, int rate, byte[] pcm) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
         .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        // With no open options the file is created or truncated, so re-exporting a clip replaces
        // its WAV.
        try (OutputStream out = Files.newOutputStream(file)) { out.write(h.array()); out.write(pcm); }
    }
}
