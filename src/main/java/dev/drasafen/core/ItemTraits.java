/*
 * Validates the behaviour groups an item carries against its family string and builds the matching
 * JSON schema. checked(family) requires the food, armor, consumable and block groups to be present
 * exactly when the family names them, allows mob traits only for "robot", and range-checks each
 * field.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

/** Validated item behavior: food, armor, consumable, block and mob traits. */
public record ItemTraits(Food food, Armor armor, Consumable consumable,
                         BlockTraits block, MobTraits mob) {
    /**
     * Shorter constructors leave the later groups null.
     */
    public ItemTraits(Food food, Armor armor, Consumable consumable) {
        this(food, armor, consumable, null, null);
    }
    public ItemTraits(Food food, Armor armor, Consumable consumable, BlockTraits block) {
        this(food, armor, consumable, block, null);
    }
    public record Food(int nutrition, double saturation, boolean alwaysEdible,
                       double seconds, boolean drink, String remainder) {}
    public record Armor(String slot, int defense, double toughness,
                        double knockbackResistance, int durability) {}
    public record Consumable(int uses, double seconds, String animation, String remainder) {}

    public ItemTraits checked(String family) {
        // Mob traits are checked before the family test, so their own errors come first. A robot
        // also has no block group, since its family is not "block".
        if (mob != null) { mob.checked(); if (!family.equals("robot"))
            throw new IllegalArgumentException("Only entities have mob traits"); }
        if (block != null) block.checked();
        if (family.equals("block") != (block != null))
            throw new IllegalArgumentException("Blocks need physical mining properties");
        if (food != null) {
            range(food.nutrition, 0, 20); range(food.saturation, 0, 20);
            range(food.seconds, 0.2, 8); remainder(food.remainder);
        }
        if (armor != null) {
            if (!Set.of("head", "chest", "legs", "feet").contains(armor.slot))
                throw new IllegalArgumentException("Unknown armor slot");
            range(armor.defense, 0, 20); range(armor.toughness, 0, 20);
            range(armor.knockbackResistance, 0, 1); range(armor.durability, 1, 1_000_000);
        }
        if (consumable != null) {
            range(consumable.uses, 1, 64); range(consumable.seconds, 0.2, 8);
            remainder(consumable.remainder);
            if (!Set.of("eat", "drink", "bow").contains(consumable.animation))
                throw new IllegalArgumentException("Unknown use animation");
        }
        // Each flag must equal the presence of its group. For example, family "food" passes with
        // food set and armor and consumable null, while a family naming none of the groups passes
        // only when all three are null.
        if (family.equals("food") != (food != null)
                || family.equals("armor") != (armor != null)
                || family.equals("consumable") != (consumable != null))
            throw new IllegalArgumentException("Properties must match the item type");
        return this;
    }
    private static void range(double n, double low, double high) {
        // Bounds are inclusive, and NaN or infinity always fails. Integer fields widen to double
        // here.
        if (!Double.isFinite(n) || n < low || n > high)
            throw new IllegalArgumentException("Item property out of range");
    }
    private static void remainder(String s) {
        // String.matches must match the whole string, so "minecraft:bowl" passes but "bowl" or
        // "minecraft:Bowl" fails.
        if (s == null || !s.matches("minecraft:[a-z0-9_]+"))
            throw new IllegalArgumentException("Use a vanilla remainder or minecraft:air");
    }
    public static JsonObject nullable(JsonObject s) {
        var out = new JsonObject(); var opts = new JsonArray();
        // The given schema is inserted as is, not copied.
        opts.add(s); var nil = new JsonObject(); nil.addProperty("type", "null");
        opts.add(nil); out.add("anyOf", opts); return out;
    }
    public static JsonObject schema() {
        var s = JsonParser.parseString("""
            {"type":"object","additionalProperties":false,"properties":{
            "food":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"properties":{
            "nutrition":{"type":"integer","minimum":0,"maximum":20},"saturation":{"type":"number","minimum":0,"maximum":20},"alwaysEdible":{"type":"boolean"},"seconds":{"type":"number","minimum":0.2,"maximum":8},"drink":{"type":"boolean"},"remainder":{"type":"string"}},"required":["nutrition","saturation","alwaysEdible","seconds","drink","remainder"]}]},
            "armor":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"properties":{
            "slot":{"type":"string","enum":["head","chest","legs","feet"]},"defense":{"type":"integer","minimum":0,"maximum":20},"toughness":{"type":"number","minimum":0,"maximum":20},"knockbackResistance":{"type":"number","minimum":0,"maximum":1},"durability":{"type":"integer","minimum":1,"maximum":1000000}},"required":["slot","defense","toughness","knockbackResistance","durability"]}]},
            "consumable":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"properties":{
            "uses":{"type":"integer","minimum":1,"maximum":64},"seconds":{"type":"number","minimum":0.2,"maximum":8},"animation":{"type":"string","enum":["eat","drink","bow"]},"remainder":{"type":"string"}},"required":["uses","seconds","animation","remainder"]}]}},"required":["food","armor","consumable"]}
            """).getAsJsonObject();
        // Block and mob are appended so every group is required but nullable. The remainder
        // pattern and the family rules exist only in checked().
        s.getAsJsonObject("properties").add("block", nullable(BlockTraits.schema()));
        s.getAsJsonArray("required").add("block");
        s.getAsJsonObject("properties").add("mob", nullable(MobTraits.schema()));
        s.getAsJsonArray("required").add("mob");
        return s;
    }
}
