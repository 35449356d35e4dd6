/*
 * Holds one authored discovery design, checks it against hard limits, and turns it into a stored
 * Discovery. The static methods build the text and JSON schema that describe the same fields, so
 * the limits in checked() and the maxLength, enum and range values in schema() match one another.
 * family() and shape() are derived from form; checked(), discovery() and several rules read them.
 * The record's constructors do no validation, so checked() has to run first. It returns the same
 * instance so it can be chained into discovery(), which trusts its inputs and only derives display
 * and identity values.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Complete authored payload for one ingredient-to-discovery request. */
public record ScriptedDesign(
        String connection, String concept, String tagline, String construction, String form, List<String> tags,
        int power, EquipmentStats stats, ItemTraits traits, String functionPlan, String implementation,
        String appearance, String surface, ModelPlan assembly, ScriptProgram program, String keeperLine,
        CreationIntent intent, HeldFrame held) {

    /** Construct without an authored held frame. */
    public ScriptedDesign(String connection, String concept, String tagline, String construction,
            String form, List<String> tags, int power, EquipmentStats stats, ItemTraits traits,
            String functionPlan, String implementation, String appearance, String surface,
            ModelPlan assembly, ScriptProgram program, String keeperLine,
            CreationIntent intent) {
        // The shorter constructors reach the record's canonical constructor, which has no compact
        // body, so any combination of nulls or out-of-range values is accepted here and only
        // rejected later by checked(). This overload passes null for held; checked() skips the
        // held rules in that case.
        this(connection, concept, tagline, construction, form, tags, power, stats, traits, functionPlan,
                implementation, appearance, surface, assembly, program, keeperLine, intent, null);
    }

    /** Construct without intent or held frame. */
    public ScriptedDesign(String connection, String concept, String tagline, String construction,
            String form, List<String> tags, int power, EquipmentStats stats, ItemTraits traits,
            String functionPlan, String implementation, String appearance, String surface,
            ModelPlan assembly, ScriptProgram program, String keeperLine) {
        // Chains through the intent overload above, so both intent and held end up null; checked()
        // treats each of them as optional and validates it only when present.
        this(connection, concept, tagline, construction, form, tags, power, stats, traits, functionPlan,
                implementation, appearance, surface, assembly, program, keeperLine, null);
    }

    /** Capitalise a concept name the way Minecraft names its things: small words stay lowercase. */
    public static String titleCase(String name) {
        // Builds the result word by word. Only each word's first character can change, and
        // whitespace runs collapse to single spaces. For example "blade   of the storm" becomes
        // "Blade of the Storm": "of" and "the" stay lowercase because they are not the first word.
        var out = new StringBuilder();
        // strip() removes outer whitespace, so the split yields no leading empty word. A blank
        // name strips to "" and splits into one empty word, so the method returns "". A null name
        // fails at strip() with a NullPointerException.
        for (String word : name.strip().split("\\s+")) {
            // The separator is appended before the small-word test. As a result the out.isEmpty()
            // check on the next line is false only for the first word, which is why a leading
            // "the" or "a" is still capitalised ("the end" gives "The End").
            if (!out.isEmpty()) out.append(' ');
            // The set lookup is case-sensitive, so only exact lowercase forms count as small
            // words. "Of" is not in the set, and it is left as written by the mixed-case rule
            // below.
            boolean small = Set.of("of", "the", "and", "a", "an", "in", "on", "to", "with").contains(word) && !out.isEmpty();
            // A word is kept verbatim when it is a small word, is empty, or already contains any
            // character that lowercasing would change. That preserves spellings such as "YouTube"
            // or "AK-47". A fully lowercase word such as "ak-47" gets only its first char
            // uppercased, giving "Ak-47". The rest of the word is never lowercased.
            out.append(small || word.isEmpty() || !word.equals(word.toLowerCase(Locale.ROOT))
                    ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        // The result is a fresh string with single spaces between words and no leading or trailing
        // whitespace.
        return out.toString();
    }

    /**
     * Collapses the fourteen form values into the broader family stored on the Discovery and
     * passed to traits.checked and EquipmentStats.applies. For example sword, bow, crossbow and
     * gun all give "weapon" and entity gives "robot". Forms not listed (material, device, food,
     * consumable, armor, block) fall through unchanged.
     */
    public String family() { return switch (form) { case "sword", "bow", "crossbow", "gun" -> "weapon"; case "axe", "pickaxe" -> "tool"; case "entity" -> "robot"; case "arrow" -> "material"; default -> form; }; }

    /**
     * Picks the base shape. material, food and consumable share "orb", entity is "biped" and block
     * is "cube". Armor dereferences traits.armor(), so it needs traits with an armor part; inside
     * checked() it is first reached after traits has passed the null test and traits.checked().
     * Any other form returns itself, e.g. "sword" gives "sword".
     */
    public String shape() { return switch (form) { case "material", "food", "consumable" -> "orb"; case "entity" -> "biped"; case "block" -> "cube"; case "armor" -> traits.armor().slot(); default -> form; }; }

    /**
     * Collects the optional text lines stored as the Discovery's reasons under the keys "tagline"
     * and "keeper". Null or blank values are left out instead of being stored empty, so the map
     * has zero, one or two entries.
     */
    private Map<String, String> reasons() {
        var out = new LinkedHashMap<String, String>();
        // strip() removes surrounding whitespace only. A tagline of "  Forged in ash.  " is stored
        // as "Forged in ash.".
        if (tagline != null && !tagline.isBlank()) out.put("tagline", tagline.strip());
        if (keeperLine != null && !keeperLine.isBlank()) out.put("keeper", keeperLine.strip());
        // Map.copyOf gives an unmodifiable map, so code holding the Discovery cannot add or change
        // reasons through it.
        return Map.copyOf(out);
    }

    /**
     * Validates the whole design in a fixed order and throws IllegalArgumentException at the first
     * rule that fails. Each message names that rule group, not the field. The broad null and range
     * test comes first so the later calls can dereference traits, tags and form, and family() and
     * shape() can be computed.
     */
    public ScriptedDesign checked() {
        // The numeric limits are the same as the schema's: concept 1..100 characters (blank
        // rejected), connection up to 320, construction up to 480, tags 2..5 entries, power 1..8,
        // appearance up to 600 and surface up to 400. form must be one of the fourteen schema enum
        // values. For example power 0 or 9, or a single tag, fails here with "Incomplete creative
        // package".
        if (concept == null || concept.isBlank() || concept.length() > 100 || connection == null
                || connection.length() > 320 || construction == null || construction.length() > 480
                || !Set.of("material", "device", "food", "consumable", "armor", "sword", "axe", "pickaxe",
                "bow", "crossbow", "gun", "arrow", "block", "entity").contains(form)
                || tags == null || tags.size() < 2 || tags.size() > 5 || power < 1 || power > 8 || traits == null
                || appearance == null || appearance.length() > 600 || surface == null || surface.length() > 400)
            throw new IllegalArgumentException("Incomplete creative package");
        // traits receives the derived family, not the raw form, so a gun and a sword are both
        // checked as "weapon" and an entity as "robot".
        traits.checked(family());
        // Runs for every form, not only guns, and sees the tag list that already passed the 2..5
        // size check.
        GunHandling.checkTags(tags);
        // intent is optional; a null intent, as produced by the shorter constructors, skips its
        // own validation entirely.
        if (intent != null) intent.checked();
        // A held frame is first checked on its own and then refused for any form HeldFrame.applies
        // does not accept. The exception message describes that limit as a handheld weapon or
        // tool.
        if (held != null) {
            held.checked();
            if (!HeldFrame.applies(form)) throw new IllegalArgumentException("held is only for a handheld weapon or tool");
        }
        // functionPlan must be non-blank and at most 700 characters, and implementation must be
        // "physical" or "java". The last clause ties the two together: "java" requires a program
        // and "physical" requires none. For example physical with a program gives false != true,
        // which is true, so it throws; java with a program gives true != true, false, so it
        // passes.
        if (functionPlan == null || functionPlan.isBlank() || functionPlan.length() > 700
                || !Set.of("physical", "java").contains(implementation)
                || implementation.equals("java") != (program != null))
            throw new IllegalArgumentException("Function plan and implementation must agree");
        // Whether stats are mandatory is decided by EquipmentStats.applies from the derived family
        // and shape, not by form directly. Designs outside those cases may still carry stats.
        if (EquipmentStats.applies(family(), shape()) && stats == null)
            throw new IllegalArgumentException("Equipment needs explicit statistics");
        // Stats supplied where they are not required are still validated, so optional stats cannot
        // bypass their own rules.
        if (stats != null) stats.checked();
        // Placed objects (block, entity) cannot be built without an assembly, because it supplies
        // their geometry.
        if ((form.equals("block") || form.equals("entity")) && assembly == null)
            throw new IllegalArgumentException("Placed objects need an assembly");
        // Armor is rendered on its own worn rig, so an item assembly is rejected even though the
        // schema allows one for other non-block forms.
        if (form.equals("armor") && assembly != null)
            throw new IllegalArgumentException("Worn armor uses its armor rig and cubes, not an item assembly");
        // entity, consumable and device must carry behavior code. Together with the rule above
        // that a program exists only when implementation is "java", this means these three forms
        // can never pass with implementation "physical".
        if ((form.equals("entity") || form.equals("consumable") || form.equals("device")) && program == null)
            throw new IllegalArgumentException("This object needs behavior code");
        // The program is validated last, after every rule that decides whether it must exist has
        // passed.
        if (program != null) program.checked();
        // Returning this allows chaining, as in design.checked().discovery(...), so an invalid
        // design throws before any Discovery is built.
        return this;
    }

    /**
     * Converts the design into a Discovery without calling checked(). id must hold at least 16
     * hexadecimal characters, and art must provide colour indices 1 and palette size minus 1.
     * Otherwise the substring, parse or colour lookup fails with the library's exception.
     */
    public Discovery discovery(String id, List<Discovery.Ingredient> parents, String model, VisualDesign art) {
        // Reassigning the parameter means the held frame is part of the art object that is stored
        // and also used for the two colours below.
        if (held != null) art = art.withHeld(held);
        // The shown name uses Minecraft-style title case.
        String name = titleCase(concept);
        // The two colours keep only the low 24 bits, dropping alpha; 0xFF3366CC becomes 0x3366CC.
        // The seed is the first 16 hex digits parsed as an unsigned 64-bit value, so
        // "00000000000000ff…" gives 255. Depth is one more than the deepest parent: parents of
        // depth 2 and 3 give 4, and an empty parent list gives 0 + 1 = 1. The title-cased name is
        // passed twice, and the timestamp is the current wall-clock time in milliseconds.
        return new Discovery(
                2, id, name, family(), List.copyOf(tags), List.of(), power, shape(),
                "plain", "none", art.color(1) & 0xffffff, art.color(art.palette().size() - 1) & 0xffffff,
                Long.parseUnsignedLong(id.substring(0, 16), 16),
                parents.stream().mapToInt(Discovery.Ingredient::depth).max().orElse(0) + 1,
                List.copyOf(parents), model, System.currentTimeMillis(), name, connection, reasons(),
                art, stats, traits, program);
    }

    /**
     * The public entry point always includes the rewards property. Only code in this package can
     * request the smaller schema through the overload below.
     */
    public static JsonObject schema() {
        return schema(true);
    }

    /** Full authoring schema; rewards are included on request. */
    static JsonObject schema(boolean includeRewards) {
        // The base schema sets additionalProperties false, so every field added below must be
        // declared in properties or it would be disallowed. Its required list already names stats,
        // traits, assembly and program even though their property schemas are only attached
        // afterwards; tagline, with its 90-character limit, is declared only here.
        JsonObject author = JsonParser.parseString("""
{"type":"object","additionalProperties":false,"properties":{
"connection":{"type":"string","maxLength":320},"concept":{"type":"string","maxLength":100},"tagline":{"type":"string","maxLength":90},"construction":{"type":"string","maxLength":480},
"form":{"type":"string","enum":["material","device","food","consumable","armor","sword","axe","pickaxe","bow","crossbow","gun","arrow","block","entity"]},
"tags":{"type":"array","minItems":2,"maxItems":5,"items":{"type":"string"}},"power":{"type":"integer","minimum":1,"maximum":8},
"functionPlan":{"type":"string","maxLength":700},"implementation":{"type":"string","enum":["physical","java"]},"appearance":{"type":"string","maxLength":600},"surface":{"type":"string","maxLength":400}},
"required":["connection","concept","tagline","construction","form","tags","power","functionPlan","implementation","appearance","surface","stats","traits","assembly","program"]}
""").getAsJsonObject();
        // This is the live nested object, so the add and addProperty calls below modify the author
        // schema in place until it is replaced by the reordered copy.
        JsonObject properties = author.getAsJsonObject("properties");
        // stats is wrapped by ItemTraits.nullable, which lets the required list keep it while a
        // non-equipment design can leave it null, matching checked(), which only demands stats
        // when EquipmentStats.applies says so.
        properties.add("stats", ItemTraits.nullable(EquipmentStats.schema()));
        // traits is attached without the nullable wrapper, in line with checked() rejecting a null
        // traits value.
        properties.add("traits", ItemTraits.schema());
        // The minLength 1 limits on concept and functionPlan are added after parsing, so they sit
        // next to the maxLength values above and correspond to the non-blank tests in checked().
        properties.getAsJsonObject("concept").addProperty("minLength", 1);
        properties.getAsJsonObject("functionPlan").addProperty("minLength", 1);
        // Optional-nullable like stats/traits: only a handheld weapon or tool authors a held frame.
        properties.add("held", ItemTraits.nullable(HeldFrame.schema()));
        // held is added to required as well as to properties, so it is listed as required and
        // expressed as nullable like the others.
        author.getAsJsonArray("required").add("held");
        // Optional-nullable like stats/traits.
        properties.add("assembly", ItemTraits.nullable(ModelPlan.schema()));
        properties.add("program", ItemTraits.nullable(ScriptProgram.schema()));
        // Gson's JsonObject iterates keys in insertion order, so rebuilding the properties into a
        // fresh object is how intent is moved to the front of the property order.
        JsonObject ordered = new JsonObject();
        // intent comes first in the property order.
        ordered.add("intent", CreationIntent.schema());
        // Copies every property in its existing order after intent, including the ones added just
        // above, so nothing is lost in the rebuild.
        for (var property : properties.entrySet()) ordered.add(property.getKey(), property.getValue());
        // Adding under the existing "properties" key replaces the old object with the reordered
        // one; intent is then appended to required, so it is required too.
        author.add("properties", ordered); author.getAsJsonArray("required").add("intent");
        // ordered is already attached to author, so adding rewards to it afterwards still changes
        // the returned schema, placing rewards last. With includeRewards false the rewards
        // property and its required entry are both left out.
        if (includeRewards) {
            ordered.add("rewards", CreationRewards.schema());
            author.getAsJsonArray("required").add("rewards");
        }
        // The returned object is a new tree built on each call, so callers may modify it without
        // affecting later calls.
        return author;
    }

    /**
     * Builds the complete request text: the shared, input-independent instructions first and the
     * per-request data last.
     */
    public static String prompt(
            Discovery.Ingredient first, Discovery.Ingredient second, String requestedConcept) {
        // Only the part from inputs() changes between requests; the prefix from instructions() is
        // rebuilt on each call from the same sources.
        return instructions() + inputs(first, second, requestedConcept);
    }

    /**
     * Produces only the variable tail of the prompt, so callers can send it separately from
     * instructions().
     */
    public static String inputs(
            Discovery.Ingredient first, Discovery.Ingredient second, String requestedConcept) {
        // A null requestedConcept adds nothing. Any non-null value, even an empty string, adds the
        // direct-request sentence with the concept inserted verbatim, which tells the model to
        // keep that exact concept rather than invent an origin from the ingredients.
        String request = requestedConcept == null ? "" : "\nCreative workbench request: implement exactly "
                + requestedConcept + ". This is a direct creative-mode design request; explain "
                + "its normal purpose instead of inventing an ingredient origin.";
        // Each ingredient is serialized with Discovery.JSON under its own fixed label, first then
        // second, so the two inputs stay distinguishable in the text.
        return request + "\nFIRST INGREDIENT DATA: " + Discovery.JSON.toJson(first)
                + "\nSECOND INGREDIENT DATA: " + Discovery.JSON.toJson(second);
    }

    /**
     * The instructions are concatenated in a fixed order: intent, capabilities, mob traits,
     * rewards and sound guidance first, then the field-by-field rules in the text block, then the
     * model plan prompt, the block contract and the runtime API contract. The field rules repeat
     * the limits enforced by checked() and schema(), such as the fourteen forms, power 1..8 and
     * the java/physical agreement.
     */
    public static String instructions() { return CreationIntent.instructions()
            + CreationCapabilities.instructions()
            + MobTraits.contract() + CreationRewards.instructions()
            + SoundDesign.instructions()
            + """
Design one complete playable Minecraft discovery from two ingredients. Meaning, artwork and behavior are YOUR authored output, not a recipe table. An established concept or an original coherent invention is valid. Make the input contributions concrete when combining ingredients; a direct request keeps the player's exact intent. Cultural and fictional associations are welcome; explain the association honestly. Do not invent unsupported chemistry, unrelated bonuses or nonsense compound names. Ordinary materials need no utility or code. Terrain materials are useful cube blocks, not heaps.
DEFINING FUNCTION: implement what makes this object useful or alive. Add a memorable signature only when it follows from the request, construction and ingredients. Do not add unrelated magic or an extra power merely to distinguish an item. A real app, precise tool, original defense or readable encounter can be the signature.
UNITS AND SCALE: use actual Minecraft units: 20 health points is a normal player; 2 points is one heart; 16 model units is one block; timers use20ticks per second. Equipment statistics are explicit native attributes, not a power rating. Respect supplied parent baselines and requested tradeoffs. Use selected native references or lookup_java for relevant exact APIs; do not invent values or copy the power level of a reference mod. Large creatures use program.scale (0.25..32), which changes their actual rendered model and collision dimensions; derive the scale from their assembly and the requested height. Extra health alone does not make a large boss or implement its attacks.
connection: explain the two contributions in 20 words.
concept is the NAME players see. Title Case like vanilla items (Diamond Sword, Golden Carrot, Blast Furnace, Netherite Upgrade). Say what it is first, then make it memorable: a material, creature or origin word plus the real object type (Dragonscale Sword, Ember Lantern, Copper Golem Core). Real-world things keep their proper name and spelling (YouTube, Synagogue, AK-47, Eiffel Tower). One to three words; no articles, no ingredient lists, no "Block of" unless it is a storage block of a material, no filler adjectives (Magic, Special, Super, Ultimate, Enhanced).
tagline: one evocative line of 5-12 words shown under the name in the tooltip, in the voice of in-world lore: what it is or its legend ("Forged from a wyrm's tooth; it still remembers fire."). Never instructions, stats or how Minecraft works.
construction: 20-35 words describing intrinsic physical parts and ordinary function.
form is the real Minecraft interaction: device is a reusable handheld gadget or artifact without forced mining/weapon/consumption behavior; armor is wearable; food restores hunger; consumable is a finite-use non-food item; entity is ANY mobile creature, rideable vehicle or machine. gun is ANY handheld ranged device that fires without drawing a string: firearms, blasters, lasers, flamethrowers, launchers, shooting wands. bow and crossbow are ONLY drawn-string archery with vanilla arrows; never use them for a gun. Vehicles are full usable entities, not miniatures, followers or stationary souvenirs. A melee weapon remains a sword even if its material is fictional. Choose block for stationary fixtures/material cubes. power is only a legacy rating, never the source of stats.
stats: explicit equipment numbers for swords/axes/pickaxes/guns (otherwise null); for a gun they are its melee (butt-strike) numbers, while shot damage lives in program. attackDamage is TOTAL full-strength damage in health points before armor, including the player's base 1. Two points equal one heart. attackSpeed is attacks/sec. Preserve useful input equipment's baseline for an upgrade or cosmetic change, without summing parents or inventing a boost; explain concrete tradeoffs in basis. Read actual supplied baseline numbers.
traits: food, armor, consumable, block and mob fields must be null except the one matching form (mob for entity). Food nutrition is hunger points (two per icon), saturation is TOTAL saturation points, seconds is use duration. Do not make all food magical or always edible. Set drink for beverages. Armor has actual slot, defense points, toughness, knockbackResistance (0..1) and durability. Compare supplied parent armor stats; enhancements need reasons. Consumables have finite uses (one is typical), duration and animation; implement effect in on_consume. A reusable tool is not a consumable. Remainder is minecraft:air or the actual empty vanilla container, e.g. a glass bottle or bowl. For multi-use consumables, return the container only on the last charge. Engine handles survival consumption, creative exemption, wear and inventory overflow.
appearance:20-35words defining the requested silhouette, proportions, materials and shading; no scene. A flat icon uses16x16pixels; an assembly uses its32x32material atlas and real modeled inventory/held views. For armor, surface: 20-30 words describing the suit's design language shared by every face (plates, trims, glowing elements, colors). For other forms surface is empty. Armor is worn on the standard Minecraft armor rig; pixels.armor paints its faces and adds 3D cubes (pauldrons, horns, crests, plates) on its bones. The rig is not a new body anatomy.
assembly: required for blocks/entities; optional for any non-armor handheld item. Use an authored assembly for a volumetric weapon, tool or device, with fixed parts by default. Alternatively a custom on_model mesh may implement an unusual shape. A flat16x16weapon sprite is insufficient for a requested substantial3Dheld object. Armor uses its separate worn rig. Create defining functional parts, not generic stacked slabs. Vehicles need a connected chassis, correct wheel count, cabin/open seat area, and useful external apparatus; keep seat space clear. All geometry and material descriptions are authored here. Use fixed motion on vehicle body parts; left/right is walking-limb swing, not wheel rotation.
functionPlan: decide what the player can actually DO with this object and what changes in the world. Its ordinary defining function is REQUIRED, not an optional bonus. A device, station, storage object, mechanism or machine must work, not merely look like one. Inherit meaningful capabilities from functional ingredients when the result's identity implies them. implementation=physical only when placement/mining/static emitted light, native equipment, nutrition or ordinary material use fully delivers that function; explain why. Otherwise implementation=java and program must implement it. Write the plan in intent before implementation and keep the concrete functionPlan concise. Check each requested outcome against the actual code and supported integrations before submitting. The intent is not evidence that a requirement passed. Do not label a functional device as decoration to avoid implementing it.
WHAT YOU CAN BUILD. This is a capability map, not a template list; choose the mechanism that makes the request genuinely work in the running game:
COOLDOWNS: Use player.getCooldowns().addCooldown(c.stack,ticks) and isOnCooldown(c.stack). The engine groups by discovery ID, so different creations stay independent and copies share a cooldown. Never use the backing registry item ID as the group: many unrelated creations share that host item. Use c.state readyAt values per ability if other actions should remain usable.
- Guns and other shooters: form=gun. Implement the requested shot type, ammunition, reload, rate and feedback. Right-click is on_use; held automatic fire can poll c.down(USE) with a real cooldown. A real rocket must travel and collide as a projectile; do not substitute hitscan or a flying copy of its launcher. Use c.createBody("rocket",position,velocity,true) for a distinct projectile whose mesh points along local+Z; the fourth argument sets orientation before its first network snapshot. Author its on_model geometry separately from the held/inventory weapon, using c.modelRole and c.visualRole. A volumetric held launcher/tool can use an authored assembly with a32x32material atlas or a real client mesh. A projectile-only client branch does not create the weapon model in hand. Use suitable sound, muzzle feedback, recoil, loading motion and readable actual ammunition state; feedback must follow real server events and fit the object's mechanism. Do not automatically add hitscan tracers to a slow rocket, force magazines onto a single-shot object, or add unrelated effects. Vanilla projectile entities remain valid when their mechanics and appearance match the request.
- Sounds: synthesize any sound in clientSource (noise bursts, sine/square/saw oscillators, pitch sweeps, envelopes, simple filters) with c.draw.defineSound and play it with c.draw.playSound; server code plays it for everyone nearby with c.sound(name,pos,volume,pitch). Vanilla sounds by id: c.sound("minecraft:entity.generic.explode",pos,1,1).
- Custom screens, HUD overlays, camera effects, extra 3D geometry, trails and particles: clientSource.
- Machines, storage, vehicles, pets and companions: block/entity forms with their own program.
- Buildings and whole structures (a temple, a synagogue, a castle, a village): an item or block whose on_use/on_place builds the complete structure with c.build (see BUILDING below), detailed inside and out, not a symbolic block.
- Characters and NPCs with real personality: form=entity with goals, schedules and inventories, talking through c.ask (see CHARACTERS below).
- Changes to the WHOLE game (every zombie flies, gravity changes, all mobs become pigs, a new game mode) are world mods made separately with /ic mod; an item can still change entities near it while used or held.
Anything the real Minecraft 26.3 API can do is allowed. Prefer a complete, working, fun mechanic over a cautious decoration; never fake a function with particles alone.
program: null only for implementation=physical. For implementation=java provide executable Java 25 source. program.instructions is the ABILITY TEXT players see only when they hold Shift: name each special ability and how to trigger it, with numbers that matter ("Charged hit: breathes a 5-block cone of fire. Cooldown 8 s."). Never explain vanilla basics (attacking or swinging a weapon, eating, wearing armor, placing or mining blocks, durability) and never state that something has no special ability; an empty string is fine when nothing is special. Implement the object's meaningful behavior using Minecraft 26.3 official Mojang names and the context below. Do not call imagined functions. Do not replace a real function with decorative particles alone. Initial resources should be logically finite; refill must use an actual environmental source or held container. Conditional behavior, timers, state machines, math and helper functions are allowed. Visible feedback accompanies functional effects: a projected stream emits actual particles as well as the actual world operation. Controls: blocks and held items use RIGHT-CLICK for on_use, entities RIGHT-CLICK for on_interact. R/G are available through the input channel while holding a discovery or riding it; document only input actually handled. Provide instructions for actual implemented actions. Poll environmental sources only when needed and at most twice per second, not every tick. Selected mechanic references may follow; adapt their architecture to this runtime rather than importing external mod classes. Scale multiplies the assembled entity only (0.25..32); use 1 for other forms. Entity geometry fits a one-block footprint BEFORE scale; choose scale so vehicles are rideable. seat is [u,v,w], each 0..1, a FRACTION of the complete assembled bounds: u left-to-right, v ground-to-top, w front-to-back. This positions the rider's seated attachment. Choose the actual seat surface, not above the roof. Provide an open cab/seat instead of burying the rider inside a solid box. Calculate scale from the requested dimensions and the actual unscaled bounds, rather than using one default for all vehicles or creatures. A typical car may need scale2..3; a kaiju can need much more. Think through the actual wheel locations: all wheels at the same bottom level with left/right symmetry, real front/rear spacing.

"""
        + ModelPlan.prompt("either") + "\n" + BlockTraits.contract() + apiContract(); }

    /** API-specific execution contract for item/entity/block behavior. */
    public static String apiContract() {
        // Only the placeholder inside this text block is substituted with
        // CreationLimits.SOURCE_LIMIT, because replace() runs before worldTools(), the common Java
        // signatures and the client contract are appended. Those later parts reach the prompt
        // exactly as they are returned.
        return """
JAVA RUNTIME v2. program.apiVersion=2. Write imports plus public class Behavior implements dev.drasafen.runtime.DiscoveryBehavior with public boolean onEvent(dev.drasafen.runtime.BehaviorContext c) throws Exception. No package declaration. You may define helper methods, nested classes, custom Goal implementations, algorithms, math, state machines and use the ACTUAL public Minecraft server API. This is not a list of prefabricated behaviors. First use the QUICK API REFERENCE at the end of these instructions, which already gives exact signatures of the most used classes; call lookup_java only for classes or members it does not list, and put every lookup you need into ONE round instead of one class per round. Use lookup_java for version-specific classes before guessing signatures, especially recipes, damage, inventories and goals; lookup_java searches inherited members too; provide relevant method/field name fragments in members to obtain their exact signatures in one request. Use members=null for a general class overview. Do not inspect classes for methods already fully documented in this contract. The final JSON source is compiled against the actual game before acceptance; if it fails, you receive the compiler diagnostics and can repair it. Prefer returning the complete source once in the final JSON. If you used compile_java successfully, its source_ref may replace the unchanged source field in the final JSON; the engine expands the exact checked code. Use optional compile_java only when a scratch compilation will resolve a concrete uncertainty. Batch independent lookup_java requests in one response, and reuse signatures already returned instead of looking them up again. This compiles only; nobody rates or rewrites your concept. Use Minecraft 26.3 official names. Do not use Yarn, intermediary names, or APIs from older Minecraft versions. CompoundTag getters return Optional: use getIntOr(key,0), getLongOr(key,0L), getBooleanOr(key,false), getStringOr(key,""), getCompoundOrEmpty(key). Damage uses hurtServer(ServerLevel,DamageSource,float). Client rendering uses extraction/submission and render states; inspect installed signatures before authoring native rendering.
VEHICLE INPUT: positive c.strafe() is A/left, negative is D/right. For yaw in radians, forward=(-sin(yaw),0,cos(yaw)), left=(cos(yaw),0,sin(yaw)); ADD the strafe vector. c.forward/strafe/jump use expiring rider input, never raw sidewaysSpeed/forwardSpeed without freshness. Handle transfer to the actual passenger, hover on stale input, keep dismount inside the world border with supported collision-free clearance. When an authored pickup successfully returns its item, call c.mob.markDeployed(ItemStack.EMPTY,playerUuid) before discard so intentional pickup cannot also trigger the early self-removal refund.
Context public final fields: String event; Discovery discovery; ServerLevel world; ServerPlayer player (may be NULL for autonomous hosts with offline owner); CompoundTag state; ItemStack stack (EMPTY for placed hosts); RobotEntity mob (PathfinderMob, nullable); DiscoveryBlock.Data block (BlockEntity implements Container, nullable); ScriptBodyEntity body (Projectile, nullable); LivingEntity target (hit victim or null); Vec3 origin; double dt; long tick; Container inventory (27 slots for blocks,9 for mobs,null for items). Writable event-detail fields: Entity other; BlockPos pos; Direction side; InteractionHand hand; DamageSource damageSource; float amount; HitResult collision. Imports dev.drasafen.game.*, dev.drasafen.runtime.*, and normal net.minecraft.* packages as needed.
Events: on_init once per loaded host instance BEFORE first event (block/entity programs initialize when placed, not while their deployable item is carried) (also after world reload; initialize missing NBT fields only). on_tick: mob/block every tick, dt=.05; continues in loaded chunks with owner offline, player may be null. on_use: reusable held item right click OR placed block interaction, player present. on_consume: food/consumable finishes use; return true for successful finite consumption, false to keep charge. on_interact: mob right click. on_hit: after ordinary melee hit, target set. on_wear: equipped armor2Hz dt=.5. on_inventory_tick: handheld item's inventory tick (not placed-block/entity items), amount is slot index. on_use_block: item on block, pos/side/hand set. DEPLOYABLE MOB ITEMS (family robot) work differently: right-clicking a block with the item places the item itself as the mob c.mob and consumes the item in survival; the item NEVER receives on_use, on_use_block or other held-item events, before or after placement. Put the whole design in the placed mob's events (on_init, on_tick, on_interact for mounting or menus, on_damage, on_death). The placed mob IS the object: never discard it in on_init or on_tick because it lacks state you meant to set from a held-item event. c.createMob spawns an additional mob and is not how the object itself appears. on_use_entity: item on a living entity, other/hand set. on_mine: item mined pos. on_release: released item use, amount is remaining use ticks. on_place: block placed. on_break: placed block removed. on_neighbor: neighboring block changed, pos is neighbor. on_step: entity steps on block, other set. on_damage: mob before damage, damageSource/amount set, return true to cancel or modify amount to scale it. on_death: mob death. on_body_tick/on_body_collision: moving sprite host, collision HitResult on collision; body.incoming is velocity BEFORE collision in blocks/second, body.normal is contact normal. The engine stops body motion before collision callback. Vanilla velocity is blocks/TICK, not blocks/second. Default return false for irrelevant events.
c.state is per-instance persisted NBT, including arbitrary compounds/lists and vanilla serialized items. Do not use keys starting _ic_. Java fields may cache goals or intermediate state, but reset when the host is reloaded, copied or code updated. Persist resources, timers and machine progress in NBT, initialize only if missing. No static mutable state. Behavior callbacks run on server thread; no background threads, networking, file IO, reflection, system commands, class loaders or client imports. Code accesses GAME objects. Keep scans bounded to loaded chunks, respect world/player permissions, don't damage unrelated things, and handle nulls. Loops/method entries have a cooperative20ms/100000-step budget; a bad native/vanilla call cannot be forcibly interrupted. Do not catch Throwable or budget failures. Failures pause the host and preserve data. An independent creation review can return concrete request/code/presentation defects for a bounded patch; its opinions are not runtime acceptance evidence. No fixed behavior is substituted.
Mining tools: configure the actual DataComponents.TOOL on c.stack during on_init to match the material and intended mining tier, effective blocks, mining speed and damage per block. You can copy a vanilla item's Tool when preserving its exact mining properties, or construct your own native rules for a different design; inspect those APIs. The engine honors these native components for speed, harvest eligibility and wear. The legacy default is a generic iron-tier pickaxe/axe and is NOT your material specification; do not leave it unchanged while claiming a different tier. Components persist on that stack; set them on each host initialization so newly crafted/refreshed copies receive the same properties. Do not reset existing durability wear. Server-side entity interactions pass c.hand; if main-hand code returns false and the offhand is nonempty, the engine offers the event to the offhand. Return true only when you handled the interaction.
c.goals(), c.targets() return the mob's real GoalSelectors; you can add vanilla Goals or YOUR custom Goal classes during on_init, remove them, use getNavigation(), getMoveControl(), setTarget(), attributes and any accessible public mob API. Vanilla pathfinding works; no engine follow behavior is injected. Register goals on every on_init, NOT behind a persisted NBT flag: goals are transient and disappear on reload. Never add the same goals every tick. Goals run within the same cooperative budget. If you use inner Goal classes, avoid ambiguous BehaviorContext vs Goal context, capture the mob explicitly.
c.riding(), c.primary(), c.secondary(), c.jump() return booleans; c.forward(), c.strafe() return floats -1..1. W/S,A/D,R,G,Space input while owner is mounted, expires after10ticks. forward is +1 for W, -1 for S; strafe is +1 for A (left), -1 for D (right). Turning uses Minecraft yaw: positive degrees turn RIGHT. Choose practical speeds in blocks/second and turning in degrees/second, NOT per tick. c.drive(speed,turn) optionally requests a generic vehicle movement for THIS tick (blocks/sec,degrees/sec). Calling drive(0,0) still overrides pathfinding for that tick. Do NOT call drive while autonomous goals/navigation should move the host. It is optional: vanilla travel/navigation is otherwise active. Movement alone does NOT implement every vehicle. Decide its propulsion, terrain/track/water constraints, loading/cargo, braking, and resource consumption from its actual identity. A biological mount needs meaningful autonomous behavior, not just a vehicle with an animal picture. Use world block/fluid states, actual navigation/goals and vanilla APIs to implement these. Never initialize a fuel counter and then ignore it. Mount directly with c.player.startRiding(c.mob); generated code decides conditions. Shift dismounts. Only traits.mob.pickup=owner enables owner Shift+empty hand recovery, with room in inventory and no combat, riders or mount. Default pickup=none; enemies and bosses must not be pocketable. c.mob.inventory() is persistent SimpleInventory9; pickup drops cargo without duplicating it.
FUNCTIONAL INTERFACES ARE PART OF THE REQUEST. Choose a real interface matching what the object does. A processor, furnace, crafting machine, fluid tank, energy device, filter/router or upgrade station is incomplete with a generic chest grid. Show actual role-specific slots, live process/resource state and meaningful controls; enforce their server-side rules. Outputs reject item insertion; inputs accept only appropriate ingredients; quick-move and ordinary clicks preserve items and obey the same rules. A decorative progress bar disconnected from the real process is not progress. A fuel-free machine must not invent a fuel requirement or show a misleading fuel slot.
DEVICE PANELS: c.openPanel(new dev.drasafen.runtime.Panel(title,width,height)) opens a non-storage native screen bound to this actual held item or placed block. Chain .colors(bg,fg,accent), .text(x,y,w,h,text,color), .button(action,x,y,w,h,label), .progress(x,y,w,h,value,total,color), .browser(action,x,y,w,h,label,httpsUrl), .link(action,x,y,w,h,label,httpsUrl). Content dimensions120..480 by100..360; max32 widgets; widget rectangles stay inside. The engine renders its title above the content canvas, so content coordinates start at(0,0). Buttons invoke existing on_action with c.action and c.data.getBooleanOr("_panel",false)=true. Rebuild the desired page with c.openPanel from that callback; optional on_panel_tick every5ticks refreshes genuine state. Keep durable values in c.state; display changes do not create resources. The engine rejects stale/forged/disabled actions and invalid hosts. .browser and c.openBrowser(Component title,String httpsUrl) use actual optional MCEF Chromium, including web input/video when that backend supports it; require a compatible initialized MCEF client. .link opens the external browser after native confirmation. These are different capabilities: an external link is not embedded browsing, and a rendered browser is not evidence of a successful service login. Generated code must never invent remote replies or expose authorization secrets in shared state.
c.openInventory(Component title) opens ordinary storage for c.inventory (27 block slots or9 mob slots). Use it for storage objects whose purpose is storing items, not as a fallback for machines. c.openProcessor(Component title,int inputSlot,int outputSlot,String progressKey,int totalTicks,java.util.function.Predicate<ItemStack> acceptedInput) opens a dedicated two-slot processing screen with an input, a read-only output and a synchronized progress arrow. inputSlot/outputSlot map to the persistent host inventory; progress is read live from c.state.getIntOr(progressKey,0). YOUR on_tick code must update that same progress key and perform the actual recipe. This helper has no fuel slot. For non-inventory apps and control panels use c.openPanel and authored button actions; for arbitrary layouts use a managed client canvas. Reuse registered screen hosts; dynamic modules cannot register a new ScreenHandlerType after startup. More complex inventory devices need compatible native handlers/adapters and actual client presentation; inspect native APIs through lookup_java. Use an actual native furnace-style handler when fuel and recipe slots fit its semantics. Use mod-source examples for the structure of multi-input, energy/fluid and filtering interfaces, adapting their architecture to this runtime rather than importing absent mod classes.
Slot indices, recipes, fuel, transformations, progress, constraints and speed are YOUR code. Use the world's actual RecipeManager and appropriate RecipeInput for vanilla recipes; do not embed a static ingredient-result recipe list. Container persists across saves and block pickup. The menu input predicate governs menu interaction only. A simple placed processor can call c.configureProcessor(inputSlot,outputSlot,Item... acceptedInputs) from its events to persist matching item/slot rules for hoppers: top inserts input, bottom extracts output, sides expose those same two roles. More complex automation needs an appropriate persistent host policy or native sided inventory. Call inventory.setChanged() after editing contents. Never copy inputs without consuming them, overwrite outputs, lose fuel remainder containers, reset unfinished progress on reopen/reload, or ignore output capacity and access distance/host existence. A failed action must leave inputs intact.
c.createBody(Vec3 position,Vec3 velocityInBlocksPerTick) is the legacy moving copy of this object's artwork. Use it only when actually throwing/copying that object. c.createBody(String visualRole,Vec3 position,Vec3 velocityInBlocksPerTick) creates a distinct presentation role, e.g. rocket/dart/payload; it never silently uses its launcher's icon. Write its real client mesh or explicitly body.setVisualItem(a native ItemStack); a neutral fallback marker is not a finished projectile. Prefer c.createBody("rocket",position,velocity,true) to initialize velocity alignment before spawn and its first network snapshot. body.setVelocityAligned(true) can change it later. The velocity-oriented model frame uses local+Zforward and center(.5,.5,.5); legacy bodies remain camera-facing. All overloads return ScriptBodyEntity or null, share the program and copy NBT; initialize role-specific flight state rather than reusing launcher-only counters. Bodies do not implicitly explode, poison or persist indefinitely: author physics, expiry and collision effects. Engine lifetime is30seconds and requires an online nearby owner. c.createMob(Vec3 position) creates a PathAware host with this discovery; native EntityTypes are also available. Respect world/player permissions and actual loaded terrain.
DiscoveryBlock.LIGHT is0..15; POWERED boolean drives redstone15/0; world.setBlock updates these properties. Base block/entity geometry comes from the generated physical design; clientSource can animate parts and draw arbitrary additional textured geometry. Runtime registry additions and mixins into already loaded classes cannot be installed by a module. Use the shared action/visual transport instead of registering network types. Client rendering code belongs only in clientSource. Use existing registered hosts and vanilla screen handlers. source and clientSource each at most SOURCE_LIMIT characters (see engine capabilities). clientSource is null unless the intended object needs custom presentation or controls; ordinary physical objects need no client module. Keep modules concise; reuse methods instead of repeating code. The engine compresses large discoveries for Minecraft storage. Preserve requested mechanics; do not remove functionality just to meet the old 14000-character budget. Both sources are authored in the SAME response and compiled in the background, not via a second authoring request.
c.sound(String name,Vec3 position,float volume,float pitch) plays a vanilla sound when name is an id like "minecraft:entity.generic.explode", otherwise the sound this object's clientSource defined with c.draw.defineSound, for nearby players.
Generic server extensions: c.down(int buttons) reads a fresh input bitmask: ATTACK=1, USE=2, PRIMARY(R)=4, SECONDARY(G)=8, JUMP=16, SNEAK=32, SPRINT=64. Events on_input (changed held/worn/ridden input) and on_action (custom client message) are available. on_action supplies String c.action and CompoundTag c.data; validate intent/resources on the server. c.visual(String channel,CompoundTag payload,Vec3 position,int lifetimeTicks,double radius) sends a transient effect to nearby clients (payload max4096 SNBT chars, lifetime1..1200 ticks, radius<=96). Send the description/start state once; compute frame motion locally. This transports data, not a predefined effect. Constant streams should coalesce work and have finite lifetimes.
"""
        .replace("SOURCE_LIMIT", Integer.toString(CreationLimits.SOURCE_LIMIT)) + worldTools() + JavaSignatures.common() + clientContract();
    }

    /** Engine-owned capabilities for whole-structure construction and in-world personality. */
    public static String worldTools() { return """
BUILDING WHOLE STRUCTURES: a building item always builds where the player uses it, in survival and creative (in survival consume one item after starting); it NEVER refuses because of terrain, slopes, plants, existing blocks or entities, including the player standing there. First call c.prepareSite(BlockPos from,BlockPos to,BlockState foundation) for the footprint volume: the engine moves every entity just outside, clears the volume and fills foundation under it down to solid ground. Orient the entrance toward the player (use the player's horizontal facing) and place the footprint in front of them. c.build(BlockPos pos,BlockState state) queues a block; the engine places queued blocks over the next ticks (thousands per tick) outside your 20 ms budget, so tens of thousands of blocks are fine. Design the whole building in code: foundation on the terrain (world.getHeight(Heightmap.Types.MOTION_BLOCKING,x,z)), cleared volume (queue air first), walls with windows and doors, floors, a real roof shape, stairs and slabs with facing states (state.setValue(StairBlock.FACING,Direction.NORTH)), interior furniture and decoration fitting the building's culture and purpose, lighting, and a coherent palette of real blocks. c.afterBuild(Runnable) runs once every block queued before it exists: fill chests, write signs, spawn residents. c.buildTemplate("minecraft:igloo/top",pos,Rotation.NONE) places a vanilla template; complete vanilla jigsaw structures (villages, ancient cities, bastions) come from the command "place structure minecraft:village_plains x y z" via world.getServer().getCommands().performPrefixedCommand(world.getServer().createCommandSourceStack().withSuppressedOutput(),...). c.buildPending() reports queued blocks.
PROTECTED MEMBERS: dev.drasafen.runtime.Access reaches protected and private members of Minecraft objects by official name: Access.get(obj,"field"), Access.set(obj,"field",value), Access.getFloat/getDouble/getInt/getBoolean, Access.call(obj,"method",args...). Use it when the public API is not enough (a mob's goalSelector or moveControl, a model's protected parts), not for everything.
CHARACTERS: c.ask(String persona,String message,String tag) asks a language model to reply in character. persona: who they are, what they know, how they speak, their goals and current situation; message: what the player said plus relevant facts (time, place, quest state, a short memory kept in c.state). The reply arrives later as event on_answer on the same object with c.action equal to tag and c.data.getStringOr("text","") (or "error"); then deliver it (chat via player.sendSystemMessage, a name tag, a client dialogue screen). ask returns false while a reply is pending or the shared limit of 40 per minute is reached. Combine dialogue with real behaviour: goals and schedules, trading through real inventories, quests tracked in c.state.
""";
    }

    /** Client-side visual behavior contract. */
    public static String clientContract() {
        // This text is the last piece appended by apiContract(), so in a full prompt it comes
        // after the world tools and Java signatures and just before the ingredient data added by
        // inputs().
        return """
Optional clientSource: imports plus public class Visual implements dev.drasafen.runtime.VisualBehavior { public void onEvent(dev.drasafen.runtime.VisualContext c) throws Exception { ... } }. No package. Separate loaded class, may define helpers/algorithms and access actual public Minecraft CLIENT APIs. No filesystem/network/process/thread/reflection access. Never register permanent callbacks; all code runs through these managed events: on_init for first activation; on_reload after source replacement; on_tick at20Hz; on_input for focused changed input; on_world for world graphics; on_hud for overlays; on_camera for temporary camera offsets; on_model for per-instance mesh animation; on_screen/on_pointer/on_key/on_character/on_close for a managed custom screen. No automatic animation algorithm is selected. Do not mutate server-authoritative state from the client. No global static mutable state.
Equipped armor automatically receives managed client tick, HUD and input callbacks even with empty hands. Its session binds to the exact equipped item and closes on removal; no permanent callback registration is needed.
For resource consumption specified as a rate, accumulate actual active time across interruptions so toggling a control cannot erase incurred cost. Follow an explicitly requested uninterrupted charge-up mechanic when that is the intended rule.
VisualContext fields: String event,channel,modelRole,visualRole,modelView; Discovery discovery; ClientLevel world; Player player; Entity entity(nullable); ItemStack stack; Vec3 origin; CompoundTag state(server snapshot),local(client state retained across hot reload),data(transient message); double time,age,dt(seconds); int input,width,height; boolean focused. down(int mask); send(String action,CompoundTag data) sends intent to the associated held or worn item, owned nearby block or entity. Transient c.visual messages are separate instances with channel/data, age and origin; they receive the same client callbacks and expire automatically. Held and worn item state snapshots reflect synced item NBT; block/entity/body NBT snapshots up to4096 SNBT chars sync automatically when changed, at most10Hz. For larger state, send a compact projection with c.visual. Use c.local for animation state, initialize keys only when missing. Sources change atomically after compilation; persistent server NBT is retained. Existing hosts receive on_init again after server code changes, so migrate by key presence.
ANIMATION. Creatures and machines must move as if alive. In on_model, c.draw.pose(partIndex,translationBlocks,rotationDegrees,scale) moves a part around its authored joint this frame (partIndex = order in assembly.parts, -1 = whole model). Drive poses from real state, smoothly (Math.sin, lerp, easing): a walk cycle from ((LivingEntity)c.entity).walkAnimation.position(tickDelta) and speed(tickDelta) (legs about ±35°, arms opposite, wheels spin with distance travelled), idle breathing (body bob of 0.01-0.03 blocks, slight head sway), the head turned toward where the creature looks (c.entity.getYHeadRot() minus body yaw), looping tails, wings and antennae, and one-shot attack, ability, eating or sleeping animations timed from a world-time stamp that server code writes into c.state (progress = (c.world.getGameTime()+tickDelta-start)/durationTicks). Held items animate with part -1 (recoil kick, spin, reload tilt). Choose motion from this object's purpose. Living entities need coherent locomotion/idle/attack animation, while a rigid tool, ordinary material or deliberately still object can stay still. Never add an unrelated glow, spin or pulse merely to fill a callback.
Sound: c.draw.defineSound(String name,int sampleRate,float[] samples) registers a synthesized mono sound (samples -1..1, 8000..48000 Hz, at most 6 s, up to 24 names, define in on_init/on_reload, names a-z0-9_.-); c.draw.playSound(String name,Vec3 position,float volume,float pitch) plays it, position null = at the listener without distance falloff (first-person feedback), otherwise in 3D; pitch 0.5..2. The same name played from server code with c.sound(name,pos,volume,pitch) reaches every nearby player whose module defined it. Build waveforms with plain math (Math.sin, java.util.Random noise, exponential decay envelopes); keep arrays short and generate them once.
c.draw is VisualCanvas: texture(String name,int width,int height,int[] argb) creates a named immutable 1..128px texture, at most16 names per module revision; define in on_init/on_reload. quad(String texture,Vec3 a,b,c,d,float u0,v0,u1,v1,int argb,boolean luminous); billboard(String texture,Vec3 center,float width,float height,float rotationDegrees,int argb,boolean luminous); line(Vec3 from,Vec3 to,float width,int argb). box(String texture,Vec3 min,Vec3 max,int argb,boolean luminous) submits six full-UVfaces for a real volume. Empty texture name means white, not this item icon. Geometry is world-space in on_world and model-local blocks in on_model. PRESENTATION ROLES: c.modelRole is held,inventory,projectile,equipment,entity,block or world; c.visualRole is a projectile's authored role name. Branch intentionally between roles. During on_model, c.modelView is the ACTUAL item transformation mode in lowercase: first_person_right_hand, first_person_left_hand, third_person_right_hand, third_person_left_hand, gui, ground, fixed, head or none; non-item hosts use their coarse role. Use it for per-view geometry/poses instead of guessing from the global camera perspective (which would be wrong for another player). For weapon/tool geometry follow HELD-OBJECT CONTRACT v1 and provide held landmarks. Native first/third and left/right transforms are engine-owned, including when clientSource only adds particles or projectiles. Do not manually compensate camera angles. HELD ITEM LOOK: the engine renders an authored assembly when present, otherwise the flat icon; a successful nondegenerate on_model mesh replaces that default and moves with the hand (model-local blocks: the sprite occupies x 0..1, y 0..1 around z 0.5; a long blade may reach y 2). Build a custom 3D held look there from quads. Never draw the item itself in on_world near the player: world-space copies float beside the hand. on_world is for effects in the world (beams, trails, auras, impacts). draw.screen(String title,boolean open) opens/closes a non-pausing managed screen for this instance; draw it in on_screen using HUD methods. on_pointer supplies c.data mouseX/mouseY(double),button(int),pressed(boolean); on_key supplies key(SDL scancode; use com.mojang.blaze3d.platform.InputConstants),modifiers(int),pressed(boolean); on_character supplies character(String). Escape closes the screen. Use on_close to save local edits or send intent. HUD: text(String,int x,int y,int argb),rect(int x,int y,int width,int height,int argb),image(String texture,int x,int y,int width,int height,int argb). pose(int part,Vec3 translation,Vec3 rotationDegrees,Vec3 scale) during on_model: -1 transforms the whole object; zero-based part indices transform assembled parts and descendants. Part rotation/scaling is around its authored assembly joint; -1 uses the model origin. Translation is in model-local block units. camera(float yawDegrees,float pitchDegrees,float rollDegrees) during on_camera applies temporary offsets without altering the player's aim. Arbitrary meshes are built from quads; textures and motion are authored by your code, with no named effect library. Frame callbacks have4ms/50000-step and4096-primitive budgets, shared world/HUD pass8ms; never scan the world per frame or upload textures per frame. Use lookup_java for exact native client APIs only when needed. Instructions must describe only actions actually implemented. Avoid boilerplate and unnecessary API lookups. Ordinary materials need program=null.
""";
    }
}
