/*
 * Routes intercepted method calls to subscribers registered under a target key, in two phases:
 * head runs before the method body and tail runs on its return. The head subscribers share the
 * live argument array, so they may rewrite arguments or cancel the call with a replacement value.
 * A cancel comes back as a Skip, and changed() then reports, once, whether the arguments differ.
 * The tail subscribers pass the result along one to the next. A per-thread set of active keys
 * stops a key from dispatching again inside itself, and any subscriber that throws or yields a
 * mistyped value is removed from every target.
 */
package dev.drasafen.patch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

public final class PatchDispatcher {
    /**
     * If call throws, the subscriber is first removed from all targets and then given the error
     * through failed; anything failed itself throws is swallowed.
     */
    public interface Subscriber {
        void call(Call call) throws Throwable;
        void failed(Throwable error);
    }

    /**
     * A fresh Call is made per subscriber; at is "head" or "return". In head, args is the live
     * array, so writes change the real arguments; in tail it is a copy. Only tail reads result,
     * and only head reads cancelled and cancelValue.
     */
    public static final class Call {
        public final String key;
        public final String at;
        public final Object self;
        public final Object[] args;
        public Object result;
        public boolean cancelled;
        public Object cancelValue;
        Call(String key, String at, Object self, Object[] args, Object result) { this.key = key; this.at = at; this.self = self; this.args = args; this.result = result; }
    }

    /**
     * Wrapping the cancel value lets a null return from head mean "proceed" while a cancel can
     * still carry null.
     */
    public record Skip(Object value) {}
    /**
     * The head and tail lists are immutable snapshots replaced under this object's lock, so
     * dispatch iterates them without locking. Parameter and return classes are resolved lazily
     * from the descriptor with the target's loader, without initialising them. A class that cannot
     * be found resolves to Object, so checks against it accept any reference; arrays load by names
     * like "[Ljava.lang.String;".
     */
    static final class Target { final String key, descriptor; final ClassLoader loader; volatile List<Subscriber> head = List.of(), tail = List.of(); private Class<?>[] params; private Class<?> returns; Target(String key, String descriptor, ClassLoader loader) { this.key = key; this.descriptor = descriptor; this.loader = loader; } synchronized Class<?>[] params() { if (params == null) { Type[] types = Type.getArgumentTypes(descriptor); params = new Class[types.length]; for (int i = 0; i < types.length; i++) params[i] = type(types[i]); } return params; } synchronized Class<?> returns() { if (returns == null) returns = type(Type.getReturnType(descriptor)); return returns; } private Class<?> type(Type t) { return switch (t.getSort()) { case Type.VOID -> void.class; case Type.BOOLEAN -> boolean.class; case Type.CHAR -> char.class; case Type.BYTE -> byte.class; case Type.SHORT -> short.class; case Type.INT -> int.class; case Type.FLOAT -> float.class; case Type.LONG -> long.class; case Type.DOUBLE -> double.class; default -> { try { yield Class.forName(t.getSort() == Type.ARRAY ? t.getDescriptor().replace('/', '.') : t.getClassName(), false, loader); } catch (ClassNotFoundException e) { yield Object.class; } } }; } }
    /**
     * Keys missing here make subscribe a no-op and make head and tail pass through.
     */
    static final Map<String, Target> TARGETS = new ConcurrentHashMap<>();
    /**
     * Sentinel for a failed coercion, kept distinct from null because null is a valid reference
     * result.
     */
    private static final Object INVALID = new Object();
    /**
     * Keys whose dispatch is in progress on this thread.
     */
    private static final ThreadLocal<Set<String>> ACTIVE = ThreadLocal.withInitial(HashSet::new);
    /**
     * One-slot per-thread flag that head writes and changed() reads and clears.
     */
    private static final ThreadLocal<boolean[]> CHANGED = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * Any at other than "head" subscribes to tail; subscribing the same subscriber twice to one
     * list has no effect.
     */
    static void subscribe(String key, String at, Subscriber s) {
        Target t = TARGETS.get(key);
        if (t != null)
            synchronized (t) { if (at.equals("head")) t.head = append(t.head, s); else t.tail = append(t.tail, s); }
    }
    public static void unsubscribe(Subscriber s) {
        for (Target t : TARGETS.values())
            synchronized (t) { t.head = without(t.head, s); t.tail = without(t.tail, s); }
    }
    /**
     * Copy-on-write: builds a new immutable list so iterations already running keep their old
     * snapshot.
     */
    private static List<Subscriber> append(List<Subscriber> l, Subscriber s) { ArrayList<Subscriber> n = new ArrayList<>(l); if (!n.contains(s)) n.add(s); return List.copyOf(n); }
    private static List<Subscriber> without(List<Subscriber> l, Subscriber s) { if (!l.contains(s)) return l; ArrayList<Subscriber> n = new ArrayList<>(l); n.remove(s); return List.copyOf(n); }
    /**
     * The argument is unused; a second call right after returns false because the flag is reset.
     */
    public static boolean changed(Object[] ignored) { boolean[] c = CHANGED.get(); boolean v = c[0]; c[0] = false; return v; }

