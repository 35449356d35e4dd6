package dev.drasafen.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CreationLimitsTest {
    @Test
    void sourceMustExistAndFitTheCharacterLimit() {
        CreationLimits.checkSource("");
        CreationLimits.checkSource("é".repeat(64_000)); // counted in characters, not UTF-8 bytes
        assertThrows(IllegalArgumentException.class, () -> CreationLimits.checkSource(null));
        IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class, () -> CreationLimits.checkSource("x".repeat(64_001)));
        assertTrue(tooLong.getMessage().contains("64000"), tooLong.getMessage());
    }
}
