/*
 * Defines a catalogue entry as an immutable record whose id is a SHA-256 digest of a world name
 * plus an order-independent pair of ingredient keys. Accessors such as damage() and durability()
 * return saved equipment stats or traits when present, and fall back to formulas driven by power
 * for older records. The with* methods return a copy with one part replaced, keeping the id, so
 * every copy goes back through the compact constructor. behavior() turns the family, traits,
 * program instructions and abilities into the lines shown on the card. ingredient() turns a
 * finished entry back into an input for a later recipe.
 */
package dev.drasafen.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable catalogue entry. The stable id is SHA-256(world comparison key + canonical ingredient
 * pair). Each concrete family receives its human-readable behaviour from {@link #behavior()}.
 */
public record Discovery(
        int version, String id, String name, String family, List<String> tags, List<String> abilities,
        int power, String shape, String pattern, String detail, int color, int accent,
        long seed, int depth, List<Ingredient> parents, String model, long createdAt,
        /// Optional generated interpretation shown on the card. Absence is valid for older records.
        String concept, String connection, Map<String, String> effectReasons,
        VisualDesign art, EquipmentStats stats, ItemTraits traits, ScriptProgram program) {

    /**
     * Every with* copy below also goes through this constructor, so the program passes through the
     * upgrade again each time a copy is made.
     */
    public Discovery {
        /// Older programs are upgraded to the current schema whenever a record is constructed.
        program = ProgramMigrations.upgrade(id, program);
    }

    /**
     * The same instance hashes the art for artKey() and produces the stored JSON in
     * DiscoveryCodec, so changing its settings changes both cache keys and saved records; with
     * HTML escaping off, characters such as < and & are written as-is.
     */
    public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Nine family names. behavior() handles eight of them by name, and "material" falls to its
     * default branch.
     */
    public static final Set<String> FAMILIES = Set.of(
            "material", "device", "food", "weapon", "tool", "block", "robot", "armor", "consumable");
    /**
     * The keys are the same nine families, and every ability named here has its own case in
     * behavior()'s ability switch; device, armor and consumable allow no abilities.
     */
    public static final Map<String, Set<String>> ALLOWED = Map.of(
            "device", Set.of(), "material", Set.of("heal", "blink"),
            "food", Set.of("heal", "light", "poison"), "weapon", Set.of("frost", "heal"),
            "tool", Set.of("frost"), "block", Set.of("light", "pulse", "sensor", "frost", "snare"),
            "robot", Set.of("follow", "gather", "garden", "heal"), "armor", Set.of(), "consumable", Set.of());

    /**
     * The key is what recipeKey compares; ingredient() builds one keyed "ic:" plus the discovery
     * id.
     */
    public record Ingredient(String key, String name, String family, List<String> tags,
                             List<String> abilities, int depth, String displayName,
                             EquipmentStats stats, ItemTraits traits) {}

    /**
     * Returns 64 lowercase hex characters; SHA-256 is required on every Java platform, and a null
     * value throws NullPointerException inside the try, which comes out wrapped as
     * IllegalStateException.
     */
    public static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Orders the keys with case-sensitive String.compareTo, so keys "b" and "a" give "a\nb" in
     * either argument order, and equal keys give "k\nk".
     */
    public static String recipeKey(Ingredient a, Ingredient b) {
        return a.key.compareTo(b.key) <= 0 ? a.key + "\n" + b.key : b.key + "\n" + a.key;
    }

    /**
     * Because recipeKey sorts the pair, id(w, a, b) equals id(w, b, a), while the same pair in
     * another world gives a different id.
     */
    public static String id(String world, Ingredient a, Ingredient b) {
        return hash(world + "\n" + recipeKey(a, b));
    }

    /**
     * Relies on abilities being non-null; contains on a null list throws NullPointerException.
     */
    public boolean has(String ability) { return abilities.contains(ability); }

    /**
     * Without food traits the value comes from power, capped at 8: power 3 gives 5, and power 10
     * gives 8.
     */
    public int nutrition() {
        return traits != null && traits.food() != null ? traits.food().nutrition()
                : Math.min(8, 2 + power);
    }

    /**
     * The legacy formula grows by 40 per power point: power 2 gives 64 + 80 = 144.
     */
    public int durability() {
        return stats != null ? stats.durability() : 64 + power * 40;
    }

    /** Saved numeric equipment values, or the old generic formula for a legacy record. */
    public double damage() {
        // With power 4 the legacy formula gives 2.0 + 3.0 = 5.0.
        return stats != null ? stats.attackDamage() : 2.0 + power * 0.75;
    }

    /**
     * Legacy records without stats all get the fixed speed 1.6.
     */
    public double attackSpeed() {
        return stats != null ? stats.attackSpeed() : 1.6;
    }

    /**
     * The exact resolved object, with its interpreted equipment values, as a later recipe
     * receives it.
     */
    public Ingredient ingredient() {
        // Stays null for every family except weapon and tool, so other ingredients carry no
        // equipment numbers.
        EquipmentStats input = null;
        if (family.equals("weapon") || family.equals("tool")) {
            // Bows and crossbows pass fixed values of 1.0 damage and 4.0 speed instead of their
            // saved melee values; only durability is carried over.
            boolean ranged = java.util.List.of("bow", "crossbow").contains(shape);
            input = new EquipmentStats("Saved base equipment attributes.",
                    ranged ? 1.0 : damage(), ranged ? 4.0 : attackSpeed(), durability());
        }
        // The key gets an "ic:" prefix on the id, the name prefers the generated concept, and
        // displayName is always the cleaned name.
        return new Ingredient("ic:" + id, concept == null ? readableName() : concept,
                family, tags, abilities, depth, readableName(), input, traits);
    }

    /** A public display name that stays safe even for legacy raw-id or malformed catalogue rows. */
    public String readableName() {
        // Underscores become spaces and a space is added between an ASCII lowercase and uppercase
        // letter, then runs of whitespace collapse: "frost_blade" becomes "frost blade" and
        // "iceSword" becomes "ice Sword".
        String clean = name.replace('_', ' ').replaceAll("(?<=[a-z])(?=[A-Z])", " ")
                .replaceAll("\\s+", " ").strip();
        // A name made only of underscores or whitespace cleans to empty and is shown as
        // "Discovery".
        if (clean.isEmpty()) return "Discovery";
        // Only the first character is upper-cased, so "frost blade" becomes "Frost blade" and the
        // rest keeps its case.
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /**
     * Cache key for item/block models; it changes whenever the visual design changes.
     */
    public String artKey() {
        // The suffix is the first 12 hex characters of the SHA-256 of the art's JSON, so any
        // change to the design gives a new key, while records without art all end in "_legacy".
        return id + (art == null ? "_legacy" : "_" + hash(JSON.toJson(art)).substring(0, 12));
    }

    /** Physical sidecar attached when this catalogue entry must be placeable. */
    public BlockTraits blockTraits() { return traits == null ? null : traits.block(); }

    /** Replaces the traits without changing the discovery's recipe identity. */
    public Discovery withTraits(ItemTraits properties) {
        // Keeps the current version and every other component; only traits change.
        return new Discovery(version, id, name, family, tags, abilities, power, shape, pattern, detail,
                color, accent, seed, depth, parents, model, createdAt, concept, connection,
                effectReasons, art, stats, properties, program);
    }

    /** Replaces only the block physics, keeping the other traits. */
    public Discovery withBlockTraits(BlockTraits physics) {
        // Food, armor, consumable and mob traits are copied from the current traits, or become
        // null when there are none, so a record without traits ends up with block physics only.
        return withTraits(new ItemTraits(traits == null ? null : traits.food(),
                traits == null ? null : traits.armor(), traits == null ? null : traits.consumable(),
                physics, traits == null ? null : traits.mob()));
    }

    /** Replaces only the immutable behavior program, leaving visual and economic identity alone. */
    public Discovery withProgram(ScriptProgram code) {
        // The new code goes through the compact constructor and is upgraded like any stored
        // program.
        return new Discovery(version, id, name, family, tags, abilities, power, shape, pattern, detail,
                color, accent, seed, depth, parents, model, createdAt, concept, connection,
                effectReasons, art, stats, traits, code);
    }

    /** Attaches a visual design and marks the record as version 2. */
    public Discovery withArt(VisualDesign design) {
        // Always writes version 2, whatever the current version; DiscoveryCodec.decode accepts
        // only versions 1 and 2.
        return new Discovery(2, id, name, family, tags, abilities, power, shape, pattern, detail,
                color, accent, seed, depth, parents, model, createdAt, concept, connection,
                effectReasons, design, stats, traits, program);
    }

    /**
     * Only the stored lineage changes; the id is not recomputed from the new parents.
     */
    public Discovery withParents(List<Ingredient> parents) {
        return new Discovery(version, id, name, family, tags, abilities, power, shape, pattern, detail,
                color, accent, seed, depth, parents, model, createdAt, concept, connection,
                effectReasons, art, stats, traits, program);
    }

    /** Replaces family, shape, model and equipment stats; the id and lineage stay untouched. */
    public Discovery withHandling(String family, String shape, String model, EquipmentStats numbers) {
        // Name, tags, abilities, art and traits are kept as they are; only these four values
        // change.
        return new Discovery(version, id, name, family, tags, abilities, power, shape, pattern, detail,
                color, accent, seed, depth, parents, model, createdAt, concept, connection,
                effectReasons, art, numbers, traits, program);
    }

    /**
     * Builds one or more lines for the family, then the program's instructions, then one line for
     * each ability, in that order.
     */
    public List<String> behavior() {
        List<String> out = new ArrayList<>();
        // A null family makes the string switch throw NullPointerException.
        switch (family) {
            case "food" -> {
                // Printed even without food traits, using the nutrition() fallback derived from
                // power.
                out.add("Food: " + nutrition() + " hunger points.");
                if (traits != null && traits.food() != null) {
                    ItemTraits.Food f = traits.food();
                    // number() prints floats without widening noise, so a saturation of 0.6f
                    // appears as "0.6".
                    out.add("Saturation: " + number(f.saturation()) + ". Use time: "
                            + number(f.seconds()) + "s.");
                    if (f.alwaysEdible()) out.add("Can be eaten when full.");
                }
            }
            case "armor" -> {
                if (traits != null && traits.armor() != null) {
                    ItemTraits.Armor a = traits.armor();
                    out.add("Wear on: " + a.slot() + ". Armor: " + a.defense() + ".");
                    // The knockback fraction is multiplied by 100 so it shows as a percentage.
                    out.add("Toughness: " + number(a.toughness()) + ". Knockback resistance: "
                            + number(a.knockbackResistance() * 100.0) + "%.");
                    out.add("Durability: " + a.durability() + ".");
                }
            }
            case "consumable" -> {
                if (traits != null && traits.consumable() != null) {
                    ItemTraits.Consumable c = traits.consumable();
                    out.add("Uses: " + c.uses() + ". Hold use for " + number(c.seconds()) + "s.");
                }
            }
            case "weapon" -> {
                // Ranged weapons show only durability, because their melee damage and speed are
                // not used.
                if (java.util.List.of("bow", "crossbow").contains(shape)) {
                    out.add(shape.equals("crossbow")
                            ? "Hold use to load, then use again to fire. Requires arrows. Durability: " + durability() + "."
                            : "Hold use and release to fire. Requires arrows. Durability: " + durability() + ".");
                } else {
                    // Hearts are half the damage points: 7.0 damage prints "7 (3.5 hearts)".
                    out.add("Attack damage: " + number(damage()) + " ("
                            + number(damage() / 2.0) + " hearts).");
                    out.add("Attack speed: " + number(attackSpeed()) + ". Durability: " + durability() + ".");
                }
            }
            case "tool" -> {
                // Any shape other than "axe" is described as mining; the speed is a double joined
                // without number(), so power 2 prints "4.0".
                out.add((shape.equals("axe") ? "Chops wood" : "Mines stone and ore")
                        + ". Speed: " + (3.0 + power * 0.5) + ". Iron tier. Durability: "
                        + durability() + ".");
            }
            case "block" -> {
                BlockTraits b = blockTraits();
                // Blocks saved without physics traits point the player to the update command
                // instead.
                if (b == null) {
                    out.add("Legacy block physics. Hold it and use /ic physics to update.");
                } else {
                    out.add("Hardness: " + number(b.hardness()) + ". Blast resistance: "
                            + number(b.resistance()) + ".");
                    // The light line appears only for luminance above zero.
                    if (b.luminance() > 0) out.add("Emits light level " + b.luminance() + ".");
                    out.add(b.requiresTool() ? "A suitable tool is required to collect this block."
                            : "Can be collected with any tool or by hand.");
                }
            }
            // The pickup sentence is added only when mob traits exist and allow owner pickup.
            case "robot" -> out.add("Use on the ground to place."
                        + (traits != null && traits.mob() != null && traits.mob().ownerPickup()
                                ? " Owner: sneak and use with an empty hand to pick up when out of combat." : ""));
            // Covers material, device and any other family; only the "arrow" shape gets the
            // ammunition text.
            default -> out.add(shape.equals("arrow") ? "Bow ammunition. Can be picked up after firing."
                    : "A material for further discoveries.");
        }
        // Blank or missing instructions add no line.
        if (program != null && !program.instructions().isBlank()) out.add(program.instructions());
        // One line per ability in list order, so a repeated ability produces a repeated line.
        for (String ability : abilities) out.add(switch (ability) {
            // Food gives night vision; other families mention the mechanism only when the item
            // also has pulse or sensor.
            case "light" -> family.equals("food") ? "Eating grants night vision for 30 seconds."
                    : (has("pulse") || has("sensor")) ? "Emits light level 12 when the mechanism is active."
                    : "Emits light level 12.";
            case "poison" -> "Eating causes poison for 8 seconds.";
            // Blocks slow creatures on them, bows and crossbows slow through their arrows, and
            // every other family slows on melee hits.
            case "frost" -> family.equals("block") ? "Slows creatures standing on its cold surface."
                    : java.util.Set.of("bow", "crossbow").contains(shape)
                        ? "Arrows slow their target for 2 seconds."
                    : "Hits slow the target for 2 seconds. Cooldown: 3 seconds.";
            // Families other than food, weapon and robot, such as material, get the
            // consumed-on-use healing text.
            case "heal" -> switch (family) {
                case "food" -> "Eating restores 2 extra health points.";
                case "weapon" -> "A hit restores 1 health point once every 5 seconds.";
                case "robot" -> "Heals its nearby owner by 1 health point every 10 seconds.";
                default -> "Restores 4 health points. Consumed on use. Cooldown: 10 seconds.";
            };
            case "follow" -> "Follows its owner within 24 blocks.";
            case "gather" -> "Collects up to 9 stacks of dropped items and brings them to its owner.";
            case "garden" -> "Grows a nearby crop by one stage every 5 seconds while its owner is nearby.";
            case "pulse" -> "Use to toggle a redstone signal of strength 15.";
            case "sensor" -> "Detects creatures within 3 blocks and emits a redstone signal of strength 15.";
            case "snare" -> "Slows creatures stepping on it for 4 seconds. Cooldown: 3 seconds.";
            case "blink" -> "Teleports up to 4 blocks forward into free space. Consumed on use."
                    + " Cooldown: 10 seconds.";
            // Any ability string outside these cases makes behavior() throw, so stored abilities
            // must stay within this set.
            default -> throw new IllegalStateException("Unimplemented ability");
        });
        // Returns an unmodifiable copy, so callers cannot add lines.
        return List.copyOf(out);
    }

    private static String number(float value) {
        // Going through Float.toString keeps the float's short form: 0.6f widened to double would
        // print 0.6000000238418579, but this prints "0.6".
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    private static String number(double value) {
        // BigDecimal.valueOf uses Double.toString, and toPlainString avoids exponent form after
        // stripping: 10.0 prints "10" rather than "1E+1", and 2.50 prints "2.5".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
