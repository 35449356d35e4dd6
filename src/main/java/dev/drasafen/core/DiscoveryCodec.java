/*
 * Turns a Discovery into stored text and back. Records up to 32767 UTF-8 bytes stay plain JSON,
 * and larger ones up to 256 KiB are gzipped and Base64-encoded behind a fixed prefix. decode
 * checks size limits on both sides, expands prefixed text and rejects records whose id or version
 * is out of range.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Lossless, self-describing storage packet. Ordinary records stay a standard JSON object; records
 * over 32767 bytes move as a prefixed GZip/Base64 string and every decoder restores the identical
 * JSON tree.
 */
public final class DiscoveryCodec {
    /**
     * The marker that decode tests for to tell compressed text from plain JSON.
     */
    private static final String PREFIX = "imagine:gzip:1:";

    /**
     * Compressed records become a JSON string primitive, and plain ones are parsed back into an
     * object tree.
     */
    public static JsonElement packet(Discovery discovery) {
        String stored = encode(discovery);
        return stored.startsWith(PREFIX) ? new JsonPrimitive(stored) : JsonParser.parseString(stored);
    }

    public static String encode(Discovery discovery) {
        String json = Discovery.JSON.toJson(discovery);
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        if (raw.length > 256 * 1024)
            throw new IllegalArgumentException("Discovery exceeds " + 256 * 1024 + " uncompressed bytes"
                    + " (actual=" + raw.length + ")");
        // The 32767 threshold is measured in UTF-8 bytes, not characters.
        if (raw.length <= 32767) return json;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(raw); }
            String stored = PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray());
            // The limit applies again after compression and Base64, so very large records can
            // still be rejected here.
            if (stored.length() > 32767) throw new IllegalArgumentException(
                    "Compressed discovery exceeds 32767 bytes; reduce duplicated code or texture data"
                            + " (actual=" + stored.length() + ")");
            return stored;
        } catch (IOException e) { throw new IllegalArgumentException("Cannot encode discovery", e); }
    }

    public static Discovery decode(String stored) {
        if (stored == null || stored.isBlank()) throw new IllegalArgumentException("Discovery is empty");
        // Length is checked both in characters and in UTF-8 bytes, because multibyte text can pass
        // the first check and still exceed the byte limit.
        if (stored.length() > 32767 || stored.getBytes(StandardCharsets.UTF_8).length > 32767)
            throw new IllegalArgumentException("Oversized stored discovery");
        String json = stored;
        if (stored.startsWith(PREFIX)) {
            // Malformed Base64 throws IllegalArgumentException from the decoder, and a bad gzip
            // header throws an IOException that is rewrapped below.
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(stored.substring(PREFIX.length()))))) {
                // Reading one byte past the budget shows that the expansion is too large without
                // inflating the rest of the stream.
                byte[] raw = gzip.readNBytes(256 * 1024 + 1);
                if (raw.length > 256 * 1024) throw new IllegalArgumentException("Expanded discovery exceeds its byte budget");
                json = new String(raw, StandardCharsets.UTF_8);
            } catch (IOException e) { throw new IllegalArgumentException("Invalid compressed discovery", e); }
        }
        Discovery discovery = Discovery.JSON.fromJson(json, Discovery.class);
        // The id must look like a hash() result, 64 lowercase hex characters, and the version must
        // be 1 or 2.
        if (discovery == null || discovery.id() == null || !discovery.id().matches("[a-f0-9]{64}") || discovery.version() < 1 || discovery.version() > 2)
            throw new IllegalArgumentException("Invalid discovery identity");
        return discovery;
    }

    private DiscoveryCodec() {}
}
