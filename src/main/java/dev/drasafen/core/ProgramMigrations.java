/*
 * Swaps a stored ScriptProgram for a replacement from a bundled JSON table when the program's id
 * and the hashes of its sources match an entry. The table is read once at class initialisation,
 * and `upgrade` only reads it after that.
 */
package dev.drasafen.core;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class ProgramMigrations {
    private record Entry(String id, String sourceHash, String clientHash, ScriptProgram program) {}
    private static final List<Entry> ENTRIES = load();

    /**
     * A missing resource gives an empty table, so `upgrade` then returns every program unchanged.
     * A resource that cannot be read or parsed fails class initialisation.
     */
    private static List<Entry> load() {
        try (InputStream in = ProgramMigrations.class.getResourceAsStream("/data/drasafen/migrations/native-26.3.json")) {
            if (in == null) return List.of();
            return List.of(new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Entry[].class));
        } catch (Exception e) { throw new IllegalStateException("Cannot read native program migrations", e); }
    }

    /**
     * A match needs the id, the source hash and the client-source hash all to be equal, with a
     * null client source hashed as "". The first matching entry wins, and null programs or sources
     * pass through as they are.
     */
    static ScriptProgram upgrade(String id, ScriptProgram program) {
        if (program == null || program.source() == null) return program;
        for (Entry entry : ENTRIES) if (entry.id.equals(id)
                && entry.sourceHash.equals(Discovery.hash(program.source()))
                && entry.clientHash.equals(Discovery.hash(program.clientSource() == null ? "" : program.clientSource())))
            return entry.program;
        return program;
    }

    private ProgramMigrations() {}
}
