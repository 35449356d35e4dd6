/*
 * Builds a text prompt supplement from at most three cards of a JSON library packaged as a
 * classpath resource. cards() loads and caches the library once in a shared volatile field. select
 * scores every card with ReferenceQuery and greedily picks a diverse set. forRequest starts from
 * the query's original guidance, adds a header when any card was picked, and appends each card
 * trimmed to a per-card and a total character budget.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Small structured cards loaded from a packaged reference library; every card names its source. */
public final class ReferenceLibrary {
    private static final String RESOURCE = "/assets/drasafen/reference-library.json";
    private static final int MAX_CARDS = 3;
    /**
     * The total budget also covers the original guidance and the header, not only card text.
     */
    private static final int MAX_CHARS = 5000;
    private static final int MAX_CARD_CHARS = 1450;
    /**
     * Stays null until the first load; a failed or empty load caches an empty list for the life of
     * the class.
     */
    private static volatile List<Card> loaded;

    /**
     * A loaded card always has a non-blank id, mechanic and guidance, and at least one https
     * source URL.
     */
    public record Card(String id, List<String> topics, List<String> families, String mechanic, String guidance,
                       List<String> sourceUrls, String sourceCommit, List<String> sourcePaths) {}

    /** Builds the prompt supplement from the selected cards within a fixed character budget. */
    public static String forRequest(String request) { return forRequest(request, ""); }
    public static String forRequest(String request, String family) {
        List<Card> selected = select(request, family);
        StringBuilder out = new StringBuilder(ReferenceQuery.of(request, family).originalGuidance());
        // Reference guidance is supplemental; the local runtime contract remains authoritative.
        if (!selected.isEmpty()) {
            out.append("SELECTED MECHANIC REFERENCES. Apply only the relevant function, not the source's identity or extra capabilities. ")
                    .append("The local runtime contract remains authoritative; external mod classes are not installed dependencies.\n");
        }
        // remaining counts the cards still to place, so the free space is split evenly among them.
        int remaining = selected.size();
        for (Card card : selected) {
            // At most the first two source URLs are listed for each card.
            String sources = String.join("; ", card.sourceUrls().stream().limit(2).toList());
            String prefix = "[" + card.id() + "] " + card.mechanic() + "\n";
            String suffix = "\nSources: " + sources + "\n";
            // Post-decrement divides by the count before this card; with 1000 characters used and
            // 3 cards left, the budget is min(1450, 4000/3) = 1333.
            int card_budget = Math.min(MAX_CARD_CHARS, (MAX_CHARS - out.length()) / remaining--);
            int text_budget = card_budget - prefix.length() - suffix.length();
            // A card whose prefix and suffix alone use up the budget is skipped entirely instead
            // of being cut.
            if (text_budget < 1) continue;
            String text = prefix + card.guidance().substring(0, Math.min(text_budget,
                    card.guidance().length())) + suffix;
            // Even a trimmed card is appended only if the total stays within MAX_CHARS.
            if (out.length() + text.length() <= MAX_CHARS) out.append(text);
        }
        return out.toString();
    }

    /** The deterministic expansion of the creation request used for reference searches. */
    static String expanded(String request) {
        return ReferenceQuery.of(request).expanded();
    }

