/*
 * Checks how AIModelChoices orders model ids for each provider kind, and which one it picks
 * automatically. For the routing kind, ids keep their vendor prefix; embedding ids, an unprefixed
 * id, null and a repeated id drop out. For the direct kinds, realtime, image, speech, moderation,
 * live and robotics ids drop out. automatic gives the top-ranked usable id, or "" when none is
 * left.
 */
package dev.drasafen.core;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AIModelChoicesTest {
    @Test
    void openRouterRanksFamilyThenVersionThenTier() {
        // Families keep their own order (openai, then anthropic, google, meta), not alphabetical
        // order; within openai, gpt-5 comes before gpt-4.1 and the full tier before mini, and
        // sonnet ranks ahead of opus.
        assertEquals(List.of("openai/gpt-5", "openai/gpt-5-mini", "openai/gpt-4.1", "anthropic/claude-sonnet-5", "anthropic/claude-opus-5",
                        "google/gemini-3-pro", "meta/llama-9"),
                AIModelChoices.ordered(AIProviderKind.OPENROUTER, Arrays.asList("google/gemini-3-pro", "anthropic/claude-opus-5",
                        "meta/llama-9", "openai/gpt-4.1", "anthropic/claude-sonnet-5", "openai/gpt-5-mini", "openai/text-embedding-3",
                        "openai/gpt-5", "gpt-6", null, "openai/gpt-5")));
    }

    @Test
    void otherProvidersRankByVersionThenTierThenId() {
        // Within version 5.1, "-terra" comes before the plain id and the plain id before
        // "-preview"; within version 5, "gpt-5-b" comes before "gpt-5-a" and "gpt-5-1234", and
        // "o9" ranks last.
        assertEquals(List.of("gpt-5.1-terra", "gpt-5.1", "gpt-5.1-preview", "gpt-5-b", "gpt-5-a", "gpt-5-1234", "gpt-4.1", "o9"),
                AIModelChoices.ordered(AIProviderKind.OPENAI, List.of("o9", "gpt-4.1", "gpt-5-1234", "gpt-5-a", "gpt-5.1-preview",
                        "gpt-5.1", "gpt-5-b", "gpt-5.1-terra", "gpt-realtime-2", "gpt-image-2", "tts-9", "omni-moderation")));
        // "gemini" holds "mini", which must not count as the small-model tier.
        assertEquals(List.of("gemini-3-pro", "gemini-3-flash", "gemini-3-flash-lite", "gemini-2.5-pro"),
                AIModelChoices.ordered(AIProviderKind.GEMINI, List.of("gemini-2.5-pro", "gemini-3-flash-lite", "gemini-3-flash",
                        "gemini-3-pro", "gemini-live-2", "gemini-robotics-1")));
        // The pro tier ranks above flash, so pro is chosen even though flash is listed first.
        assertEquals("gemini-3-pro", AIModelChoices.automatic(AIProviderKind.GEMINI, List.of("gemini-3-flash", "gemini-3-pro")));
        // The embedding id is dropped and the slash id is not accepted for this provider, so
        // nothing is left and the result is empty.
        assertEquals("", AIModelChoices.automatic(AIProviderKind.OPENAI, List.of("text-embedding-3", "a/b")));
    }
}
