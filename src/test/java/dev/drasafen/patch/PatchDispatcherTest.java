/*
 * Tests the dispatcher that runs subscriber hooks at a method's head and at its return. Head hooks
 * run in subscription order, see earlier edits to the argument array, and may cancel. Tail hooks
 * chain a result through one another. A hook that throws, or that produces a value not fitting the
 * target's descriptor, is dropped from every target, and all edits from that call are undone. Each
 * test registers fresh targets in the shared static TARGETS table and removes them afterwards, so
 * hooks never leak between tests.
 */
package dev.drasafen.patch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class PatchDispatcherTest {
    private final List<String> keys = new ArrayList<>();

    /** Runs the given body and records the errors it was dropped for. */
    private static final class Hook implements PatchDispatcher.Subscriber {
        final Consumer<PatchDispatcher.Call> body;
        final List<Throwable> failures = new ArrayList<>();
        int calls;
        Hook(Consumer<PatchDispatcher.Call> body) { this.body = body; }
        /**
         * calls is incremented before the body runs, so a throwing body still counts as one call.
         */
        public void call(PatchDispatcher.Call call) { calls++; body.accept(call); }
        public void failed(Throwable error) { failures.add(error); }
    }

    /**
     * Builds a unique key from the running count and the descriptor; the first target of "(I)Z" is
     * "test:0:(I)Z". It registers the key with this class's loader, so descriptor types can be
     * resolved, and remembers it for cleanup.
     */
    private String target(String descriptor) {
        String key = "test:" + keys.size() + ":" + descriptor;
        keys.add(key);
        PatchDispatcher.TARGETS.put(key, new PatchDispatcher.Target(key, descriptor, getClass().getClassLoader()));
        return key;
    }

    private static Hook hook(String key, String at, Consumer<PatchDispatcher.Call> body) {
        Hook hook = new Hook(body);
        PatchDispatcher.subscribe(key, at, hook);
        return hook;
    }

    @AfterEach
    void forgetTargets() { keys.forEach(PatchDispatcher.TARGETS::remove); }

    @Test
    void headHooksEditArgumentsInTurnAndMayCancel() {
        String key = target("(ILjava/lang/String;)Ljava/lang/CharSequence;");
        // The first hook sets argument 0 to 5. The second sees 5, then cancels with "v", so the
        // third hook never runs.
        hook(key, "head", c -> c.args[0] = 5);
        List<Object> seen = new ArrayList<>();
        hook(key, "head", c -> { seen.add(c.args[0]); c.cancelled = true; c.cancelValue = "v"; });
        Hook after = hook(key, "head", c -> {});
        Object[] args = {1, "x"};
        // A cancelled head returns a skip token, and skippedValue turns that token back into the
        // value the method should return.
        Object skip = PatchDispatcher.head(key, null, args);
        assertEquals("v", PatchDispatcher.skippedValue(key, skip));
        assertEquals(List.of(5), seen);
        assertArrayEquals(new Object[]{5, "x"}, args);
        assertEquals(0, after.calls);
        // changed reports the edit once and then clears it, so the second call is false.
        assertTrue(PatchDispatcher.changed(args));
        assertFalse(PatchDispatcher.changed(args), "read-and-clear");

        String procedure = target("(Ljava/lang/String;)V");
        // On a void descriptor the cancel value is discarded, giving Skip(null). Replacing "y"
        // with an equal but distinct String does not count as a change.
        hook(procedure, "head", c -> { c.args[0] = new String("y"); c.cancelled = true; c.cancelValue = "ignored"; });
        assertEquals(new PatchDispatcher.Skip(null), PatchDispatcher.head(procedure, null, new Object[]{"y"}));
        assertFalse(PatchDispatcher.changed(null), "an equal replacement is no change");
        // An unregistered key yields null: there is nothing to run and nothing to skip.
        assertNull(PatchDispatcher.head("test:unknown", null, new Object[0]));
    }

    @Test
    void aFailingHookIsDroppedEverywhereAndEveryEditIsUndone() {
        String key = target("(I)Z"), other = target("(I)Ljava/lang/String;");
        hook(key, "head", c -> c.args[0] = 7);
        RuntimeException boom = new RuntimeException("boom");
        Hook bad = hook(key, "head", c -> { throw boom; });
        // The same failing hook is also subscribed to another target's return, to show that
        // dropping it is global.
        PatchDispatcher.subscribe(other, "return", bad);
        List<Object> seen = new ArrayList<>();
        hook(key, "head", c -> seen.add(c.args[0]));
        Object[] args = {1};
        // The middle hook throws, so the earlier edit from 1 to 7 is rolled back before the last
        // hook runs. Nothing cancelled, so head returns null.
        assertNull(PatchDispatcher.head(key, null, args));
        assertEquals(List.of(boom), bad.failures);
        assertEquals(List.of(1), seen, "the earlier hook's edit was rolled back too");
        assertArrayEquals(new Object[]{1}, args);
        assertFalse(PatchDispatcher.changed(args));
        assertEquals(List.of(), PatchDispatcher.TARGETS.get(other).tail);

        String typed = target("(I)Z");
        // A String, a Long and null each fail to fit the int parameter of "(I)Z". Each new hook
        // fails with IllegalArgumentException, and args stays {1}.
        for (Object wrong : new Object[]{"text", 2L, null}) {
            Hook badArgument = hook(typed, "head", c -> c.args[0] = wrong);
            assertNull(PatchDispatcher.head(typed, null, args));
            assertArrayEquals(new Object[]{1}, args);
            assertInstanceOf(IllegalArgumentException.class, badArgument.failures.getFirst());
        }
        // A cancel value of 1 does not fit the boolean return, so this hook is dropped and the
        // next hook's cancel with true is the result.
        Hook badCancel = hook(typed, "head", c -> { c.cancelled = true; c.cancelValue = 1; });
        hook(typed, "head", c -> { c.cancelled = true; c.cancelValue = true; });
        assertEquals(new PatchDispatcher.Skip(true), PatchDispatcher.head(typed, null, new Object[]{3}));
        assertEquals(1, badCancel.failures.size());
    }

    @Test
    void tailChainsResultsAndDropsHooksReturningTheWrongType() {
        String key = target("(I)Ljava/lang/String;");
        List<Object> seenArgs = new ArrayList<>();
        // This hook edits its own copy of the argument to 9, yet the third hook still sees 1.
        hook(key, "return", c -> { c.args[0] = 9; c.result = c.result + "a"; });
        // Returning an Integer for a String result drops this hook after its only call, so both
        // tail calls give "x" + "a" + "b".
        Hook bad = hook(key, "return", c -> c.result = 5);
        hook(key, "return", c -> { seenArgs.add(c.args[0]); c.result = c.result + "b"; });
        Object[] args = {1};
        assertEquals("xab", PatchDispatcher.tail(key, null, args, "x"));
        assertEquals("xab", PatchDispatcher.tail(key, null, args, "x"));
        assertEquals(List.of(1, 1), seenArgs, "each tail hook gets its own copy of the arguments");
        assertEquals(1, bad.calls);

        String chars = target("()C"), nullable = target("()Ljava/lang/Object;"), unknown = target("(Lno/Such;)Lno/Such;"), procedure = target("()V");
        String small = target("()B"); // any Number is narrowed to the primitive return type
        // The Long 300 is narrowed to a byte: 300 - 256 = 44.
        hook(small, "tail", c -> c.result = 300L);
        assertEquals((byte) 44, PatchDispatcher.tail(small, null, new Object[0], (byte) 0));
        // An Integer is not accepted for a char return, so the hook is dropped and the original
        // 'z' stands.
        Hook badChar = hook(chars, "tail", c -> c.result = 65);
        assertEquals('z', PatchDispatcher.tail(chars, null, new Object[0], 'z'));
        assertEquals(1, badChar.failures.size());
        // Null is accepted for a reference return type.
        hook(nullable, "tail", c -> c.result = null);
        assertNull(PatchDispatcher.tail(nullable, null, new Object[0], "x"));
        hook(unknown, "tail", c -> c.result = 42); // an unresolvable class reads as Object
        assertEquals(42, PatchDispatcher.tail(unknown, null, new Object[]{null}, "x"));
        // A void target ignores the hook's result and returns the value passed in.
        hook(procedure, "tail", c -> c.result = "ignored");
        assertEquals("kept", PatchDispatcher.tail(procedure, null, new Object[0], "kept"));
    }

    @Test
    void nestedCallsForTheSameKeySkipHooksAndSubscriptionsAreUnique() {
        String key = target("(I)Ljava/lang/String;");
        List<Object> inner = new ArrayList<>();
        // The nested head call for the same key runs no hooks and returns null. The nested tail
        // call below returns its own value, "inner", unchanged.
        Hook head = hook(key, "head", c -> inner.add(PatchDispatcher.head(key, null, new Object[]{2})));
        hook(key, "tail", c -> inner.add(PatchDispatcher.tail(key, null, new Object[]{2}, "inner")));
        // Subscribing the same hook a second time adds no second entry: two outer head calls bring
        // calls to 2, not 4.
        PatchDispatcher.subscribe(key, "head", head);
        PatchDispatcher.head(key, null, new Object[]{1});
        assertEquals("outer", PatchDispatcher.tail(key, null, new Object[]{1}, "outer"));
        assertEquals(Arrays.asList(null, "inner"), inner);
        PatchDispatcher.head(key, null, new Object[]{1});
        assertEquals(2, head.calls);
        // After unsubscribing, a further head call leaves calls at 2.
        PatchDispatcher.unsubscribe(head);
        PatchDispatcher.head(key, null, new Object[]{1});
        assertEquals(2, head.calls);
    }
}
