/*
 * Compiles Lua behavior programs once and runs each event in isolated globals. compile() and
 * invoke() both go through prototype(), which keeps a least-recently-used cache of compiled
 * Prototypes keyed by source text, guarded together with the library-free COMPILER by the COMPILED
 * lock. invoke() instantiates that prototype in new globals from sandbox(), runs the chunk so it
 * defines its handlers, then calls the one named by the event. A Budget count hook, installed
 * through DebugLib before the debug table is removed, throws Overrun past the instruction or time
 * limit. The static block runs once per JVM and points every string's methods at the bounded
 * Repeat.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseMathLib;

/**
 * Runs API-1 (Lua) behavior programs. A program is a chunk that defines global functions named
 * after events, for example {@code function on_use(api, c) ... return true end}; each handler
 * receives the game API table and the event context built by the caller and returns true when it
 * handled the event.
 *
 * <p>Every event runs in fresh globals holding only pure libraries (base without file loading or
 * printing, string, table, math, bit32): no io, os, luajava, package/require, load, debug or
 * coroutine. Nothing survives from one event to the next except what the API stores. The game
 * operation budget is the caller's; this class adds an instruction budget, so a loop that never
 * ends fails the event instead of freezing the server thread. Every failure reaches the caller as
 * a RuntimeException (LuaError).
 */
public final class LuaSandbox {
    /** Lua VM instructions per event, the same step count the Java runtime allows a callback. */
    private static final int INSTRUCTIONS = 100_000;
    /** Hard wall-clock stop per event, checked with the instruction hook. */
    private static final long MAX_NANOS = 1_000_000_000L;
    /** Hook granularity: the budget is checked every this many instructions. */
    private static final int HOOK_EVERY = 1_000;
    /** Longest string string.rep may build; other strings grow only one step per instruction. */
    private static final int MAX_REP = 65_536;
    /** Compiled chunks by source, in access order; compiling is far slower than instantiating. */
    private static final int CACHE = 64;
    /**
     * With access order on, each get moves an entry to the end, so the first key in iteration is
     * the least recently used and is the one evicted.
     */
    private static final Map<String, Prototype> COMPILED = new LinkedHashMap<>(32, .75f, true);
    /** Compile-only globals: no libraries, just the compiler. Guarded by COMPILED. */
    private static final Globals COMPILER = new Globals();

    static {
        LuaC.install(COMPILER);
        // The string metatable is JVM-wide. Its methods ("x"):rep(...) come from a private table
        // that no script can reach or change; StringLib only installs one when none exists.
        Globals shared = base();
        LuaTable methods = shared.get("string").checktable();
        methods.set("rep", new Repeat());
        // The metatable's __index is that methods table, so s:rep(n) calls Repeat; sandbox() hides
        // string metatables from getmetatable, so no script receives this table.
        LuaString.s_metatable = LuaValue.tableOf(new LuaValue[]{LuaValue.INDEX, methods});
    }

    /** Compiles without running; throws IllegalArgumentException when the source is not valid Lua. */
    public static void compile(String source) {
        try {
            // A successful compile also fills the cache, so a later invoke of the same source
            // skips compiling.
            prototype(source);
        } catch (LuaError error) {
            throw new IllegalArgumentException("Lua program does not compile: " + error.getMessage(), error);
        }
    }

    /**
     * Runs the program's chunk in fresh sandbox globals, then calls the global function named
     * event with (api, context). Returns false when the program has no handler for the event,
     * otherwise whether the handler returned a true value.
     */
    public static boolean invoke(ScriptProgram program, String event, LuaTable api, LuaTable context) {
        // These checks come first, so a missing program, source or event returns false without
        // compiling anything.
        if (program == null || program.source() == null || event == null) return false;
        Prototype prototype = prototype(program.source());
        // New globals per call, so globals a chunk sets during one event are gone by the next. The
        // Budget is created in sandbox(), so its count and clock cover both the chunk run and the
        // handler.
        Globals globals = sandbox();
        try {
            new LuaClosure(prototype, globals).call();
            // rawget ignores any metatable a chunk put on its globals, so only a function actually
            // stored under the event name counts.
            LuaValue handler = globals.rawget(event);
            if (!handler.isfunction()) return false;
            // Lua truth: only nil and false are false, so a handler returning 0 or an empty string
            // has handled the event.
            return handler.call(api, context).toboolean();
        } catch (LuaError error) {
            // With the debug library loaded luaj appends a multi-line stack traceback; the player
            // and the stored _ic_error only need the first part ("program:3 message").
            String message = error.getMessage();
            // Example: "program:3: boom\nstack traceback:\n..." becomes "program:3: boom"; a
            // message with no traceback is rethrown as the same object.
            int trace = message == null ? -1 : message.indexOf("\nstack traceback:");
            if (trace < 0) throw error;
            throw new LuaError(message.substring(0, trace).strip());
        } catch (Overrun overrun) {
            throw new LuaError("Behavior ran too long in one event (a loop that never ends?)");
        } catch (StackOverflowError deep) {
            throw new LuaError("Behavior recursed too deeply");
        }
    }

