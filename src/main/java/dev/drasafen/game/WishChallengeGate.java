/*
 * Tracks one wish per owner, keyed by owner UUID, and each wish waits on two separate signals: a
 * generation result and a finished trial. A caller starts a wish with begin, keeps the returned
 * token, and reports each event with that token. An event method returns GRANT once generation is
 * READY and the trial is done, REFUND when generation fails or the wish is stopped, and NONE
 * otherwise. Once an outcome is set, the entry ignores every later event, so a wish yields at most
 * one GRANT or REFUND. All public methods synchronize on the instance.
 */
package dev.drasafen.game;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Serializes one pending wish per owner and releases output only when both gates pass. */
public final class WishChallengeGate {
    public enum Generation { PENDING, READY, FAILED }
    public enum Outcome { PENDING, GRANTED, REFUNDED }
    public enum Action { NONE, GRANT, REFUND }

    /** A token identifies the current session without exposing mutable state. */
    public record Token(UUID owner, UUID session) {
        public Token { Objects.requireNonNull(owner, "owner"); Objects.requireNonNull(session, "session"); }
    }

    /**
     * An immutable copy of an entry, so callers can read a wish's progress without holding the
     * lock.
     */
    public record Snapshot(Token token, Generation generation, boolean trialDone, Outcome outcome) {
        public boolean terminal() { return outcome != Outcome.PENDING; }
        public boolean waitingForGeneration() { return !terminal() && generation == Generation.PENDING; }
        public boolean waitingForTrial() { return !terminal() && !trialDone; }
    }

    private static final class Entry {
        final Token token;
        Generation generation = Generation.PENDING;
        boolean trialDone;
        Outcome outcome = Outcome.PENDING;
        Entry(Token token) { this.token = token; }
        Snapshot snapshot() { return new Snapshot(token, generation, trialDone, outcome); }
    }

    /**
     * Holds the latest wish for each owner, finished ones included. The shown code never removes
     * an entry; only begin replaces one.
     */
    private final Map<UUID, Entry> wishes = new HashMap<>();

    public synchronized Token begin(UUID owner) {
        Objects.requireNonNull(owner, "owner");
        Entry previous = wishes.get(owner);
        // A finished wish does not block a new one; its entry is simply overwritten below.
        if (previous != null && previous.outcome == Outcome.PENDING)
            throw new IllegalStateException("This owner already has a pending wish");
        // Draws session ids until one differs from the previous session, so a token kept from the
        // old wish can never match the new entry in current().
        UUID session;
        do session = UUID.randomUUID();
        while (previous != null && previous.token.session().equals(session));
        Token token = new Token(owner, session);
        wishes.put(owner, new Entry(token));
        return token;
    }

    public synchronized Action generationReady(Token token) {
        Entry entry = pending(token);
        // A repeated ready report, or one that comes after a failure, changes nothing and returns
        // NONE.
        if (entry == null || entry.generation != Generation.PENDING) return Action.NONE;
        entry.generation = Generation.READY;
        return releaseIfReady(entry);
    }

    public synchronized Action generationFailed(Token token) {
        Entry entry = pending(token);
        if (entry == null || entry.generation != Generation.PENDING) return Action.NONE;
        entry.generation = Generation.FAILED;
        return finish(entry, Outcome.REFUNDED, Action.REFUND);
    }

    public synchronized Action trialComplete(Token token) {
        Entry entry = pending(token);
        // A trial that ends before generation is remembered. For example, trialComplete returns
        // NONE and a later generationReady returns GRANT.
        if (entry == null || entry.trialDone) return Action.NONE;
        entry.trialDone = true;
        return releaseIfReady(entry);
    }

    /**
     * Leaving the trial counts the same as completing it, so generation alone then decides between
     * grant and refund.
     */
    public synchronized Action leaveTrial(Token token) { return trialComplete(token); }

    /**
     * Refunds a pending wish whatever its progress, including one that is READY but still waiting
     * on its trial.
     */
    public synchronized Action stop(Token token) {
        Entry entry = pending(token);
        return entry == null ? Action.NONE : finish(entry, Outcome.REFUNDED, Action.REFUND);
    }

    public synchronized Optional<Snapshot> snapshot(Token token) {
        Entry entry = current(token);
        return entry == null ? Optional.empty() : Optional.of(entry.snapshot());
    }

    public synchronized List<Token> pendingTokens() {
        return wishes.values().stream()
                .filter(entry -> entry.outcome == Outcome.PENDING)
                .map(entry -> entry.token)
                .toList();
    }

    public synchronized boolean isPending(UUID owner) {
        Entry entry = wishes.get(owner);
        return entry != null && entry.outcome == Outcome.PENDING;
    }

    private Entry current(Token token) {
        if (token == null) return null;
        Entry entry = wishes.get(token.owner());
        // Record equality compares both owner and session, so a stale token from the same owner
        // resolves to null.
        return entry != null && entry.token.equals(token) ? entry : null;
    }

    private Entry pending(Token token) {
        Entry entry = current(token);
        return entry != null && entry.outcome == Outcome.PENDING ? entry : null;
    }

    private static Action releaseIfReady(Entry entry) {
        return entry.generation == Generation.READY && entry.trialDone
                ? finish(entry, Outcome.GRANTED, Action.GRANT)
                : Action.NONE;
    }

    private static Action finish(Entry entry, Outcome outcome, Action action) {
        entry.outcome = outcome;
        return action;
    }
}
