/*
 * Tests the probe that gathers a program's synthesized clips and playback calls and then exports
 * them. Definitions are bounded and capped, and the first definition of a name wins. Definitions
 * made from on_tick or on_use are listed as late, and plays from on_init or on_hud are listed as
 * unsafe. Export writes one 16-bit mono PCM WAV per clip, plus a manifest.json equal to the object
 * it returns.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AudioProbeTest {
    @TempDir Path dir;

    @Test
    void definitionsAreBoundedAndTheFirstOneWins() throws Exception {
        AudioProbe probe = new AudioProbe();
        // The largest accepted clip: a 32-character name and six seconds of samples at 48000 Hz.
        probe.define("a".repeat(32), 48000, new float[48000 * 6], "on_init");
        // Each row is a name, a rate and a sample count, and each breaks one bound. They are: a
        // null name, an uppercase name, 33 characters, a rate of 7999 or 48001, no samples, and
        // 48001 samples at 8000 Hz, which is just over six seconds.
        Object[][] bad = {{null, 8000, 1}, {"Bad", 8000, 1}, {"a".repeat(33), 8000, 1}, {"x", 7999, 1}, {"x", 48001, 1}, {"x", 8000, 0}, {"x", 8000, 48001}};
        for (Object[] c : bad)
            assertThrows(IllegalArgumentException.class, () -> probe.define((String) c[0], (Integer) c[1], new float[(Integer) c[2]], "on_init"));
        // Together with the first clip this makes 24 names, which reaches the cap.
        for (int i = 1; i < 24; i++) probe.define("c" + i, 8000, new float[]{0.5F}, "on_reload");
        // Redefining c1 does not replace it (clip 1 keeps 8000 Hz), but the call is still listed
        // as late because it comes from on_tick.
        probe.define("c1", 16000, new float[]{0.9F}, "on_tick");
        assertThrows(IllegalArgumentException.class, () -> probe.define("c24", 8000, new float[1], "on_use"));
        JsonObject manifest = probe.export(dir);
        assertEquals(24, manifest.getAsJsonArray("clips").size());
        assertEquals(8000, manifest.getAsJsonArray("clips").get(1).getAsJsonObject().get("sample_rate").getAsInt());
        // late definitions are flagged even when repeated or refused
        assertEquals(JsonParser.parseString("['on_tick:c1','on_use:c24']"), manifest.get("late_resource_definitions"));
    }

    @Test
    void exportWritesClampedPcmWavesAndMetrics() throws Exception {
        AudioProbe probe = new AudioProbe();
        // The samples are chosen to show each rule: 1.5 clips, NaN is non-finite, and -1 and 0.5
        // pass unchanged.
        float[] samples = {1.5F, -1F, Float.NaN, 0.5F};
        probe.define("tone", 8000, samples, "on_init");
        probe.define("same", 16000, samples.clone(), "on_init");
        // The stored clip is not affected by this later change: the WAV below still holds 16384
        // for the original 0.5.
        samples[3] = 0;
        // A sample this small makes the clip count as silent.
        probe.define("hush", 8000, new float[]{0.00005F}, "on_init");
        probe.play("tone", "on_init");
        probe.play("tone", "on_use");
        probe.play("hush", "on_hud");
        JsonObject manifest = probe.export(dir);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("tone.wav"))).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 4 samples at 2 bytes each.
        assertEquals(44 + 8, wav.capacity());
        int[] header = {wav.getInt(4), wav.getShort(20), wav.getShort(22), wav.getInt(24), wav.getInt(28), wav.getShort(32), wav.getShort(34), wav.getInt(40)};
        // The fields read are: RIFF size 36 + 8, PCM format 1, one channel, 8000 Hz, byte rate
        // 8000 × 2 = 16000, block align 2, 16 bits, and data size 8.
        assertArrayEquals(new int[]{36 + 8, 1, 1, 8000, 16000, 2, 16, 8}, header);
        // 1.5 clamps to 32767, -1 becomes -32767 (scale 32767), NaN becomes 0, and 0.5 × 32767 =
        // 16383.5 rounds to 16384.
        assertArrayEquals(new short[]{32767, -32767, 0, 16384}, new short[]{wav.getShort(44), wav.getShort(46), wav.getShort(48), wav.getShort(50)});

        JsonObject tone = manifest.getAsJsonArray("clips").get(0).getAsJsonObject();
        double[] metrics = {tone.get("seconds").getAsDouble(), tone.get("peak").getAsDouble(), tone.get("rms").getAsDouble(), tone.get("dc_mean").getAsDouble()};
        // Four samples at 8000 Hz last 0.0005 s. From the values 1, -1, 0 and 0.5: peak 1, mean
        // 0.5 / 4 = 0.125, and rms sqrt(2.25 / 4) = 0.75.
        assertArrayEquals(new double[]{0.0005, 1, 0.75, 0.125}, metrics, 1e-6);
        assertEquals(1, tone.get("nonfinite_samples").getAsInt());
        assertEquals(1, tone.get("clipped_samples").getAsInt());
        assertFalse(tone.get("silent").getAsBoolean());
        assertEquals(tone.get("pcm_sha256"), manifest.getAsJsonArray("clips").get(1).getAsJsonObject().get("pcm_sha256"), "the hash covers PCM only");
        assertTrue(manifest.getAsJsonArray("clips").get(2).getAsJsonObject().get("silent").getAsBoolean());
        assertEquals(3, manifest.get("synthetic_host_playback_calls").getAsInt());
        // The play from on_use is not listed; only those from on_init and on_hud are.
        assertEquals(JsonParser.parseString("['on_init:tone','on_hud:hush']"), manifest.get("unsafe_playback_callbacks"));
        assertEquals(manifest, JsonParser.parseString(Files.readString(dir.resolve("manifest.json"))));
    }
}
