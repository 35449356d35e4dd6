package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * The author's plan for one creation, written before the implementation: what the object is for,
 * the outcomes it must deliver, what must stay true while it runs and what it relies on. It is a
 * plan, not evidence that anything works; reviews treat it as data.
 */
public record CreationIntent(String goal, List<String> requirements, List<String> invariants,
        List<String> dependencies) {
    /**
     * Limits shared by schema() and checked(). IntentFormatRepair re-asks only for intents that
     * break them, so both must state the same numbers.
     */
    private static final int GOAL = 300, ITEM = 200, REQUIREMENTS = 10, INVARIANTS = 8, DEPENDENCIES = 8;

    /** Strict structured-output schema; every field is required and lists may be empty except requirements. */
    public static JsonElement schema() {
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "goal":{"type":"string","minLength":1,"maxLength":%d},
                "requirements":{"type":"array","minItems":1,"maxItems":%d,"items":{"type":"string","minLength":1,"maxLength":%d}},
                "invariants":{"type":"array","maxItems":%d,"items":{"type":"string","minLength":1,"maxLength":%d}},
                "dependencies":{"type":"array","maxItems":%d,"items":{"type":"string","minLength":1,"maxLength":%d}}},
                "required":["goal","requirements","invariants","dependencies"]}
                """.formatted(GOAL, REQUIREMENTS, ITEM, INVARIANTS, ITEM, DEPENDENCIES, ITEM));
    }

    /** The plan section that opens the authoring instructions. */
    public static String instructions() {
        return """
                INTENT FIRST: before any other field, write intent as your plan. goal: what the player asked for and what this object is for, in one or two sentences (at most %d characters). \
                requirements: 1..%d concrete, checkable outcomes the finished object must deliver in the running game (what the player does and what visibly changes). \
                invariants: up to %d rules that must hold at all times, such as resources conserved, no item duplication, state surviving reload, permissions respected. \
                dependencies: up to %d engine features, events, native APIs, client modules or optional integrations the implementation relies on. Each list entry is at most %d characters; keep entries short and specific. \
                Then implement every requirement in the same response and check each one against your actual code. The intent is a plan, not evidence: never state that a requirement was tested or passed.
                """.formatted(GOAL, REQUIREMENTS, INVARIANTS, DEPENDENCIES, ITEM);
    }

    /** Enforces the schema's limits on a parsed intent; throws IllegalArgumentException. */
    public CreationIntent checked() {
        if (goal == null || goal.isBlank() || goal.length() > GOAL)
            throw new IllegalArgumentException("intent.goal must contain 1.." + GOAL + " characters");
        list("requirements", requirements, 1, REQUIREMENTS);
        list("invariants", invariants, 0, INVARIANTS);
        list("dependencies", dependencies, 0, DEPENDENCIES);
        return this;
    }

    private static void list(String name, List<String> values, int min, int max) {
        if (values == null || values.size() < min || values.size() > max)
            throw new IllegalArgumentException("intent." + name + " must have " + min + ".." + max + " entries");
        for (String value : values)
            if (value == null || value.isBlank() || value.length() > ITEM)
                throw new IllegalArgumentException("intent." + name + " entries must contain 1.." + ITEM + " characters");
    }
}
