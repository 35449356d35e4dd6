package dev.drasafen.core;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DiscoveryCodecTest {
    /** A record as the mod creates it; the id is derived from the name. */
    static Discovery discovery(String name, String family, long createdAt, String concept, String... tags) {
        return make(1, Discovery.hash(name), name, family, createdAt, concept, tags);
    }

    private static Discovery make(int version, String id, String name, String family, long createdAt, String concept, String... tags) {
        return new Discovery(version, id, name, family, List.of(tags), List.of(), 2, "blade", null, null, 0xff0000, 0x00ff00,
                7, 1, List.of(), null, createdAt, concept, null, null, null, null, null, null);
    }

    @Test
    void plainAndCompressedRecordsRoundTrip() {
        Discovery small = discovery("Frost Blade", "weapon", 5, "cold steel", "ice");
        String plain = DiscoveryCodec.encode(small);
        assertTrue(plain.startsWith("{"));
        assertEquals(small, DiscoveryCodec.decode(plain));
        assertTrue(DiscoveryCodec.packet(small).isJsonObject());

        Discovery large = discovery("Long Tale", "material", 6, "once upon a time ".repeat(6000));
        String packed = DiscoveryCodec.encode(large);
        assertFalse(packed.startsWith("{"));
        assertTrue(packed.length() <= 32767);
        assertEquals(large, DiscoveryCodec.decode(packed));
        assertEquals(packed, DiscoveryCodec.packet(large).getAsString());
    }

    @Test
    void refusesBadIdentityOversizeAndBombs() throws Exception {
        String id = Discovery.hash("x");
        for (Discovery bad : List.of(make(1, id.toUpperCase(), "x", "tool", 1, null), make(1, id.substring(1), "x", "tool", 1, null),
                make(0, id, "x", "tool", 1, null), make(3, id, "x", "tool", 1, null)))
            assertThrows(IllegalArgumentException.class, () -> DiscoveryCodec.decode(Discovery.JSON.toJson(bad)), bad::toString);
        assertThrows(IllegalArgumentException.class, () -> DiscoveryCodec.decode(" "));
        String padded = Discovery.JSON.toJson(make(1, id, "x", "tool", 1, "y".repeat(40_000)));
        assertThrows(IllegalArgumentException.class, () -> DiscoveryCodec.decode(padded));

        // Text that does not compress cannot travel even though it is under the raw limit.
        byte[] noise = new byte[30_000];
        new Random(1).nextBytes(noise);
        Discovery noisy = discovery("Noise", "material", 1, HexFormat.of().formatHex(noise));
        assertThrows(IllegalArgumentException.class, () -> DiscoveryCodec.encode(noisy));

        // A small packet that inflates past the byte budget is refused.
        String packed = DiscoveryCodec.encode(discovery("Long Tale", "material", 6, "once upon a time ".repeat(6000)));
        String prefix = packed.substring(0, packed.lastIndexOf(':') + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(new byte[300 * 1024]); }
        String bomb = prefix + Base64.getEncoder().encodeToString(bytes.toByteArray());
        assertTrue(bomb.length() < 32767);
        assertThrows(IllegalArgumentException.class, () -> DiscoveryCodec.decode(bomb));
    }
}