    public static Object head(String key, Object self, Object[] args) {
        // Cleared first so every early return leaves changed() false.
        CHANGED.get()[0] = false;
        // If this key is already dispatching on this thread, the nested call runs with no hooks.
        Target t = TARGETS.get(key); if (t == null || t.head.isEmpty()) return null; Set<String> active = ACTIVE.get(); if (!active.add(key)) return null;
        // Shallow snapshot used to undo a failed subscriber's writes and to detect changes.
        Object[] original = args.clone();
        try {
            for (Subscriber s : t.head) {
                Call call = new Call(key, "head", self, args, null);
                boolean ok = run(t, s, call);
                // Argument types are checked only after a subscriber succeeds; a wrong type drops
                // that subscriber like a throw would.
                if (ok && !validArguments(t, args)) { fail(t, s, new IllegalArgumentException("A hook set an argument to the wrong type")); ok = false; }
                if (!ok) {
                    // Undo this subscriber's writes, then let the remaining subscribers run.
                    System.arraycopy(original, 0, args, 0, args.length);
                    continue;
                }
                if (call.cancelled) {
                    Object value = t.returns() == void.class ? null : coerce(t, call.cancelValue);
                    // A cancel value of the wrong type is undone and dropped, and the loop goes on
                    // as if it had not cancelled.
                    if (value == INVALID) { System.arraycopy(original, 0, args, 0, args.length); fail(t, s, new IllegalArgumentException("cancel() value does not match return type " + t.returns().getName())); continue; }
                    // Arrays.equals uses element equals, so swapping in an equal value counts as
                    // unchanged.
                    CHANGED.get()[0] = !Arrays.equals(original, args);
                    return new Skip(value);
                }
            }
            CHANGED.get()[0] = !Arrays.equals(original, args);
            return null;
        } catch (Throwable hostError) {
            System.arraycopy(original, 0, args, 0, args.length);
            CHANGED.get()[0] = false;
            return null;
        } finally { active.remove(key); }
    }
    /**
     * The key is ignored; anything that is not a Skip yields null.
     */
    public static Object skippedValue(String key, Object skip) { return skip instanceof Skip s ? s.value() : null; }

    /**
     * Each subscriber sees the result left by the one before it, e.g. original 5, first sets 7,
     * second is handed 7; if a later subscriber fails, 7 stands.
     */
    public static Object tail(String key, Object self, Object[] args, Object result) {
        Target t = TARGETS.get(key); if (t == null || t.tail.isEmpty()) return result; Set<String> active = ACTIVE.get(); if (!active.add(key)) return result; Object current = result;
        try {
            for (Subscriber s : t.tail) {
                Call call = new Call(key, "return", self, args.clone(), current);
                // For void targets the subscribers still run, but their result is ignored.
                if (!run(t, s, call) || t.returns() == void.class) continue;
                // Numeric results are converted, e.g. an int method given 3.9 returns 3 through
                // intValue.
                Object value = coerce(t, call.result);
                if (value == INVALID) fail(t, s, new IllegalArgumentException("Return value does not match " + t.returns().getName()));
                else current = value;
            }
            return current;
        } catch (Throwable hostError) { return result; }
        finally { active.remove(key); }
    }
    private static boolean run(Target t, Subscriber s, Call call) { try { s.call(call); return true; } catch (Throwable error) { fail(t, s, error); return false; } }
    /**
     * Unsubscribing before the callback means the subscriber is already removed when failed runs.
     */
    private static void fail(Target t, Subscriber s, Throwable error) { unsubscribe(s); try { s.failed(error); } catch (Throwable ignored) {} }

    /**
     * Primitive slots need a non-null value of the exact wrapper, so an int slot rejects a Long;
     * reference slots accept null.
     */
    private static boolean validArguments(Target t, Object[] args) { Class<?>[] params = t.params(); if (params.length != args.length) return false; for (int i = 0; i < params.length; i++) { Class<?> p = params[i]; Object a = args[i]; if (p.isPrimitive()) { if (a == null || !box(p).isInstance(a)) return false; } else if (a != null && !p.isInstance(a)) return false; } return true; }
    /**
     * Boolean and char returns need their exact wrapper, any Number converts to the numeric type,
     * and reference returns accept null or an instance; the final numeric branch covers byte.
     */
    private static Object coerce(Target t, Object value) { Class<?> r = t.returns(); if (r == void.class) return null; if (!r.isPrimitive()) return value == null || r.isInstance(value) ? value : INVALID; if (r == boolean.class) return value instanceof Boolean ? value : INVALID; if (r == char.class) return value instanceof Character ? value : INVALID; if (value instanceof Number n) return r == int.class ? (Object) n.intValue() : r == long.class ? (Object) n.longValue() : r == float.class ? (Object) n.floatValue() : r == double.class ? (Object) n.doubleValue() : r == short.class ? (Object) n.shortValue() : (Object) n.byteValue(); return INVALID; }
    /**
     * Called only with primitive parameter types, so the last branch covers byte.
     */
    private static Class<?> box(Class<?> p) { return p == int.class ? Integer.class : p == long.class ? Long.class : p == float.class ? Float.class : p == double.class ? Double.class : p == boolean.class ? Boolean.class : p == char.class ? Character.class : p == short.class ? Short.class : Byte.class; }
    private PatchDispatcher() {}
}
