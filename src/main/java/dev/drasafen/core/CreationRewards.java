/*
 * Turns the optional rewards package of a creature design into registered reward items. prepare
 * validates the single authored reward and builds its Discovery under an id derived from the
 * parent id and key. It then rewrites reward: aliases in the mob drops to that id, insists each
 * reward is dropped, and checks the remaining loot references, without adding anything to the
 * catalog. publish stores and registers what prepare produced. requirePreviouslyAuthored
 * separately checks that saved reward programs are recognized by JavaPrograms.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.drasafen.game.MobLoot;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CreationRewards {
    record Reward(String key, String id, JsonObject authored, Discovery discovery) {}
    record Prepared(JsonObject parent, List<Reward> rewards) {}

    /**
     * Builds the id from a fixed prefix, the parent id and the key, so preparing the same parent
     * and key again hashes the same input. That is what lets prepare and publish recognize a
     * reward that is already registered.
     */
    static String id(String parent, String key) {
        return Discovery.hash("drasafen:reward:v1:" + parent + ":" + key);
    }

    /**
     * Builds the schema for the rewards field: an array of at most one object holding exactly a
     * key and a design, with the same key pattern prepare checks.
     */
    static JsonObject schema() {
        var item = new JsonObject();
        item.addProperty("type", "object");
        item.addProperty("additionalProperties", false);
        var properties = new JsonObject();
        var key = new JsonObject();
        key.addProperty("type", "string");
        key.addProperty("pattern", "^[a-z][a-z0-9_]{0,23}$");
        properties.add("key", key);
        properties.add("design", AstraPixels.withPixels(ScriptedDesign.schema(false), true));
        item.add("properties", properties);
        item.add("required", Discovery.JSON.toJsonTree(List.of("key", "design")));
        var out = new JsonObject();
        out.addProperty("type", "array"); out.addProperty("maxItems", 1); out.add("items", item);
        return out;
    }

    static Prepared prepare(JsonObject original, String parentId, List<Discovery.Ingredient> parents,
                            String model, Catalog catalog) throws IOException {
        // Works on a deep copy because drop items are rewritten below; the caller's object is left
        // as it was.
        var object = original.deepCopy();
        var rewards = new ArrayList<Reward>();
        var ids = new HashMap<String, String>();
        var value = object.get("rewards");
        if (value != null) {
            if (!value.isJsonArray() || value.getAsJsonArray().size() > 1)
                throw new IllegalArgumentException("Use at most one fully authored reward");
            if (!value.getAsJsonArray().isEmpty() && !"entity".equals(object.get("form").getAsString()))
                throw new IllegalArgumentException("Only a creature has an encounter reward");
            for (var element : value.getAsJsonArray()) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Malformed reward package");
                var entry = element.getAsJsonObject();
                if (!entry.keySet().equals(Set.of("key", "design"))
                        || !entry.get("key").isJsonPrimitive() || !entry.get("key").getAsJsonPrimitive().isString())
                    throw new IllegalArgumentException("Reward needs key and complete design");
                var key = entry.get("key").getAsString();
                // The key must start with a lowercase letter followed by up to 23 lowercase
                // letters, digits or underscores, 24 chars in all.
                if (!key.matches("[a-z][a-z0-9_]{0,23}") || ids.containsKey(key))
                    throw new IllegalArgumentException("Invalid reward key");
                if (!entry.get("design").isJsonObject())
                    throw new IllegalArgumentException("Reward needs a complete authored design");
                var authored = entry.getAsJsonObject("design");
                if (authored.has("rewards")) throw new IllegalArgumentException("Rewards cannot contain more rewards");
                var design = Discovery.JSON.fromJson(authored, ScriptedDesign.class).checked();
                if (Set.of("robot", "block").contains(design.family()))
                    throw new IllegalArgumentException("Encounter rewards must be portable items, equipment or materials");
                if (design.program() == null || design.program().apiVersion() != 2)
                    throw new IllegalArgumentException("Reward behavior must use the managed authoring API");
                var rewardId = id(parentId, key);
                ids.put(key, rewardId);
                var art = AstraPixels.read(authored).paint(design.family(), design.assembly(),
                        design.traits().armor() == null ? null : design.traits().armor().slot());
                var discovery = design.discovery(rewardId, parents, model + "/reward", art);
                Catalog.validateSize(discovery);
                // A reward already in the catalog under this id must equal the new one apart from
                // createdAt and model. Otherwise preparation stops rather than substitute a
                // different item.
                var existing = catalog.get(rewardId);
                if (existing != null && !sameReward(existing, discovery))
                    throw new IllegalArgumentException("Registered encounter reward changed; refusing to substitute a different item");
                rewards.add(new Reward(key, rewardId, authored.deepCopy(), discovery));
            }
        }
        var used = new HashSet<String>();
        var traits = object.getAsJsonObject("traits");
        var mob = traits == null ? null : traits.get("mob");
        if (mob != null && mob.isJsonObject()) {
            var drops = mob.getAsJsonObject().get("drops");
            // Rewrites each reward: alias in place. Example: with key trophy_weapon, the item
            // reward:trophy_weapon becomes discovery: followed by id(parentId, "trophy_weapon"). A
            // drop that already names a reward's discovery id directly also counts as using that
            // reward.
            if (drops != null && drops.isJsonArray()) for (var element : drops.getAsJsonArray()) {
                var drop = element.getAsJsonObject();
                var item = drop.get("item").getAsString();
                if (item.startsWith("reward:")) {
                    var key = item.substring(7);
                    var resolved = ids.get(key);
                    if (resolved == null) throw new IllegalArgumentException("Reward alias has no complete authored package: " + item);
                    drop.addProperty("item", "discovery:" + resolved);
                    used.add(key);
                } else if (item.startsWith("discovery:")) for (Map.Entry<String, String> entry : ids.entrySet()) {
                    if (item.substring(10).equals(entry.getValue())) used.add(entry.getKey());
                }
            }
        }
        // Every authored reward must appear in at least one drop. An unknown alias was already
        // rejected above.
        if (!used.equals(ids.keySet()))
            throw new IllegalArgumentException("Every authored reward must be an actual declared mob drop");
        var checked = Discovery.JSON.fromJson(object, ScriptedDesign.class).checked();
        var mt = checked.traits().mob();
        if (mt != null) {
            // Drops naming this package's own rewards are kept out of the loot reference check,
            // because those rewards enter the catalog only in publish. When lootMode is drops and
            // only reward drops remain, the check runs as lootMode none, with no table and no
            // drops.
            var external = mt.drops().stream().filter(d -> !ids.containsValue(d.item().replaceFirst("^discovery:", ""))).toList();
            if (mt.lootMode().equals("drops") && external.isEmpty()) {
                new MobTraits(mt.nativeType(), "none", null, List.of()).checked();
                MobLoot.validateReferences(new MobTraits(mt.nativeType(), "none", null, List.of()), catalog);
            } else MobLoot.validateReferences(new MobTraits(mt.nativeType(), mt.lootMode(), mt.lootTable(), external), catalog);
        }
        return new Prepared(object, List.copyOf(rewards));
    }

    /**
     * Takes the result of prepare. For each reward not yet in the catalog, it writes the authored
     * design to program-sources/<id>.json and then adds the discovery. A reward already present
     * and equal is skipped, so publishing twice adds nothing. One that differs aborts with
     * IOException.
     */
    static void publish(Prepared prepared, Catalog catalog, Path root) throws IOException {
        for (var reward : prepared.rewards()) {
            var existing = catalog.get(reward.id());
            if (existing != null && !sameReward(existing, reward.discovery()))
                throw new IOException("Reward changed before publication");
            if (existing == null) {
                Catalog.atomicWrite(root.resolve("program-sources").resolve(reward.id() + ".json"), reward.authored().toString());
                catalog.put(reward.discovery());
            }
        }
    }

    /**
     * Compares the Gson JSON trees with createdAt and model removed, so the same design produced
     * at another time or by another model counts as the same reward.
     */
    private static boolean sameReward(Discovery a, Discovery b) {
        var left = Discovery.JSON.toJsonTree(a).getAsJsonObject();
        var right = Discovery.JSON.toJsonTree(b).getAsJsonObject();
        for (var key : List.of("createdAt", "model")) {left.remove(key); right.remove(key);}
        return left.equals(right);
    }

    /**
     * Each saved reward's program must be apiVersion 2, and its source must be recognized by
     * JavaPrograms. Its client source is checked too, but only when hasClient is true. An absent
     * rewards field passes. A design without a program makes fromJson return null, which fails.
     */
    static void requirePreviouslyAuthored(JsonObject object) throws IOException {
        JsonElement entries = object.get("rewards");
        if (entries == null) return;
        if (!entries.isJsonArray()) throw new IOException("Invalid saved rewards");
        for (var entry : entries.getAsJsonArray()) {
            var design = entry.getAsJsonObject().getAsJsonObject("design");
            var code = Discovery.JSON.fromJson(design.get("program"), ScriptProgram.class);
            if (code == null || code.apiVersion() != 2 || !JavaPrograms.wasAuthored(code.source())
                    || (code.hasClient() && !JavaPrograms.wasVisualAuthored(code.clientSource())))
                throw new IOException("Saved reward source is not authorized by this installation");
        }
    }

    /**
     * Authoring prompt for rewards. Its limits (one portable reward, no nested rewards, a reward:
     * alias under lootMode drops) match what prepare enforces.
     */
    static String instructions() {
        return """
                AUTHORED ENCOUNTER REWARD: rewards is normally []. For a requested boss or creature with a NEW custom weapon/material reward, author at most one complete portable reward in this same response: {key:"trophy_weapon",design:<complete standalone design including its own intent, program, geometry and pixels>}. The child design has no rewards field and cannot be another entity or block. In the parent traits.mob choose lootMode=drops and item="reward:trophy_weapon" with honest counts/chance. The engine validates/compiles/paints and registers the real child discovery, resolves the alias to its stable ID, then publishes the creature. Never substitute a renamed vanilla item, fabricated ID or particles for that reward. Existing rewards may instead use their actual discovery:<64hex> ID. Keep drop quantities balanced and design the reward's mechanics/materials from the actual encounter. Do not add a trophy to ordinary animals unless requested.
                """;
    }

    private CreationRewards() {}
}
