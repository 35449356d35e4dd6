/*
 * Hands each program source string in a design to a policy callback, recursing into every reward
 * design. The object under program is used when present; otherwise the design itself is treated as
 * a program if it has a source field. A null policy skips all of it.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

final class CreationSources {
    static void check(JsonObject object, Consumer<String> policy) {
        if (policy == null) return;
        if (object.has("program") && object.get("program").isJsonObject()) program(object.getAsJsonObject("program"), policy);
        else if (object.has("source")) program(object, policy);
        JsonElement rewards = object.get("rewards");
        if (rewards != null && rewards.isJsonArray()) for (var reward : rewards.getAsJsonArray())
            if (reward.isJsonObject() && reward.getAsJsonObject().has("design")
                    && reward.getAsJsonObject().get("design").isJsonObject())
                check(reward.getAsJsonObject().getAsJsonObject("design"), policy);
    }

    private static void program(JsonObject program, Consumer<String> policy) {
        // Only string values of source and clientSource reach the policy; missing or non-string
        // fields are skipped.
        for (var field : new String[]{"source", "clientSource"}) {
            var code = program.get(field);
            if (code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isString())
                policy.accept(code.getAsString());
        }
    }

    private CreationSources() {}
}
