/*
 * Holds melee equipment numbers with a short explanation and checks them against fixed bounds. The
 * same bounds appear as a JSON schema for generated output, and prompt() tells a generator how to
 * choose the numbers from the ingredients' current stats. applies() picks the items that carry
 * these numbers: tools, and weapons that are not bows or crossbows.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/** Explainable, enforceable equipment attributes. */
public record EquipmentStats(String basis, double attackDamage, double attackSpeed, int durability) {
    /**
     * Returns the same instance so calls can chain; NaN and infinities fail the isFinite checks,
     * and a blank basis is rejected even though the schema sets no minimum length.
     */
    public EquipmentStats checked() {
        if (basis == null || basis.isBlank() || basis.length() > 240
                || !Double.isFinite(attackDamage) || attackDamage < 1 || attackDamage > 256
                || !Double.isFinite(attackSpeed) || attackSpeed < 0.1 || attackSpeed > 20
                || durability < 1 || durability > 1_000_000)
            throw new IllegalArgumentException("Equipment needs finite positive attack attributes, "
                    + "durability and a short material explanation");
        return this;
    }

    /** Tools and non-ranged weapons carry these values. */
    public static boolean applies(String family, String handling) {
        // Matches Discovery.ingredient(), which also passes no melee stats for bows and crossbows;
        // a null family throws NullPointerException.
        return family.equals("tool") || (family.equals("weapon") && !java.util.List.of("bow", "crossbow").contains(handling));
    }

    public static JsonObject schema() {
        // Uses the same numeric limits as checked(), disallows extra properties and requires all
        // four fields.
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "basis":{"type":"string","maxLength":240},
                "attackDamage":{"type":"number","minimum":1,"maximum":256},
                "attackSpeed":{"type":"number","minimum":0.1,"maximum":20},
                "durability":{"type":"integer","minimum":1,"maximum":1000000}},
                "required":["basis","attackDamage","attackSpeed","durability"]}
                """).getAsJsonObject();
    }

    /**
     * The object and handling texts are inserted unescaped, and the inputs are serialized with
     * Discovery.JSON so each ingredient's saved stats appear as real numbers for the baseline
     * rule.
     */
    public static String prompt(String object, String handling, java.util.List<Discovery.Ingredient> inputs) {
        return "Choose equipment stats from the actual ingredient attributes below and the resulting construction. "
                + "These numbers are applied directly in Minecraft, not a fictional rating or a power level.\n"
                + "attackDamage is the TOTAL health-point damage of a fully charged, ordinary melee hit before "
                + "armor, including the player's base attack. Two damage points equal one heart. attackSpeed is "
                + "fully charged attacks per second. durability is total uses, not remaining wear.\n"
                + "First write basis in at most 24 English words: identify which ingredient supplies the usable "
                + "weapon/tool and explain the physical improvement, preservation or tradeoff. Then choose the actual numbers.\n"
                + "If this is an upgrade of an existing weapon/tool and retains its structural material and purpose, "
                + "use that ingredient's actual stats as the baseline. Preserve its damage and durability unless "
                + "the construction provides a specific, meaningful tradeoff. Added damaging capability may modestly "
                + "improve damage. A cosmetic finish alone preserves stats. Do not reset high-tier equipment to a "
                + "generic weak weapon. Do not sum two damage values or inflate every stat merely because two things were combined.\n"
                + "A genuinely different object can have different stats; explain the physical reason. If neither "
                + "input has relevant equipment stats, choose modest values consistent with its material and "
                + "construction. Do not claim enchantments or unsupported extra powers. Numerical schema bounds "
                + "are serialization limits, not target balance values.\n\n"
                + "Object: " + object + "\nHandling: " + handling + "\nActual inputs: " + Discovery.JSON.toJson(inputs);
    }
}
