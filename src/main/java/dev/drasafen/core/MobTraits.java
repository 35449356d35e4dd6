/*
 * Holds a creature's optional native species, death-loot policy and pickup policy as an immutable
 * record. checked() enforces the rules that span several fields, such as which loot modes may
 * carry a loot table or drop entries. schema() gives the JSON shape a generated answer must
 * follow, and contract() gives the matching written rules. checked() returns the same instance, so
 * it can end a construction chain.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

/**
 * Persistent identity and death-loot plan for one actual entity form.
 */
public record MobTraits(String nativeType, String lootMode, String lootTable,
                        List<Drop> drops, String pickup) {
  /**
   * Namespaced identifier pattern namespace:path; matches() requires the whole string to fit, so
   * an ID without a colon or with uppercase letters fails.
   */
  private static final String ID =
      "[a-z0-9_.-]+:[a-z0-9_./-]+";

  /**
   * A null pickup becomes none, so ownerPickup() and the pickup check in checked() never see null;
   * any other unknown value is kept until checked() rejects it.
   */
  public MobTraits { pickup = pickup == null ? "none" : pickup; }
  public MobTraits(String type, String loot, String table, List<Drop> drops) {
    this(type, loot, table, drops, "none");
  }

  /** Whether the owner may pick up this creature. */
  public boolean ownerPickup() { return "owner".equals(pickup); }

  /**
   * Item, count and chance bounds are not enforced here; checked() rejects entries outside them.
   */
  public record Drop(String item, int min, int max, double chance) {}

  /**
   * Validates every field and returns this unchanged. It throws IllegalArgumentException on the
   * first broken rule, so the order of checks decides which message a caller sees.
   */
  public MobTraits checked() {
    if (!Set.of("none", "owner").contains(pickup))
      throw new IllegalArgumentException("Unknown creature pickup policy");
    if (nativeType != null && !nativeType.matches(ID))
      throw new IllegalArgumentException(
          "Use a registered native entity ID or null");
    // lootMode is tested for null here, before the equals calls below rely on it.
    if (lootMode == null
        || !Set.of("script", "vanilla", "drops", "self", "none").contains(lootMode))
      throw new IllegalArgumentException("Unknown mob loot policy");
    if (lootTable != null && !lootTable.matches(ID))
      throw new IllegalArgumentException("Invalid entity loot table ID");
    // Null is rejected rather than treated as an empty list.
    if (drops == null || drops.size() > 8)
      throw new IllegalArgumentException("Mob drops must be an array of at most eight entries");
    // Vanilla loot needs a source: nativeType minecraft:pig with a null table passes, but both
    // null throws. Every other mode must leave lootTable null.
    if (lootMode.equals("vanilla")) {
      if (nativeType == null && lootTable == null)
        throw new IllegalArgumentException("Vanilla loot needs a native type or loot table");
    } else if (lootTable != null)
      throw new IllegalArgumentException("Only vanilla loot uses lootTable");
    // Throws when the two sides differ: drops mode with an empty list, or any other mode with
    // entries. For example, lootMode script with one drop fails here.
    if (lootMode.equals("drops") != !drops.isEmpty())
      throw new IllegalArgumentException(
          "Only the drops policy has explicit drop entries");
    // Each entry needs a minecraft item, or discovery: followed by exactly 64 lowercase hex
    // digits. Counts must satisfy 0 <= min <= max, with max in 1..64, and chance must be finite in
    // 0..1. min 0, max 3 is accepted; min 2, max 1 is not.
    for (Drop d : drops)
      if (d == null || d.item == null
          || !(d.item.matches("minecraft:[a-z0-9_]+") || d.item.matches("discovery:[0-9a-f]{64}"))
          || d.min < 0 || d.max < 1 || d.min > d.max || d.max > 64
          || !Double.isFinite(d.chance) || d.chance < 0 || d.chance > 1)
        throw new IllegalArgumentException(
            "Invalid mob drop: use a registered vanilla item or an existing discovery ID, bounded count and probability");
    return this;
  }

  /**
   * Parses a fresh JSON Schema on each call. It fixes shapes, enums and numeric ranges, but not
   * the ID patterns, min <= max, or the mode-specific rules that checked() enforces. All five
   * fields are required, and nulls are allowed through anyOf.
   */
  public static JsonObject schema() {
    return JsonParser.parseString("""
        {"type":"object","additionalProperties":false,"properties":{
          "pickup":{"type":"string","enum":["none","owner"]},
          "nativeType":{"anyOf":[{"type":"string"},{"type":"null"}]},
          "lootMode":{"type":"string","enum":["script","vanilla","drops","self","none"]},
          "lootTable":{"anyOf":[{"type":"string"},{"type":"null"}]},
          "drops":{"type":"array","maxItems":8,"items":{"type":"object","additionalProperties":false,
            "properties":{"item":{"type":"string"},"min":{"type":"integer","minimum":0,"maximum":64},
              "max":{"type":"integer","minimum":1,"maximum":64},
              "chance":{"type":"number","minimum":0,"maximum":1}},
            "required":["item","min","max","chance"]}}},
          "required":["nativeType","lootMode","lootTable","drops","pickup"]}
        """).getAsJsonObject();
  }

  /**
   * Plain-text rules shown alongside schema(); the limits it states (eight drops, chance 0..1,
   * pickup none or owner, the five loot modes) are the ones checked() enforces.
   */
  public static String contract() {
    return """
        ENTITY IDENTITY AND LOOT: every newly authored entity declares traits.mob. nativeType is an actual registered vanilla entity ID when this creature IS that species (a pig, cow, villager, etc.), otherwise null. This is compatibility metadata, not a copied AI or model. Use c.isEntity(entity,"minecraft:pig") or c.isEntity(entity,"#minecraft:undead") for species-sensitive weapons, feeders and targeting; query LivingEntity.class and filter with that helper. getType()==net.minecraft.world.entity.EntityTypes.PIG and PigEntity.class exclude authored pigs, which use a shared host class. Never infer species from display names, arbitrary tags or source text.
        Choose ONE lootMode: vanilla uses the nativeType's real entity loot table (or explicit registered lootTable), including native fire/looting conditions; drops uses1..8 real item references with min/max counts and chance0..1; script implements conditional drops in on_death; none deliberately gives no death loot; self is an explicitly recoverable machine/item. Killing a creature must not return its own spawn item by default. Declare pickup=none for wild creatures, enemies and bosses; they cannot be pocketed by their creator. Use pickup=owner ONLY for an explicitly portable pet, companion or machine whose intended mechanic includes recovery. Owner sneak + empty-hand pickup preserves health/state, requires inventory room, and is blocked while hurt, fighting, mounted or carrying riders. Never use pickup as a free boss escape or heal. Death loot and pickup are separate policies. Cargo is conserved separately. Do not combine script drops with vanilla/drops/self rewards. on_death runs once with c.damageSource, c.other=actual attacker and c.player=actual player killer or null, never the deployment owner. Null-check killers for fire/falls/autonomous combat. For drops, item is a real minecraft:item ID or discovery:<full existing registered64hex ID>. An invented ID or renamed vanilla sword is not a new custom reward. For a new boss reward that is not registered, implement the actual authored reward and registration before claiming it exists. Keep rewards related to the creature, its materials and encounter.
        """;
  }
}