    /** Greedy diverse selection: each pick penalizes repeated features and repeated source projects. */
    public static List<Card> select(String request, String family) {
        ReferenceQuery query = ReferenceQuery.of(request, family);
        record Ranked(Card card, ReferenceQuery.Match match) {}
        ArrayList<Ranked> ranked = new ArrayList<>();
        for (Card card : cards()) {
            // Cards whose id starts with ui- pass their own id as their group; other cards pass no
            // groups.
            ReferenceQuery.Match match = query.match(card.topics(), card.id().startsWith("ui-")
                    ? List.of(card.id()) : List.of(), card.id(), ReferenceQuery.Use.CARD);
            if (match.score() > 0) ranked.add(new Ranked(card, match));
        }
        ArrayList<Card> chosen = new ArrayList<>();
        HashSet<String> taken = new HashSet<>();
        HashSet<String> sources = new HashSet<>();
        String interfaceGroup = null;
        while (chosen.size() < MAX_CARDS && !ranked.isEmpty()) {
            Ranked best = null;
            int bestAdjusted = 0;
            for (Ranked candidate : ranked) {
                // After the first grouped card is chosen, cards of other groups are skipped
                // unless the request is a composition.
                if (interfaceGroup != null && !candidate.match().group().isBlank()
                        && !candidate.match().group().equals(interfaceGroup)
                        && !query.composition()) continue;
                int overlap = 0;
                for (String feature : candidate.match().features()) if (taken.contains(feature)) overlap++;
                int source_repeat_penalty = sources.contains(sourceProject(candidate.card())) ? 3 : 0;
                // Each already-covered feature costs 8 and a repeated source project costs 3; a
                // score of 20 with one overlap and a repeated project becomes 9.
                int adjusted = candidate.match().score() - overlap * 8 - source_repeat_penalty;
                // bestAdjusted starts at 0 and ties also need a positive score, so a card reduced
                // to 0 or below is never picked; among equal scores the lower id wins.
                if (adjusted > bestAdjusted || (adjusted == bestAdjusted && adjusted > 0
                        && (best == null || candidate.card().id().compareTo(best.card().id()) < 0))) {
                    best = candidate;
                    bestAdjusted = adjusted;
                }
            }
            // Selection ends early when no remaining card keeps a positive adjusted score.
            if (best == null) break;
            chosen.add(best.card());
            taken.addAll(best.match().features());
            sources.add(sourceProject(best.card()));
            // Only the first grouped card fixes the group; later picks never change it.
            if (!best.match().group().isBlank() && interfaceGroup == null) {
                interfaceGroup = best.match().group();
            }
            ranked.remove(best);
        }
        return List.copyOf(chosen);
    }

    /**
     * Takes the URL up to /blob/, so a URL like .../repo/blob/main/File.java counts as project
     * .../repo; a URL without /blob/ is used whole.
     */
    private static String sourceProject(Card card) {
        // getFirst cannot fail here, because the loader keeps only cards with at least one URL.
        String url = card.sourceUrls().getFirst();
        int blob = url.indexOf("/blob/");
        return blob < 0 ? url : url.substring(0, blob);
    }

    private static List<Card> cards() {
        // Reads the volatile field once without a lock; the synchronized block then checks again
        // so the resource is parsed at most once.
        List<Card> existing = loaded;
        if (existing != null) return existing;
        synchronized (ReferenceLibrary.class) {
            if (loaded != null) return loaded;
            ArrayList<Card> out = new ArrayList<>();
            try (InputStream input = ReferenceLibrary.class.getResourceAsStream(RESOURCE)) {
                if (input != null) {
                    JsonElement root = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                    // Accepts either a bare array or an object with a cards array.
                    JsonArray array = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("cards");
                    if (array != null) for (JsonElement element : array) {
                        try {
                            JsonObject object = element.getAsJsonObject();
                            String id = string(object, "id"), mechanic = string(object, "mechanic");
                            String guidance = guidance(object.get("guidance"));
                            // Non-https URLs are dropped before the emptiness check, so a card
                            // with only such URLs is discarded.
                            List<String> urls = strings(object, "source_urls").stream()
                                    .filter(value -> value.startsWith("https://")).toList();
                            if (!id.isBlank() && !mechanic.isBlank() && !guidance.isBlank() && !urls.isEmpty()) {
                                out.add(new Card(id, strings(object, "topics"), strings(object, "families"),
                                        mechanic, guidance, urls, string(object, "source_commit"), strings(object, "source_paths")));
                            }
                        } catch (RuntimeException ignored) {
                            // One malformed card is skipped.
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable library yields no cards.
            }
            loaded = List.copyOf(out);
            return loaded;
        }
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field); return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
    private static List<String> strings(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonArray()) return List.of();
        ArrayList<String> out = new ArrayList<>();
        for (JsonElement item : value.getAsJsonArray()) if (item.isJsonPrimitive()) out.add(item.getAsString());
        // Returns an immutable copy, so a Card's lists cannot be changed after loading.
        return List.copyOf(out);
    }

    /**
     * Guidance may be a single string or an array of strings joined by newlines; non-primitive
     * array items are skipped, and any other shape gives an empty string.
     */
    private static String guidance(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive()) return value.getAsString();
        if (!value.isJsonArray()) return "";
        ArrayList<String> lines = new ArrayList<>();
        for (JsonElement item : value.getAsJsonArray()) if (item.isJsonPrimitive()) lines.add(item.getAsString());
        return String.join("\n", lines);
    }

    private ReferenceLibrary() {}
}
