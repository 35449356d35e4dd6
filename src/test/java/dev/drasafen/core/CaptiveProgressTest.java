package dev.drasafen.core;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CaptiveProgressTest {
    @Test
    void baselineIsNotAwardedAndEachAchievementCountsOnce() {
        CaptiveProgress progress = new CaptiveProgress();
        progress.baseline(java.util.Arrays.asList("story/root", " ", null, "story/mine_stone"));
        assertTrue(progress.initialized);
        assertEquals(List.of("story/root", "story/mine_stone"), List.copyOf(progress.earned));

        assertNull(progress.complete("story/root", true));
        assertEquals(new CaptiveProgress.Award(3), progress.complete("story/smelt_iron", true));
        assertNull(progress.complete("story/smelt_iron", true));
        assertEquals(1, progress.shards);
        assertEquals(new CaptiveProgress.Award(4), progress.complete("nether/root", false));
        assertEquals(1, progress.shards);
        assertThrows(IllegalArgumentException.class, () -> progress.complete(" ", false));
        assertThrows(IllegalArgumentException.class, () -> progress.complete("x".repeat(257), false));
    }

    @Test
    void checkedRejectsTamperedLedgers() {
        for (String bad : new String[]{"{\"earned\":null}", "{\"crystals\":-1}", "{\"earned\":[\"\"]}"})
            assertThrows(IllegalArgumentException.class, () -> Discovery.JSON.fromJson(bad, CaptiveProgress.class).checked(), bad);
        CaptiveProgress fine = Discovery.JSON.fromJson("{\"initialized\":true,\"earned\":[\"a\"],\"hearts\":2}", CaptiveProgress.class);
        assertSame(fine, fine.checked());
    }
}
