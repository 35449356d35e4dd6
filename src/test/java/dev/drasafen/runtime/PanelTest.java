/*
 * Tests the panel model: the panel's size and each widget's bounds, the widget cap, action and
 * HTTPS link validation, lookups by action, snapshots, and the JSON round trip. The round trip
 * must refuse the same things that the builder methods refuse.
 */
package dev.drasafen.runtime;

import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class PanelTest {
    private static Panel panel() { return new Panel("P", 200, 100); }

    @SafeVarargs
    private static void rejected(Consumer<Panel>... builds) {
        // Every case gets its own fresh panel, so a widget accepted in one case cannot affect the
        // next.
        for (Consumer<Panel> build : builds) assertThrows(IllegalArgumentException.class, () -> build.accept(panel()));
    }

    @Test
    void panelAndWidgetBounds() {
        // Boundaries that are accepted: an 80-character title, the minimum 120 × 100 size, and a
        // progress bar that fills the panel with value equal to maximum.
        assertDoesNotThrow(() -> new Panel("x".repeat(80), 120, 100).progress(0, 0, 120, 100, 3, 3, 0));
        // The maximum 480 × 360 panel, with a widget ending exactly on its corner (430 + 50, 350 +
        // 10) and 512 characters of text.
        assertDoesNotThrow(() -> new Panel("t", 480, 360).text(430, 350, 50, 10, "x".repeat(512), 0));
        // Each case is just past one limit. They cover: title null, blank or 81 characters; width
        // 119 or 481; height 99 or 361; text ending at 151 + 50 = 201 or 91 + 10 = 101; negative
        // x; zero size; x + width overflowing int; null or 513-character text; and progress above
        // its maximum, below zero, or with maximum 0.
        rejected(p -> new Panel(null, 200, 200), p -> new Panel(" ", 200, 200), p -> new Panel("x".repeat(81), 200, 200),
                p -> new Panel("t", 119, 200), p -> new Panel("t", 481, 200), p -> new Panel("t", 200, 99), p -> new Panel("t", 200, 361),
                p -> p.text(151, 0, 50, 10, "", 0), p -> p.text(0, 91, 50, 10, "", 0), p -> p.text(-1, 0, 50, 10, "", 0),
                p -> p.text(0, 0, 0, 10, "", 0), p -> p.text(0, 0, 10, 0, "", 0), p -> p.text(Integer.MAX_VALUE, 0, 50, 10, "", 0),
                p -> p.text(0, 0, 10, 10, null, 0), p -> p.text(0, 0, 10, 10, "x".repeat(513), 0),
                p -> p.progress(0, 0, 10, 10, 4, 3, 0), p -> p.progress(0, 0, 10, 10, -1, 3, 0), p -> p.progress(0, 0, 10, 10, 0, 0, 0));
        Panel full = panel();
        for (int i = 0; i < Panel.MAX_WIDGETS; i++) full.text(0, 0, 1, 1, "", 0);
        assertThrows(IllegalArgumentException.class, () -> full.text(0, 0, 1, 1, "", 0));
    }

    @Test
    void actionsAreUniqueIdentifiersAndLinksNeedHttps() {
        // A valid action starts with a letter, may contain letters, digits and the characters
        // ".:_-", and is at most 48 characters long.
        for (String good : new String[]{"a", "go.next:step_2-b", "a" + "b".repeat(47)}) assertTrue(Panel.validAction(good), good);
        for (String bad : new String[]{null, "", "1go", "_go", "go now", "a" + "b".repeat(48)}) assertFalse(Panel.validAction(bad), bad);
        // The scheme is matched without regard to case.
        assertTrue(Panel.validHttps("HTTPS://example.test/path?q=1"));
        // These are refused: plain http, user info, an empty host, a space, a control character,
        // an overlong URL, and a missing scheme.
        for (String bad : new String[]{null, "http://example.test", "https://user:pw@example.test", "https:///path", "https://exa mple.test",
                "https://example.test/\n", "https://example.test/" + "a".repeat(2030), "example.test"})
            assertFalse(Panel.validHttps(bad), bad);
        // Actions must be unique across buttons and links, links require https, and browser
        // widgets refuse other schemes.
        rejected(p -> p.button("bad action", 0, 0, 10, 10, "B"), p -> p.button("go", 0, 0, 10, 10, "B").link("go", 0, 0, 10, 10, "L", "https://x.test"),
                p -> p.link("l", 0, 0, 10, 10, "L", "http://x.test"), p -> p.browser("b", 0, 0, 10, 10, "B", "javascript:alert(1)"));
        // Text widgets carry no action, so repeating one is allowed.
        assertDoesNotThrow(() -> panel().button("go", 0, 0, 10, 10, "B").text(0, 0, 10, 10, "T", 0).text(0, 0, 10, 10, "T", 0));

        // The trailing false leaves "off" on the panel, but its action is not allowed.
        Panel p = panel().button("on", 0, 0, 10, 10, "B").button("off", 0, 0, 10, 10, "B", 0, false)
                .link("site", 0, 0, 10, 10, "L", "https://a.test").browser("web", 0, 0, 10, 10, "W", "https://b.test");
        assertTrue(p.allows("on") && p.allows("site") && p.allows("web"));
        assertFalse(p.allows("off") || p.allows("none"));
        assertEquals("https://a.test", p.linkTarget("site"));
        // Link and browser targets are kept apart: each lookup answers only for its own kind.
        assertNull(p.linkTarget("web"));
        assertEquals("https://b.test", p.browserTarget("web"));
        assertNull(p.browserTarget("site"));
    }

    @Test
    void jsonRoundTripAppliesTheSameRules() {
        Panel p = panel().colors(1, 2, 3).text(1, 2, 30, 10, "hi", 7).button("go", 0, 0, 10, 10, "Go")
                .progress(0, 50, 100, 5, 2, 4, 9).link("site", 0, 0, 10, 10, "L", "https://a.test");
        String json = p.toJson();
        assertEquals(json, Panel.fromJson(json).toJson());
        assertEquals(p.widgets(), Panel.fromJson(json).widgets());
        // These tampered inputs must be refused: an unknown kind, a duplicated action, an http
        // link, null, and input longer than MAX_JSON.
        for (String bad : new String[]{json.replace("\"kind\":\"text\"", "\"kind\":\"slider\""), json.replace("\"action\":\"site\"", "\"action\":\"go\""),
                json.replace("https://a.test", "http://a.test"), null, " ".repeat(Panel.MAX_JSON) + "{}"})
            assertThrows(IllegalArgumentException.class, () -> Panel.fromJson(bad));
        Panel big = new Panel("P", 480, 360);
        for (int i = 0; i < Panel.MAX_WIDGETS; i++) big.text(0, 0, 1, 1, "x".repeat(512), 0);
        // Every widget is within bounds, yet together they serialize past the size limit, so
        // toJson throws.
        assertThrows(IllegalArgumentException.class, big::toJson);
        Panel snapshot = p.snapshot();
        p.text(0, 0, 1, 1, "later", 0);
        // The snapshot keeps its four widgets (text, button, progress and link) after the original
        // gains a fifth.
        assertEquals(4, snapshot.widgets().size());
    }
}
