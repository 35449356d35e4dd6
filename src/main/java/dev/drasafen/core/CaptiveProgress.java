package dev.drasafen.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One player's Captive ledger, stored as Gson JSON in the player's data. It records which
 * achievements already counted, so a grant is awarded once, and the legacy wish rewards that are
 * still waiting for inventory space.
 */
public final class CaptiveProgress {
    /** An award for one newly counted achievement; ordinal is its 1-based place in the ledger. */
    public record Award(int ordinal) {}

    /** Bounds of a readable ledger; the stored text itself is capped at 60,000 characters. */
    private static final int MAX_EARNED = 4096, MAX_ID = 256;

    /** False until the first baseline recorded the achievements the player already had. */
    public boolean initialized;
    /** Achievement ids in the order they were counted; never holds duplicates. */
    public Set<String> earned = new LinkedHashSet<>();
    /** Legacy rewards not yet delivered, by wish tier. */
    public int shards, crystals, hearts;

    public CaptiveProgress() {}

    /**
     * Records achievements the player already owns without awarding them, and marks the ledger
     * initialized. Safe to repeat: ids already recorded are ignored.
     */
    public void baseline(List<String> ownedIds) {
        for (String id : ownedIds) if (id != null && !id.isBlank() && id.length() <= MAX_ID) earned.add(id);
        initialized = true;
    }

    /**
     * Counts a completed achievement. Returns null when it was already counted; otherwise its
     * award. With legacyReward one wish shard is queued for delivery as well.
     */
    public Award complete(String advancementId, boolean legacyReward) {
        if (advancementId == null || advancementId.isBlank() || advancementId.length() > MAX_ID)
            throw new IllegalArgumentException("Invalid achievement id");
        if (!earned.add(advancementId)) return null;
        if (legacyReward) shards++;
        return new Award(earned.size());
    }

    /**
     * Validates a ledger read from storage and returns it. Gson leaves a missing set as its
     * default but a JSON null as null, and pending counts may be tampered with, so both are
     * rejected rather than repaired.
     */
    public CaptiveProgress checked() {
        if (earned == null || earned.size() > MAX_EARNED || shards < 0 || crystals < 0 || hearts < 0)
            throw new IllegalArgumentException("Invalid Captive ledger");
        for (String id : earned)
            if (id == null || id.isBlank() || id.length() > MAX_ID)
                throw new IllegalArgumentException("Invalid achievement id in Captive ledger");
        return this;
    }
}
