/*
 * Holds two pairs of ByteBuddy advice, Void and Value, chosen by whether the hooked method returns
 * a value. Enter passes the hook key, the receiver and the arguments to PatchDispatcher.head. A
 * non-null result skips the original body and reaches exit through @Advice.Enter, which is the
 * only state the two halves share. Exit then either runs tail hooks on the normal result or, for
 * Value, replaces the result with the skipped-call value.
 */
package dev.drasafen.patch;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * Advice woven into a hooked game method by GamePatches. The code is inlined into the target, so
 * it may only use public members that the target's class loader can see (PatchDispatcher).
 * The hook key arrives through {@link PatchKey}, bound to a constant per installed hook.
 * Exceptions from the advice itself are suppressed: a failing hook must never break the original
 * game method.
 */
public final class PatchAdvice {
    /**
     * For methods returning void. Head hooks may change arguments or cancel the call; tail hooks
     * run after a normal return of a call that was not cancelled.
     */
    public static final class Void {
        /**
         * A non-null result (a PatchDispatcher.Skip) skips the original body. Changed arguments
         * are written back by assigning the array, which ByteBuddy copies into the parameters
         * (unboxing primitives; PatchDispatcher has checked their types).
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@PatchKey String key, @Advice.This(optional = true) Object self,
                @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
            // Each read of args builds a new array, so the hooks edit one copy that is assigned
            // back only when they changed it.
            Object[] values = args;
            // self is null for static methods, since the This binding is optional.
            Object skip = PatchDispatcher.head(key, self, values);
            if (PatchDispatcher.changed(values)) args = values;
            return skip;
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@PatchKey String key, @Advice.This(optional = true) Object self,
                @Advice.AllArguments Object[] args, @Advice.Enter Object skip) {
            // args holds the parameter values as they are at exit, including any a head hook wrote
            // back; a skipped void call just returns with no tail hooks.
            if (skip == null) PatchDispatcher.tail(key, self, args, null);
        }

        private Void() {}
    }

    /**
     * For methods with a return value. A cancelled call returns the hook's cancel value; otherwise
     * tail hooks may replace the result. Primitive results are boxed for the hooks and unboxed on
     * the way back (PatchDispatcher has already coerced them to the method's return type).
     */
    public static final class Value {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@PatchKey String key, @Advice.This(optional = true) Object self,
                @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
            // Each read of args builds a new array, so the hooks edit one copy that is assigned
            // back only when they changed it.
            Object[] values = args;
            Object skip = PatchDispatcher.head(key, self, values);
            if (PatchDispatcher.changed(values)) args = values;
            return skip;
        }

        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@PatchKey String key, @Advice.This(optional = true) Object self,
                @Advice.AllArguments Object[] args, @Advice.Enter Object skip,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object returned) {
            // Assigning returned is what changes the method's result. A skipped call's body never
            // ran, so its default result is replaced by the value PatchDispatcher gives for the
            // skip; otherwise the tail hooks see the real result, and their answer is returned.
            returned = skip != null ? PatchDispatcher.skippedValue(key, skip)
                    : PatchDispatcher.tail(key, self, args, returned);
        }

        private Value() {}
    }

    private PatchAdvice() {}
}