    private static Prototype prototype(String source) {
        if (source == null || source.isBlank()) throw new LuaError("Lua program is empty");
        // Text only: precompiled bytecode starts with ESC and could bypass the compiler's checks.
        if (source.charAt(0) == '\u001b') throw new LuaError("Precompiled Lua is not accepted");
        // One lock covers both the cache and COMPILER, which every thread shares.
        synchronized (COMPILED) {
            Prototype known = COMPILED.get(source);
            if (known != null) return known;
            Prototype compiled;
            try {
                compiled = COMPILER.compilePrototype(new StringReader(source), "program");
            } catch (IOException e) {
                throw new LuaError("Cannot read Lua program");
            }
            COMPILED.put(source, compiled);
            // Example: when a 65th distinct source is added, the least recently used one is
            // dropped, keeping 64.
            if (COMPILED.size() > CACHE) COMPILED.remove(COMPILED.keySet().iterator().next());
            return compiled;
        }
    }

    /** Pure libraries only. PackageLib is loaded because the others register in package.loaded. */
    private static Globals base() {
        Globals globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new JseMathLib());
        return globals;
    }

    private static Globals sandbox() {
        Globals globals = base();
        // DebugLib enables the instruction hook; the library table itself is removed below, so a
        // script can neither see nor clear the hook.
        globals.load(new DebugLib());
        // sethook is taken before the loop below clears debug, because afterwards no global leads
        // to it.
        LuaValue sethook = globals.get("debug").get("sethook");
        // Setting a name that was never loaded leaves it nil, so io, os, luajava and coroutine can
        // be listed although base() does not load them.
        for (String name : new String[]{"debug", "package", "require", "module", "dofile", "loadfile",
                "load", "loadstring", "collectgarbage", "print", "io", "os", "luajava", "coroutine"})
            globals.set(name, LuaValue.NIL);
        // The per-event string table gets its own Repeat too, so string.rep(s, n) is bounded like
        // s:rep(n).
        globals.get("string").checktable().set("rep", new Repeat());
        // Strings share the JVM-wide metatable; hiding it keeps scripts from editing string methods.
        LuaValue getmetatable = globals.get("getmetatable");
        // Strings get nil; any other value goes to the original getmetatable captured above, so
        // its usual rules still apply.
        globals.set("getmetatable", new OneArgFunction() {
            @Override public LuaValue call(LuaValue value) {
                return value.type() == LuaValue.TSTRING ? LuaValue.NIL : getmetatable.call(value);
            }
        });
        // An empty mask asks for no call, return or line events, only the count event every
        // HOOK_EVERY instructions.
        sethook.invoke(LuaValue.varargsOf(new LuaValue[]{new Budget(), LuaValue.EMPTYSTRING, LuaValue.valueOf(HOOK_EVERY)}));
        return globals;
    }

    /** Count hook: called every HOOK_EVERY instructions of this event's thread state. */
    private static final class Budget extends TwoArgFunction {
        private final long started = System.nanoTime();
        private int hooks;

        /**
         * Example: with 100,000 and 1,000, the 101st call, at about 101,000 instructions, throws.
         * The clock is only read when the hook fires.
         */
        @Override public LuaValue call(LuaValue type, LuaValue line) {
            // An Error, not a LuaError: pcall catches LuaError and Exception, so a script cannot
            // swallow the stop and keep looping. invoke() turns it back into a LuaError.
            if (++hooks * (long) HOOK_EVERY > INSTRUCTIONS || System.nanoTime() - started > MAX_NANOS)
                throw new Overrun();
            return LuaValue.NIL;
        }
    }

    private static final class Overrun extends Error {
        Overrun() { super("Lua instruction budget exhausted", null, false, false); }
    }

    /** string.rep with a bounded result; the library version could fill the heap in one call. */
    private static final class Repeat extends VarArgFunction {
        @Override public Varargs invoke(Varargs args) {
            LuaString text = args.checkstring(1);
            int count = args.checkint(2);
            LuaString separator = args.optstring(3, LuaValue.EMPTYSTRING);
            // Zero or negative counts, and an empty text with an empty separator, give an empty
            // string at once, so string.rep("", n) never loops.
            if (count <= 0 || text.length() + separator.length() == 0) return LuaValue.EMPTYSTRING;
            // Counted in long so a big count cannot overflow int before the limit check: ("ab", 3,
            // ",") gives 2*3 + 1*2 = 8 bytes, "ab,ab,ab".
            long length = (long) text.length() * count + (long) separator.length() * (count - 1);
            if (length > MAX_REP) throw new LuaError("string.rep result longer than " + MAX_REP + " characters");
            // Works on bytes, as Lua strings do, so binary text is repeated unchanged.
            byte[] out = new byte[(int) length];
            int at = 0;
            for (int i = 0; i < count; i++) {
                if (i > 0) { separator.copyInto(0, out, at, separator.length()); at += separator.length(); }
                text.copyInto(0, out, at, text.length());
                at += text.length();
            }
            return LuaString.valueUsing(out);
        }
    }

    private LuaSandbox() {}
}
