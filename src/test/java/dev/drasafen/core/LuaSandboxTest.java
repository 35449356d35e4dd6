package dev.drasafen.core;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

import static org.junit.jupiter.api.Assertions.*;

class LuaSandboxTest {
    private static boolean run(String source, String event, LuaTable api, LuaTable context) {
        return LuaSandbox.invoke(new ScriptProgram(1, source, "", 1, List.of(0.5, 0.5, 0.5)), event, api, context);
    }

    private static boolean run(String source) { return run(source, "on_use", new LuaTable(), new LuaTable()); }

    @Test
    void handlerRunsInFreshGlobalsWithoutHostLibraries() {
        String source = """
                uses = (uses or 0) + 1
                function on_use(api, c)
                  api.seen = c.n * 2
                  api.uses = uses
                  return io == nil and os == nil and load == nil and require == nil and debug == nil
                end""";
        LuaTable api = new LuaTable(), context = new LuaTable();
        context.set("n", 21);
        assertTrue(run(source, "on_use", api, context));
        assertTrue(run(source, "on_use", api, context));
        assertEquals(42, api.get("seen").toint());
        assertEquals(1, api.get("uses").toint(), "globals must not survive from one event to the next");
        assertFalse(run(source, "on_tick", api, context));
        assertFalse(run("function on_use() return nil end"));
    }

    @Test
    void luaErrorsReachTheCallerWithoutTraceback() {
        LuaError error = assertThrows(LuaError.class, () -> run("function on_use()\n error('broken gear')\nend"));
        assertTrue(error.getMessage().contains("broken gear"), error.getMessage());
        assertFalse(error.getMessage().contains("traceback"), error.getMessage());
        assertThrows(IllegalArgumentException.class, () -> LuaSandbox.compile("function on_use("));
        assertThrows(IllegalArgumentException.class, () -> LuaSandbox.compile("\u001bLua"));
    }

    @Test
    void budgetStopsEndlessWorkEvenInsidePcall() {
        assertTrue(run("function on_use() local n = 0 for i = 1, 10000 do n = n + i end return n > 0 end"));
        for (String endless : new String[]{
                "function on_use() while true do end end",
                "function on_use() while true do pcall(function() while true do end end) end end",
                "local function f() return f() + 1 end function on_use() return f() end",
                "function on_use() return string.rep('x', 70000) end"})
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(LuaError.class, () -> run(endless)), endless);
    }
}
