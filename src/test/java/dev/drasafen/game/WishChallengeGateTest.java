/*
 * Unit tests for WishChallengeGate, which holds one pending wish per owner until two events,
 * generation and trial, settle it. Each call returns an Action: GRANT once both have succeeded in
 * either order, REFUND at once on a generation failure or a stop, and NONE otherwise. A Token made
 * by begin pairs the owner with a session id. Snapshots report the generation state, the trial
 * flag and the outcome. The last test pins that an owner has at most one pending wish and that
 * stale, unknown or null tokens change nothing.
 */
package dev.drasafen.game;

import dev.drasafen.game.WishChallengeGate.Generation;
import dev.drasafen.game.WishChallengeGate.Outcome;
import dev.drasafen.game.WishChallengeGate.Snapshot;
import dev.drasafen.game.WishChallengeGate.Token;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static dev.drasafen.game.WishChallengeGate.Action.*;
import static org.junit.jupiter.api.Assertions.*;

class WishChallengeGateTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from an empty gate.
     */
    private final WishChallengeGate gate = new WishChallengeGate();
    private final UUID owner = UUID.randomUUID();

    @Test
    void grantNeedsGenerationAndTrialInEitherOrderAndIsReleasedOnce() {
        Token first = gate.begin(owner);
        // A repeated generationReady returns NONE again, so duplicate signals are harmless.
        assertEquals(NONE, gate.generationReady(first));
        assertEquals(NONE, gate.generationReady(first));
        assertTrue(gate.snapshot(first).orElseThrow().waitingForTrial());
        assertEquals(GRANT, gate.trialComplete(first));
        // After the grant, further trial or stop calls return NONE, so a granted wish is never
        // refunded.
        assertEquals(NONE, gate.trialComplete(first));
        assertEquals(NONE, gate.stop(first));

        Token second = gate.begin(owner);
        // leaveTrial settles the trial side as well; the wish then waits only for generation, and
        // generationReady grants it.
        assertEquals(NONE, gate.leaveTrial(second));
        assertTrue(gate.snapshot(second).orElseThrow().waitingForGeneration());
        assertEquals(GRANT, gate.generationReady(second));
        assertEquals(new Snapshot(second, Generation.READY, true, Outcome.GRANTED), gate.snapshot(second).orElseThrow());
    }

    @Test
    void failureAndStopRefundAtOnce() {
        Token failed = gate.begin(owner);
        assertEquals(REFUND, gate.generationFailed(failed));
        assertEquals(NONE, gate.trialComplete(failed));
        Snapshot refunded = gate.snapshot(failed).orElseThrow();
        assertEquals(new Snapshot(failed, Generation.FAILED, false, Outcome.REFUNDED), refunded);
        assertFalse(refunded.waitingForTrial() || refunded.waitingForGeneration(), "an outcome ends all waiting");

        Token stopped = gate.begin(owner);
        gate.generationReady(stopped);
        // Once generation is READY a late failure is ignored, but a stop still refunds because the
        // trial had not finished.
        assertEquals(NONE, gate.generationFailed(stopped), "a ready generation cannot fail afterwards");
        assertEquals(REFUND, gate.stop(stopped));
        assertEquals(NONE, gate.trialComplete(stopped));
    }

    @Test
    void oneWishPerOwnerAndStaleTokensAreIgnored() {
        Token first = gate.begin(owner);
        // A second begin for an owner whose wish is pending throws instead of replacing it.
        assertThrows(IllegalStateException.class, () -> gate.begin(owner));
        Token parallel = gate.begin(UUID.randomUUID());
        assertEquals(2, gate.pendingTokens().size());
        gate.stop(first);
        assertFalse(gate.isPending(owner));
        assertEquals(List.of(parallel), gate.pendingTokens());

        Token second = gate.begin(owner);
        // A re-begun wish gets a new session, so the old token no longer addresses it.
        assertNotEquals(first.session(), second.session());
        assertEquals(Optional.empty(), gate.snapshot(first));
        assertEquals(NONE, gate.generationReady(first));
        // The right owner with an unknown session is ignored just like a null token, and the
        // owner's new wish stays pending.
        assertEquals(NONE, gate.stop(new Token(owner, UUID.randomUUID())));
        assertEquals(NONE, gate.stop(null));
        assertTrue(gate.isPending(owner));
    }
}
