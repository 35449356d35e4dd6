package dev.drasafen.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GrantLimitsTest {
    @Test
    void countAcceptsExactPositiveIntegersOnly() {
        assertEquals(64, GrantLimits.count("64.0"));
        assertEquals(1000, GrantLimits.count("1e3"));
        assertEquals(Integer.MAX_VALUE, GrantLimits.count("2147483647"));
        for (String bad : new String[]{"0", "-3", "1.5", "2147483648", "abc", "", "NaN"})
            assertThrows(IllegalArgumentException.class, () -> GrantLimits.count(bad), bad);
    }

    @Test
    void stacksRoundUpAndStopAtTheCeiling() {
        assertEquals(2, GrantLimits.addStacks(0, 65, 64));
        assertEquals(4, GrantLimits.addStacks(3, 1, 64));
        assertEquals(64, GrantLimits.addStacks(60, 16, 4));
        assertThrows(IllegalArgumentException.class, () -> GrantLimits.addStacks(60, 17, 4));
        assertThrows(IllegalArgumentException.class, () -> GrantLimits.addStacks(0, Integer.MAX_VALUE, 1));
        assertEquals(1, GrantLimits.addStacks(0, Integer.MAX_VALUE, Integer.MAX_VALUE)); // no int overflow
        int[][] invalid = {{-1, 1, 1}, {65, 1, 1}, {0, 0, 1}, {0, 1, 0}};
        for (int[] c : invalid)
            assertThrows(IllegalArgumentException.class, () -> GrantLimits.addStacks(c[0], c[1], c[2]));
    }
}
