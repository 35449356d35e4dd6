/*
 * Picks chat models for a provider and ranks them strongest first. `ordered` drops IDs the
 * provider rejects and IDs whose names mark a non-text model, then removes exact duplicates. It
 * sorts the rest by four keys in turn: family, on OpenRouter only; the numeric version parsed from
 * the name; a name-based tier score; and the ID itself. `automatic` takes the head of that list,
 * or an empty string when nothing survives.
 */
package dev.drasafen.core;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model ordering used when Automatic is requested. On OpenRouter it ranks by
 * model family first; then by version, then by a name-based tier score, and on
 * exact equality by the exact ID.
 */
public final class AIModelChoices {

    /**
     * The optional word after claude- is skipped. Group 1 captures the major number (up to three
     * digits), and groups 2 and 3 capture optional minor and patch numbers (up to two digits
     * each). The lookahead stops a longer digit run from matching partially; for example
     * "claude-opus-4-1" gives groups 4 and 1.
     */
    private static final Pattern VERSION = Pattern.compile(
            "^(?:gpt-|gemini-|claude-(?:(?:opus|sonnet|haiku|fable)-)?)(\\d{1,3})(?:[.-](\\d{1,2})(?!\\d))?(?:[.-](\\d{1,2})(?!\\d))?");

    /**
     * The result is the highest-ranked surviving ID, or an empty string when the input has no
     * valid generation model.
     */
    public static String automatic(AIProviderKind provider, List<String> available) {
        return ordered(provider, available).stream().findFirst().orElse("");
    }

    /** Strongest first. Ties are resolved only by sorting the exact IDs. */
    public static List<String> ordered(AIProviderKind provider, List<String> available) {
        // The final reversed applies to the whole comparator chain, so larger family, version and
        // score come first, and tied IDs fall in descending natural order.
        return available.stream()
                .filter(provider::validModel)
                .filter(AIModelChoices::generationModel)
                .distinct()
                .sorted(Comparator.comparingInt((String id) -> family(provider, id))
                        .thenComparingInt(AIModelChoices::version)
                        .thenComparingInt(AIModelChoices::score)
                        .thenComparing(Comparator.<String>naturalOrder())
                        .reversed())
                .toList();
    }

    /**
     * Keeps only the part after the last slash, so OpenRouter's "vendor/model" IDs parse like bare
     * ones; with no slash the whole ID is kept.
     */
    private static String localId(String id) {
        return id.substring(id.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Providers other than OpenRouter get 0 for every ID, so for them the order starts at the
     * version key.
     */
    private static int family(AIProviderKind provider, String id) {
        if (provider != AIProviderKind.OPENROUTER) return 0;
        String local = localId(id);
        return local.startsWith("gpt-") ? 3
                : local.startsWith("claude-") ? 2
                : local.startsWith("gemini-") ? 1 : 0;
    }

    /**
     * Packs the numbers as major*10000 + minor*100 + patch, so "gpt-6.1-terra" yields 60100. IDs
     * the pattern does not match get 0 and sort below any versioned ID in the same family.
     */
    private static int version(String id) {
        Matcher matcher = VERSION.matcher(localId(id));
        if (!matcher.find()) return 0;
        return Integer.parseInt(matcher.group(1)) * 10000
                + (matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)) * 100)
                + (matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
    }

    // Excludes models whose names mark them as not meant for text generation.
    private static boolean generationModel(String id) {
        // Checks the full ID, including any vendor prefix, so an excluded word anywhere in it
        // removes the model.
        String low = id.toLowerCase(Locale.ROOT);
        return !low.contains("embedding") && !low.contains("audio") && !low.contains("realtime")
                && !low.contains("tts") && !low.contains("transcribe") && !low.contains("image")
                && !low.contains("moderation") && !low.contains("robotics") && !low.contains("live-");
    }

    /**
     * Bonuses and penalties add up, so one ID can collect several.
     */
    private static int score(String id) {
        String low = id.toLowerCase(Locale.ROOT);
        int score = 0;
        if (low.contains("terra")) score += 30;
        if (low.contains("claude") && low.contains("sonnet")) score += 100;
        if (low.contains("claude") && low.contains("opus")) score += 90;
        if (low.contains("gemini") && low.contains("carbon")) score += 110;
        if (low.contains("gemini") && low.contains("argon")) score += 100;
        if (low.contains("gemini") && low.contains("pro")) score += 100;
        // "gemini" itself contains "mini", so it is removed before this check;
        // "gemini-2.5-flash-lite" scores -30 from "lite" alone.
        if (low.replace("gemini", "").contains("mini") || low.contains("nano") || low.contains("lite")) score -= 30;
        if (low.contains("preview") || low.contains("experimental")) score -= 5;
        return score;
    }

    private AIModelChoices() {}
}
