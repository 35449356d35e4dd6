/*
 * Builds the prompts and JSON schemas for a staged, model-driven item-invention flow, and turns
 * the model's JSON answers into checked records. A combination usually moves through these stages:
 * a Meaning (concept and connection); an Identity whose kind fixes a game family and primary
 * handling; an Idea whose effects come back as action sentences and are decoded to ability keys;
 * then look, canvas and visual art direction; then geometry; and finally Idea.discovery.
 * Interaction labels and actionName sentences serve twice, as text shown in prompts and as schema
 * enum values. interactionKind and decodeAction turn them back into keys by exact string match, so
 * prompt text, enums and decoders must stay identical. Every validator throws
 * IllegalArgumentException, with a message worded as guidance for the model.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The model-facing mechanic and design contracts. */
public final class Invention {
    /**
     * ability holds an exact action sentence as the model returns it until Idea.withIdentity
     * decodes it. After that it holds the ability key, which is what Idea.checked and discovery
     * expect.
     */
    public record Effect(String ability, String reason) {}

    // Each interaction pairs the internal kind with the label offered to the model.
    public enum Interaction {
        /**
         * Declaration order is the order of the options in interactionPrompt and in the schema
         * enum. The prompt tells the model to pick "the last option" only when nothing else fits,
         * so MATERIAL must stay the final constant.
         */
        MELEE("sword", "Swing the held weapon to damage a target in melee"),
        PICKAXE("pickaxe", "Mine stone and ore with the held tool"),
        AXE("axe", "Chop wood with the held tool"),
        BOW("bow", "Draw by hand and release to shoot an arrow"),
        CROSSBOW("crossbow", "Load a projectile, then trigger a separate shot"),
        ARROW("arrow", "Supply ammunition for a bow or crossbow"),
        FOOD("food", "Eat or drink it to restore hunger"),
        CREATURE("creature", "Place a living creature or mobile companion"),
        BLOCK("block", "Place a building block, stationary fixture, machine or plant"),
        /**
         * The kind "object" maps to the "material" family and "plain" handling in Identity.
         */
        MATERIAL("object", "Keep a loose material, collectible or object with no supported primary action");

        /**
         * Every kind here is a case in Identity.family, so an Identity built from an Interaction
         * never reaches that switch's default branch.
         */
        final String kind;
        /**
         * The label is shown to the model and returned verbatim. interactionKind matches it with
         * case-sensitive equals, so each label must be unique and reproduced exactly.
         */
        final String label;

        Interaction(String kind, String label) {
            this.kind = kind;
            this.label = label;
        }
    }

    /**
     * Inverts the label-to-kind pairing with a linear scan. For example, "Eat or drink it to
     * restore hunger" gives "food". A null, misspelled or paraphrased label matches nothing and
     * throws.
     */
    private static String interactionKind(String label) {
        return Arrays.stream(Interaction.values())
                .filter(i -> i.label.equals(label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Choose an implemented primary interaction"))
                .kind;
    }

    /**
     * The guidance is followed by one "- label" line per constant, in declaration order, so the
     * list always ends with the MATERIAL label that the text calls "the last option".
     */
    private static String interactionPrompt() {
        return "Choose interaction by what the user DOES with this exact object. A fictional "
                + "material or energy source does not disable ordinary melee attacks, mining or "
                + "eating. Basic damage and durability are part of weapon/tool handling, not "
                + "optional magical effects. A lack of supported EXTRA powers is not a reason to "
                + "classify a usable weapon as a collectible. Choose the last option only when "
                + "none of the primary actions fit. A symbol or miniature depicting a weapon is "
                + "distinct from the usable weapon itself.\n" + String.join("\n",
                        Arrays.stream(Interaction.values()).map(i -> "- " + i.label).toList());
    }

    /**
     * Produces a string schema whose enum holds exactly the labels, in the same order as the
     * prompt. This constrains the model to values that interactionKind can decode.
     */
    private static JsonObject interactionSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "string");
        // The label list is serialized to a JSON array by the shared Discovery.JSON instance.
        schema.add("enum", Discovery.JSON.toJsonTree(Arrays.stream(Interaction.values())
                .map(i -> i.label)
                .toList()));
        return schema;
    }

    /**
     * Holds the answer to classificationPrompt, with fields named after classificationSchema's
     * properties.
     */
    public record Classification(String purpose, String interaction) {
        /**
         * The name comes from the caller, not the model. The model's purpose text fills the
         * construction slot. A blank or null purpose throws, and an undecodable interaction throws
         * inside interactionKind.
         */
        public Identity identity(String name) {
            if (purpose == null || purpose.isBlank()) {
                throw new IllegalArgumentException("Describe the primary use");
            }
            // family() is not called here; every kind interactionKind can return is accepted by
            // Identity.family anyway.
            return new Identity(purpose, name, interactionKind(interaction));
        }
    }

    /**
     * Builds the prompt that reclassifies an already saved Discovery. It feeds in its name, its
     * stored connection and its parents serialized as JSON, so the model keeps the existing
     * concept while choosing an interaction.
     */
    public static String classificationPrompt(Discovery saved) {
        return "Describe this saved object's primary use in purpose, at most 15 English words, " +
                "then select its implemented interaction. Preserve the actual concept; do not " +
                "invent a new item or additional powers.\n" + interactionPrompt() +
                "\nObject: " + saved.name() +
                "\nOrigin: " + saved.connection() +
                "\nIngredients: " + Discovery.JSON.toJson(saved.parents());
    }

    public static JsonObject classificationSchema() {
        // The template lists interaction under required but does not define it. The property is
        // attached after parsing, so its enum always mirrors the Interaction constants.
        JsonObject schema = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"purpose":{"type":"string","maxLength":180}},"required":["purpose","interaction"]}""").getAsJsonObject();
        // Adds the generated interaction enum into the parsed template's properties object.
        schema.getAsJsonObject("properties").add("interaction", interactionSchema());
        return schema;
    }

    /** A combined result with its meaning, physical construction and chosen interaction. */
    public record Proposal(String connection, String concept, String construction, String interaction) {
        /**
         * The check allows concept up to 120 characters, looser than the schema's 48, and
         * connection up to 320, equal to the schema's limit. A non-null, non-blank answer that
         * passes the schema also passes here.
         */
        public Meaning meaning() {
            return new Meaning(concept, connection).checked();
        }

        /**
         * Builds the Identity from the proposal and validates it, throwing before any later design
         * step can start.
         */
        public Identity identity() {
            // The selected interaction fixes which mechanics can be offered.
            if (construction == null || construction.isBlank() || construction.length() > 480) {
                throw new IllegalArgumentException("Describe the object's physical construction");
            }
            // The proposal's concept becomes the Identity name, and the decoded interaction
            // becomes the kind.
            Identity identity = new Identity(construction, concept, interactionKind(interaction));
            // The return value is discarded. The call runs only for family()'s exception on an
            // unknown kind.
            identity.family();
            return identity;
        }
    }

    /**
     * The prompt asks for connection, concept, construction and interaction in that order,
     * matching proposalSchema's property order, so the model writes its reasoning before it
     * commits to a name and an interaction. Both ingredients are embedded as JSON.
     */
    public static String proposalPrompt(Discovery.Ingredient first, Discovery.Ingredient second) {
        return "Combine these actual Minecraft ingredients into ONE familiar object, material, " +
                "organism, character or cultural symbol. Use their known functions, real-world " +
                "properties and cultural associations. Both inputs must have a meaningful role. " +
                "Choose a recognizable physical thing or emblem, not an abstract activity, a " +
                "scene or a made-up hybrid name.\n" +
                "First write connection: up to 20 English words explaining each input's " +
                "contribution. Then concept: its established English noun or proper name, 1–4 " +
                "words, capitalized. It may be a well-known fictional thing. Prefer a meaningful " +
                "association over merely recoloring an ingredient. Do not promise in-game bonuses.\n" +
                "For a physical transformation use only the supplied materials. Fuel supplies " +
                "heat; it cannot supply a missing metal to make an alloy. Melting or shaping an " +
                "ordinary material is a valid result. For a cultural analogy describe it " +
                "honestly as an association. Do not invent an ingredient's function to justify " +
                "an unrelated result.\n" +
                "Repeated ingredients can accumulate, compact or refine the same material. " +
                "Choose a familiar processed variant whose name communicates that " +
                "transformation, rather than returning the unchanged ingredient or forcing an " +
                "unrelated invention. Minecraft terrain and building materials retain their " +
                "useful voxel-block form, with their differences expressed through material " +
                "structure and texture, not a loose decorative heap.\n" +
                "Next write construction: 20–35 English words describing the chosen object's " +
                "defining parts, arrangement and ordinary use. Describe the actual object, " +
                "without imaginary attachments, upgrades, magic, special ammunition or an " +
                "owner's abilities. Describe a symbol's recognizable emblem and a creature's " +
                "actual body.\n" +
                "Finally choose interaction to implement that construction's primary use.\n" +
                "Preserve known Minecraft creature identities and their activity, rather than " +
                "depicting an inert souvenir of that creature.\n" +
                "Respect physical scale and placement: substantial furniture, statues and " +
                "assembled stationary structures are placed blocks, not loose handheld " +
                "materials.\n" +
                "Loose solid material is not automatically a building block. Classify this " +
                "exact object, not something associated with it.\n" +
                interactionPrompt() +
                "\nFIRST: " + Discovery.JSON.toJson(first) +
                "\nSECOND: " + Discovery.JSON.toJson(second);
    }

    /**
     * The connection and concept limits (320 and 48) equal or undercut Meaning.checked's ceilings.
     * The construction limit equals Proposal.identity's 480.
     */
    public static JsonObject proposalSchema() {
        JsonObject schema = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "connection":{"type":"string","maxLength":320},"concept":{"type":"string","maxLength":48},
                "construction":{"type":"string","maxLength":480},
                "interaction":{"type":"string"}},
                "required":["connection","concept","construction","interaction"]}
                """).getAsJsonObject();
        // Replaces the template's unconstrained interaction string with the label enum.
        schema.getAsJsonObject("properties").add("interaction", interactionSchema());
        return schema;
    }

    /**
     * Holds the output of the concept stage, kept separate from the object's physical identity.
     */
    public record Meaning(String concept, String connection) {
        /**
         * Returns this so that calls chain, as in Proposal.meaning. The ceilings are 120
         * characters for concept and 320 for connection; null or blank values throw.
         */
        public Meaning checked() {
            if (concept == null || concept.isBlank() || concept.length() > 120
                    || connection == null || connection.isBlank() || connection.length() > 320) {
                throw new IllegalArgumentException("Return one named recognizable concept and a short explanation");
            }
            return this;
        }
    }

    /** The physical kind maps to a game family and a primary handling. */
    public record Identity(String construction, String name, String kind) {
        /**
         * Maps a physical kind to a game family. For example, "creature" gives "robot", "arrow"
         * gives "material" and "crossbow" gives "weapon". Any kind outside the ten cases throws.
         */
        public String family() {
            return switch (kind) {
                case "pickaxe", "axe" -> "tool";
                case "sword", "bow", "crossbow" -> "weapon";
                case "food" -> "food";
                case "creature" -> "robot";
                case "block" -> "block";
                case "object", "arrow" -> "material";
                default -> throw new IllegalArgumentException("Unknown physical kind");
            };
        }

        /**
         * Keeps the kind only for the six held or ammunition kinds; everything else is "plain".
         * For example, "bow" stays "bow", while "food" and "block" become "plain".
         */
        public String handling() {
            return switch (kind) {
                case "pickaxe", "axe", "sword", "bow", "crossbow", "arrow" -> kind;
                default -> "plain";
            };
        }
    }

    /**
     * Asks for construction, name and kind together. The kinds listed in the text must match
     * identitySchema's enum and the cases in Identity.family. Only the meaning's concept is
     * embedded in the prompt.
     */
    public static String identityPrompt(Meaning meaning) {
        return "Describe and identify exactly the canonical concept given below. This is a factual " +
                "description of an ordinary instance, not an invention or upgrade.\n" +
                "construction: 35–55 English words explaining its defining physical parts, their " +
                "arrangement, and how the object is normally used. State only properties intrinsic " +
                "to this object. Do not add imaginary attachments, upgrades, special ammunition, " +
                "magic or abilities of a possible owner. For a cultural symbol, describe the " +
                "recognizable emblem. For a creature, describe its actual body and ordinary activity.\n" +
                "name: its precise established English name, singular, capitalized, 1–4 words. " +
                "Preserve the actual concept and its distinguishing meaning. Keep proper names recognizable.\n" +
                "kind: choose the implemented interaction matching the construction you just described:\n" +
                "pickaxe — held tool for mining stone and ore; axe — held tool for cutting wood; sword — held melee weapon;\n" +
                "bow — a flexible bow drawn by hand, shooting when the taut string is released;\n" +
                "crossbow — a ranged weapon with a stock and trigger, mechanically storing its loaded charge until a separate trigger action;\n" +
                "arrow — projectile ammunition;\n" +
                "creature — living being, animal, fictional character or mobile robot, including a character that carries equipment;\n" +
                "food — edible or drinkable substance;\n" +
                "block — building component, stationary fixture, machine or plant placed in the world;\n" +
                "object — other loose materials, ingots, powders, gems, collectibles, emblems and tools with no matching implemented interaction.\n" +
                "A solid loose material is not automatically a building component. " +
                "Classify this exact thing, not something associated with it.\n\n" +
                "Canonical concept: " + meaning.concept;
    }

    /**
     * Unlike the label-based schemas, this enum offers the raw kind strings, all ten accepted by
     * Identity.family. The maxLength values match the checks on construction (480) and on Idea
     * names (48).
     */
    public static JsonObject identitySchema() {
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"construction":{"type":"string","maxLength":480},"name":{"type":"string","maxLength":48},"kind":{"type":"string","enum":["creature","food","pickaxe","axe","sword","bow","crossbow","arrow","block","object"]}},"required":["construction","name","kind"]}
                """).getAsJsonObject();
    }

    /**
     * The record is immutable. Each with... method returns a copy with one group of fields
     * replaced: identity fields from withIdentity, and appearance, surface and artMode from
     * withLook.
     */
    public record Idea(String concept, String connection, String name, String family, String handling, List<String> tags,
                       List<Effect> effects, int power, String appearance, String surface, String effectBasis,
                       String artMode, EquipmentStats stats) {
        /**
         * Takes concept and connection from the Meaning, and name, family and handling from the
         * Identity, overriding whatever the model produced. Each effect's sentence is decoded to
         * its ability key for this identity, so a sentence not offered for that family throws.
         */
        public Idea withIdentity(Meaning meaning, Identity identity) {
            return new Idea(meaning.concept, meaning.connection, identity.name, identity.family(),
                    identity.handling(), tags, effects.stream().map(effect ->
                            new Effect(decodeAction(identity, effect.ability), effect.reason)).toList(),
                    power, appearance, surface, effectBasis, artMode, stats);
        }

        /**
         * Runs the checks in order and throws on the first failure: text fields, tags, balance,
         * stats, effects, handling, and then the rules that combine them. A passing Idea is
         * returned unchanged.
         */
        public Idea checked() {
            // The name limit of 48 characters matches the schemas. Underscores are rejected, and
            // family must belong to Discovery.FAMILIES.
            if (concept == null || concept.isBlank() || concept.length() > 120
                    || connection == null || connection.isBlank() || connection.length() > 320
                    || name == null || name.isBlank() || name.length() > 48 || name.contains("_")
                    || !Discovery.FAMILIES.contains(family)) {
                throw new IllegalArgumentException("Use a concrete concept, readable name, connection and visual description");
            }
            // Requires one to five tags. Each must start with a lowercase letter followed by at
            // most 23 lowercase letters, digits, underscores, spaces or hyphens, so "steel ingot"
            // passes and "Steel" fails. The schema asks for at least two tags, but this check
            // accepts one.
            if (tags == null || tags.size() > 5 || tags.isEmpty() || tags.stream().anyMatch(tag -> tag == null
                    || !tag.matches("[a-z][a-z0-9_ -]{0,23}"))) {
                throw new IllegalArgumentException("Invalid semantic tags");
            }
            // Power must lie in 1..8 and there may be at most three effects, the same bounds as
            // ideaSchema.
            if (power < 1 || power > 8 || effects == null || effects.size() > 3) {
                throw new IllegalArgumentException("Invalid balance parameters");
            }
            // Only equipment that EquipmentStats.applies to must carry stats, and those stats are
            // validated too. Stats on other families are neither required nor checked.
            if (EquipmentStats.applies(family, handling)) {
                if (stats == null) throw new IllegalArgumentException("Equipment needs explicit stats based on its inputs");
                stats.checked();
            }
            // Collects decoded ability keys. This catches duplicates, and the set is read again
            // for the trigger rule below.
            Set<String> seen = new HashSet<>();
            for (Effect effect : effects) {
                // Effects must already hold ability keys allowed for this family. A raw action
                // sentence that withIdentity never decoded fails here.
                if (effect == null || !Discovery.ALLOWED.get(family).contains(effect.ability)) {
                    throw new IllegalArgumentException("Unsupported ability " + (effect == null ? "null" : effect.ability) + " for " + family);
                }
                if (!seen.add(effect.ability)) {
                    throw new IllegalArgumentException("Duplicate ability: " + effect.ability);
                }
                // The reason limit of 180 characters matches maxLength in the effects schema.
                if (effect.reason == null || effect.reason.isBlank() || effect.reason.length() > 180) {
                    throw new IllegalArgumentException("The reason for " + effect.ability + " must be 1–180 characters");
                }
            }
            // Handling must be one of the seven known values. The tool family is further limited
            // to pickaxe or axe, so a tool with sword handling throws while a weapon with sword
            // handling passes.
            if (!Set.of("plain", "pickaxe", "axe", "sword", "bow", "crossbow", "arrow").contains(handling)
                    || (family.equals("tool") && !Set.of("pickaxe", "axe").contains(handling))) {
                throw new IllegalArgumentException("Choose a supported tool action");
            }
            // The manual switch and the proximity sensor are alternative redstone triggers, and
            // only one may be present.
            if (seen.contains("pulse") && seen.contains("sensor")) {
                throw new IllegalArgumentException("Choose one redstone trigger: manual switch OR automatic proximity sensor");
            }
            // Mirrors ideaSchema setting maxItems to 0 for arrows. Ammunition keeps an empty
            // effects list.
            if (handling.equals("arrow") && !effects.isEmpty()) {
                throw new IllegalArgumentException("Ammunition has no additional abilities");
            }
            // Bows and crossbows cannot carry heal, matching the note in actions() that ranged
            // weapons lack lifesteal.
            if (Set.of("bow", "crossbow").contains(handling) && effects.stream().anyMatch(effect -> effect.ability.equals("heal"))) {
                throw new IllegalArgumentException("Bows support frost arrows but no lifesteal");
            }
            // Mirrors minItems 1 for robots in ideaSchema: a companion must have at least one
            // activity.
            if (family.equals("robot") && effects.isEmpty()) {
                throw new IllegalArgumentException("A robot needs an actual activity");
            }
            return this;
        }

        /**
         * Validates the look before copying, so an invalid look throws and no Idea is produced.
         * The look's reference is not stored; only appearance, surface and artMode are carried
         * over.
         */
        public Idea withLook(Look look) {
            look.checked();
            return new Idea(concept, connection, name, family, handling, tags, effects, power,
                    look.appearance, look.surface, effectBasis, look.artMode, stats);
        }

        /** Creatures and blocks drawn as objects are sculpted from their illustration. */
        public boolean sculpted() {
            // Selects the image-detection branch of geometryPrompt and geometrySchema. A block
            // drawn in tile mode is not sculpted.
            return family.equals("robot") || (family.equals("block") && "object".equals(artMode));
        }

        /**
         * Re-validates both the Idea and the art for this family before assembling the final
         * Discovery, so an Idea that was never checked cannot slip through.
         */
        public Discovery discovery(String id, Discovery.Ingredient first, Discovery.Ingredient second,
                                   String model, VisualDesign art) {
            checked();
            art.checked(family);
            // The LinkedHashMap keeps effects in the model's order, so the ability list passed on
            // below keeps that order too. Duplicate keys were already rejected by checked().
            Map<String, String> reasons = new LinkedHashMap<>();
            effects.forEach(effect -> reasons.put(effect.ability, effect.reason));
            // Drops the first character of palette entry 1 and parses the rest as hexadecimal;
            // "#3a5f0b" would give 3825419. The palette needs at least two entries, and each entry
            // must parse after its first character is removed.
            int base = Integer.parseInt(art.palette().get(1).substring(1), 16);
            // The accent colour comes from the last palette entry, parsed the same way.
            int accent = Integer.parseInt(art.palette().get(art.palette().size() - 1).substring(1), 16);
            // This local shadows the record field, which is why the field is read as
            // this.handling. Weapons keep axe, bow or crossbow and otherwise fall back to sword.
            // Blocks become "cube" and robots "biped". Food and material become "arrow" only for
            // arrow handling, and "orb" otherwise.
            String handling = switch (family) {
                case "tool" -> this.handling;
                case "weapon" -> Set.of("axe", "bow", "crossbow").contains(this.handling) ? this.handling : "sword";
                case "block" -> "cube";
                case "robot" -> "biped";
                default -> this.handling.equals("arrow") ? "arrow" : "orb";
            };
            // The first 16 characters of id are parsed as an unsigned 64-bit hexadecimal value, so
            // id must start with 16 hex digits. Depth is one more than the deeper parent: depths 3
            // and 5 give 6. Math.addExact throws instead of wrapping at Integer.MAX_VALUE.
            return new Discovery(2, id, name, family, List.copyOf(tags), List.copyOf(reasons.keySet()), power,
                    handling, "plain", "none", base, accent,
                    Long.parseUnsignedLong(id.substring(0, 16), 16), Math.addExact(Math.max(first.depth(), second.depth()), 1), List.of(first, second),
                    model, System.currentTimeMillis(), concept, connection, reasons, art, stats, null, null);
        }
    }

    /**
     * Produces the first-stage Meaning and pairs with meaningSchema. It explicitly defers
     * behaviour, statistics and visuals to later prompts.
     */
    public static String conceptPrompt(Discovery.Ingredient a, Discovery.Ingredient b) {
        return "Play an associative combination game with actual Minecraft ingredients. " +
                "Use their known in-game identities as well as real-world and cultural " +
                "associations. Combine the two ingredients into ONE familiar object, material, " +
                "organism, character or cultural symbol. Both inputs should contribute a " +
                "meaningful association through their purpose, mechanism, context or a plausible " +
                "transformation. The result must be drawable as one physical thing or recognizable " +
                "emblem, not an abstract activity, industry, field of study or entire scene. " +
                "Choose the concrete thing associated with that activity.\n" +
                "Use its ordinary, established name, as in a dictionary. Prefer a recognizable " +
                "discovery over adding an adjective to an ingredient or inventing a hybrid. The " +
                "result must exist as a familiar concept, including well-known fictional things. " +
                "Imagination and analogy are welcome when both inputs have a clear role. Do not " +
                "invent chemical elements or ingredients. Fuel may supply heat without remaining " +
                "in the result.\n" +
                "For a material transformation, use only the material components actually " +
                "supplied. Heat can melt, refine or shape a metal; it cannot supply a missing " +
                "alloying metal. A mundane processed material is a complete discovery. Do not " +
                "invent an alloy just to force an exciting new name. When the connection is a " +
                "cultural association instead of a physical transformation, describe it honestly " +
                "as an association.\n" +
                "Respect what the ingredients actually do. Do not invent an unstated action of " +
                "an ingredient merely to justify an unrelated result. The connection should " +
                "explain a concrete, understandable association, not a vague poetic comparison.\n" +
                "Consider the ingredients' purposes and mechanisms before their colors. Merely " +
                "recoloring one ingredient with the other is a finishing operation, not an " +
                "interesting discovery. Look for a familiar concrete concept that combines their roles.\n" +
                "First write connection: one short English sentence, up to 20 words, explaining " +
                "the actual contribution of each input and the resulting transformation or " +
                "association. Then choose concept: the canonical English noun, 1–5 words, that " +
                "follows from this connection. Do not translate or nickname it at this stage. " +
                "Do not describe or promise the result's behavior, powers, protection or health " +
                "effects in the game; that belongs to a separate step. No statistics or visual design here.\n\n" +
                "First ingredient: " + Discovery.JSON.toJson(a) +
                "\nSecond ingredient: " + Discovery.JSON.toJson(b);
    }

    /**
     * The limits of 320 and 120 characters equal Meaning.checked's ceilings. Connection comes
     * before concept so the model explains before naming.
     */
    public static JsonObject meaningSchema() {
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"connection":{"type":"string","maxLength":320},"concept":{"type":"string","maxLength":120}},"required":["connection","concept"]}
                """).getAsJsonObject();
    }

    /**
     * Embeds the family's action sentences from actions(). The model must copy them verbatim,
     * because decodeAction accepts only an exact match. The physical type, family and handling
     * lines come from the same Identity that ideaSchema uses, so the text and the enum agree.
     */
    public static String designPrompt(Meaning meaning, Identity identity) {
        return "Implement the natural purpose of this object in Minecraft. Its physical type is " +
                "already fixed. Do not invent another object, a new origin story or imaginary " +
                "properties at this stage.\n" +
                "Keep its physical type: do not turn a creature into a weapon or a plant into a " +
                "machine. If the available actions cannot implement a function, do not promise it " +
                "or imitate it with an unrelated effect.\n" +
                "power: 1–8, usually 2–4. tags: 2–5 short English concepts.\n" +
                "effectBasis: first describe the concept's PRIMARY purpose in English. Include an " +
                "action in effects only when BOTH its exact trigger AND its result from the library " +
                "match that purpose. If the primary function is unsupported, leave it unimplemented; " +
                "do not choose an approximately similar action. An action can be the primary " +
                "function rather than a bonus. Do not make a purposeful object an empty souvenir " +
                "when its function is supported. Poisonous food should poison; a light source " +
                "should emit light; a teleportation item should teleport.\n" +
                "Then consider additional effects: allow them only with a clear basis in the " +
                "object itself or its ingredients. If an ordinary material, food, weapon or tool " +
                "has no matching function or source of an extra property, return effects: []. Do " +
                "not invent reasons for bonuses. Moisture does not grant ice magic; heating " +
                "during manufacture does not grant eternal fire; a shiny surface does not emit light.\n" +
                "Distinguish intrinsic properties from possible modifications. Compatible special " +
                "ammunition, an imagined module, an upgrade or an owner's ability is not a " +
                "property of the object itself. Saying it can use something does not justify a " +
                "permanent effect. Do not add absent materials or components. Without a direct " +
                "basis, an empty effects list is a complete and correct result.\n" +
                "For each action write reason first: an English explanation of up to 18 words. " +
                "Then ability: the EXACT English action string from the library. It means " +
                "precisely that trigger and result, without hidden functions. Do not promise " +
                "functions outside the library. The trigger must match the purpose: a manual " +
                "switch does not replace an automatic sensor. Respect the ingredients' actual " +
                "Minecraft properties as well as their material composition.\n" +
                "The chosen concept determines the result's purpose. A consumed ingredient does " +
                "not automatically keep acting inside the new object. Do not replace an " +
                "unavailable action with a different listed action. The reason must justify that " +
                "exact action, with the same trigger and result.\n\n" +
                "Available actions for this type: " + actions(identity) +
                "\nObject: " + meaning.concept +
                "\nIntrinsic construction and purpose, before choosing game actions: " + identity.construction +
                "\nCombination and origin: " + meaning.connection +
                "\nPhysical type: " + identity.kind +
                "\nGame family: " + identity.family() +
                "\nPrimary interaction: " + identity.handling() +
                "\nChoose actions only for this exact object. Do not invent missing ingredients to justify bonuses.";
    }

    /**
     * Renders an ability key as the sentence the model sees. The wording of frost, light and heal
     * depends on family and handling. For example, frost on a block gives the "standing on"
     * sentence, on a crossbow the "arrow hit" sentence, and otherwise the "melee hit" sentence.
     * Any unlisted key throws.
     */
    private static String actionName(Identity identity, String ability) {
        return switch (ability) {
            case "frost" -> identity.family().equals("block")
                ? "Standing on the cold block surface slows the creature"
                : Set.of("bow", "crossbow").contains(identity.handling())
                    ? "An arrow hit slows its target for two seconds"
                    : "A melee hit slows its target for two seconds";
            case "light" -> identity.family().equals("food")
                ? "Eating the food grants night vision for thirty seconds"
                : "The placed block emits light";
            // Weapon, food and robot each have their own heal sentence. Every other family gets
            // the consumable sentence.
            case "heal" -> switch (identity.family()) {
                case "weapon" -> "A melee hit steals one health point from the target";
                case "food" -> "Eating the food restores two extra health points";
                case "robot" -> "The nearby companion periodically restores its owners health";
                default -> "Using this item consumes it and restores four health points";
            };
            case "poison" -> "Eating the food poisons the eater for eight seconds";
            case "pulse" -> "Player clicking the placed block manually toggles a redstone signal";
            case "sensor" -> "A creature within three blocks automatically activates a redstone signal";
            case "snare" -> "A creature stepping on the trap is slowed for four seconds";
            case "follow" -> "The companion walks after its owner";
            case "gather" -> "The companion collects dropped item stacks and brings them to its owner";
            case "garden" -> "The companion actively grows nearby crops";
            case "blink" -> "Using this item consumes it and teleports the user four blocks forward";
            default -> throw new IllegalArgumentException("Unknown implemented action");
        };
    }

    /**
     * Inverts actionName, searching only the abilities allowed for the identity's family. For a
     * sword weapon, "A melee hit slows its target for two seconds" gives "frost". A sentence
     * offered to another family, or an edited sentence, throws.
     */
    private static String decodeAction(Identity identity, String selection) {
        return Discovery.ALLOWED.get(identity.family()).stream()
                .filter(ability -> actionName(identity, ability).equals(selection))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown action contract"));
    }

    /** Rejects a reclassification that would change the meaning of the item's existing abilities. */
    public static void preserveEffects(Discovery old, Identity identity) {
        // Rebuilds an approximate Identity for the saved item. Weapons and tools reuse their
        // stored shape as the kind, food stays food, and anything else is treated as "object",
        // which falls in the material family.
        String kind = switch (old.family()) {
            case "weapon", "tool" -> old.shape();
            case "food" -> "food";
            default -> "object";
        };
        // The construction is left empty because actionName depends only on family and handling.
        Identity before = new Identity("", old.name(), kind);
        // Each existing ability must be allowed in the new family and must render the same
        // sentence before and after. For example, frost on an old sword reads as a melee hit;
        // reclassified as a bow, it reads as an arrow hit and the change is rejected.
        for (String ability : old.abilities()) {
            if (!Discovery.ALLOWED.get(identity.family()).contains(ability)
                    || !actionName(before, ability).equals(actionName(identity, ability))) {
                throw new IllegalArgumentException("Cannot change this item's primary use while preserving its existing extra abilities");
            }
        }
    }

    /**
     * Arrows return early with an explicit empty-effects instruction, matching maxItems 0 in
     * ideaSchema.
     */
    private static String actions(Identity identity) {
        if (identity.kind.equals("arrow")) {
            return "Arrows are ammunition. No additional actions: effects: [].";
        }
        // Each family's preamble names what it already does, discouraging the model from choosing
        // an extra action for built-in behaviour.
        String base = switch (identity.family()) {
            case "food" -> "Food already restores hunger.";
            case "tool" -> "Tools already mine their supported block types.";
            case "weapon" -> "Weapons already deal damage. Ranged weapons do not support lifesteal.";
            case "block" -> "Blocks can already be placed in the world.";
            case "robot" -> "Creatures can be placed in the world. Following the owner is enough "
                + "for an ordinary companion. Creature combat is not implemented; these "
                + "characters are peaceful companions here.";
            default -> "Ordinary materials can be stored and used in further combinations.";
        };
        // Abilities are sorted by key before rendering, the same ordering ideaSchema uses for its
        // enum, so the listed sentences and the allowed values match one to one.
        return base + " Additional actions, verbatim:\n- " +
                String.join("\n- ", Discovery.ALLOWED.get(identity.family()).stream()
                        .sorted().map(ability -> actionName(identity, ability)).toList());
    }

    /**
     * Starts from a complete template, drops the fields that withIdentity supplies, reorders what
     * remains and tightens the effects rules for this identity. The optional stats property is
     * appended last.
     */
    public static JsonObject ideaSchema(Identity identity) {
        JsonObject schema = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "concept":{"type":"string"},"name":{"type":"string"},"connection":{"type":"string"},
                "family":{"type":"string"},"handling":{"type":"string"},
                "tags":{"type":"array","minItems":2,"maxItems":5,"items":{"type":"string"}},
                "power":{"type":"integer","minimum":1,"maximum":8},
                "effectBasis":{"type":"string","maxLength":300},
                "effects":{"type":"array","maxItems":3,"items":{"type":"object","additionalProperties":false,"properties":{"reason":{"type":"string","maxLength":180},"ability":{"type":"string"}},"required":["reason","ability"]}}},
                "required":["concept","name","connection","family","handling","tags","power","effectBasis","effects"]}
                """).getAsJsonObject();
        JsonObject properties = schema.getAsJsonObject("properties");
        // concept, name, connection, family and handling come from Meaning and Identity, so the
        // model is not asked for them.
        for (String key : List.of("concept", "name", "connection", "family", "handling")) properties.remove(key);
        // A new properties object is built to control key order. Gson's JsonObject keeps insertion
        // order, and the model fills keys in that order.
        JsonObject ordered = new JsonObject();
        // Discuss the intrinsic purpose before proposing mechanics.
        for (String key : List.of("effectBasis", "tags", "power", "effects")) {
            // ordered receives the same element instances, so later edits made through properties,
            // such as the ability enum and the item limits, still appear in the returned schema.
            ordered.add(key, properties.get(key));
        }
        schema.add("properties", ordered);
        // Replaces required with the four remaining keys, so it no longer names the removed
        // fields.
        schema.add("required", Discovery.JSON.toJsonTree(List.of("effectBasis", "tags", "power", "effects")));
        // The ability enum is the family's sorted action sentences, identical to the list in
        // actions(), which decodeAction later inverts.
        properties.getAsJsonObject("effects").getAsJsonObject("items")
                .getAsJsonObject("properties").getAsJsonObject("ability")
                .add("enum", Discovery.JSON.toJsonTree(Discovery.ALLOWED.get(identity.family()).stream()
                        .sorted().map(ability -> actionName(identity, ability)).toList()));
        // Robots get at least one actual companion activity. Other families may
        // correctly have no intrinsic additional action.
        properties.getAsJsonObject("effects").addProperty("minItems",
                identity.family().equals("robot") ? 1 : 0);
        // Forces an empty effects array for arrows, in line with the arrow rule in Idea.checked.
        if (identity.kind.equals("arrow")) {
            properties.getAsJsonObject("effects").addProperty("maxItems", 0);
        }
        // Stats become a required property only for equipment, the same condition under which
        // Idea.checked demands them.
        if (EquipmentStats.applies(identity.family(), identity.handling())) {
            ordered.add("stats", EquipmentStats.schema());
            schema.getAsJsonArray("required").add("stats");
        }
        return schema;
    }

    /** Mechanics and visual direction are requested in the same model call. */
    public static String blueprintPrompt(Meaning meaning, Identity identity,
                                         Discovery.Ingredient first, Discovery.Ingredient second) {
        // Blocks and robots get the model-plan instructions (textures and parts) instead of the
        // drawing-direction text, so these answers carry no reference, artMode, appearance or
        // surface fields.
        if (identity.family().equals("block") || identity.family().equals("robot")) {
            return designPrompt(meaning, identity) +
                    "\nKeep effectBasis within 20 words, tags to 2–3 terms, and each effect reason within 12 words.\n"
                    + ModelPlan.prompt(identity.family()) +
                    "\nReturn textures and parts in the same JSON as the mechanics.";
        }
        // The equipment stats section, built from the construction, handling and both ingredients,
        // is included only when EquipmentStats applies; otherwise it adds nothing.
        String equipment = EquipmentStats.applies(identity.family(), identity.handling())
                ? "\nReturn the following equipment numbers in stats. The power rating does not determine them.\n" +
                    EquipmentStats.prompt(identity.construction, identity.handling(), List.of(first, second))
                : "";
        // Mechanics and art direction share one response. The field instructions here must match
        // the keys blueprintSchema appends from canvasSchema and visualSchema.
        return designPrompt(meaning, identity) +
                equipment +
                "\nIn this same response, direct the artwork for the chosen object. The attached " +
                "sheet, if present, shows the actual FIRST and SECOND ingredient pictures. The " +
                "target construction above is authoritative.\n" +
                "Keep effectBasis within 20 words, tags to 2–3 terms, and each effect reason within 12 words.\n" +
                "constructionDifference: up to 16 words stating which major parts or arrangements must change from the inputs.\n" +
                "reference: first or second ONLY if that pictured input already has the target's defining silhouette and construction and only its material or finish changes. Any new or moved major part, different mechanism, character or emblem requires none. Similar purpose is insufficient. A raw material is not a structural reference for a complete device.\n" +
                "artMode: tile for a building material drawn as a flat surface covering blocks or slabs; object for a complete device, fixture, creature or handheld item. All non-block families use object.\n" +
                "For object mode, write appearance in 20–30 precise words and leave surface empty. With reference none, describe the actual contour, main connected parts, defining proportions and openings, then their materials, colors and readable shading. With a selected reference, describe ONLY material and small surface changes; keep its silhouette, pose and proportions exactly. Do not attach the consumed ingredients as decoration.\n" +
                "For tile mode, leave appearance empty and describe the material surface in 20–30 words. Give it one clear structural pattern and secondary grain, cracks or joints appropriate to its actual material. Describe a flat texture, not a cube or scene. Avoid smooth featureless panels and uniform gradients.\n" +
                "Preserve recognizable construction details at 32 pixels. For a character or device, use two or three meaningful large details, coherent proportions, material boundaries and a readable face or working parts. Do not bury the defining shape in decoration. A thin loose material may be shown as a compact stored unit.\n\n" +
                "FIRST picture: " + first.name() + "\nSECOND picture: " + second.name();
    }

    /**
     * Extends ideaSchema with the fields that blueprintPrompt asks for. For blocks and robots it
     * adds height, textures and parts from ModelPlan. For other families it adds the canvas and
     * look fields, and the first and second flags decide which reference choices exist. Block and
     * robot schemas ignore the flags.
     */
    public static JsonObject blueprintSchema(Identity identity, boolean first, boolean second) {
        JsonObject schema = ideaSchema(identity);
        JsonObject properties = schema.getAsJsonObject("properties");
        // Returns early after adding height, textures and parts; each is also appended to
        // required.
        if (identity.family().equals("block") || identity.family().equals("robot")) {
            JsonObject model = ModelPlan.schema().getAsJsonObject("properties");
            for (String key : List.of("height", "textures", "parts")) {
                properties.add(key, model.get(key));
                schema.getAsJsonArray("required").add(key);
            }
            return schema;
        }

        // Borrows constructionDifference, reference and artMode from canvasSchema, so the
        // reference enum reflects the flags.
        JsonObject visual = canvasSchema(first, second).getAsJsonObject("properties");
        for (String key : List.of("constructionDifference", "reference", "artMode")) {
            properties.add(key, visual.get(key));
            schema.getAsJsonArray("required").add(key);
        }
        // Non-block families are always drawn as objects.
        if (!identity.family().equals("block")) {
            properties.getAsJsonObject("artMode").add("enum", Discovery.JSON.toJsonTree(List.of("object")));
        }
        // appearance and surface come from visualSchema, with the same 600 and 400 limits that
        // Look.checked applies.
        JsonObject look = visualSchema().getAsJsonObject("properties");
        for (String key : List.of("appearance", "surface")) {
            properties.add(key, look.get(key));
            schema.getAsJsonArray("required").add(key);
        }
        return schema;
    }

    /**
     * Holds the visual answer before Idea.withLook copies its appearance, surface and artMode.
     */
    public record Look(String reference, String appearance, String surface, String artMode) {
        /**
         * reference must be none, first or second, and artMode tile or object. appearance and
         * surface must be non-null, though either may be empty. The length ceilings of 600 and 400
         * match visualSchema.
         */
        public Look checked() {
            if (!Set.of("none", "first", "second").contains(reference)
                    || appearance == null || surface == null
                    || appearance.length() > 600 || surface.length() > 400
                    || !Set.of("tile", "object").contains(artMode)) {
                throw new IllegalArgumentException("A concise physical appearance is required");
            }
            // Tile mode needs at least one of appearance or surface to be non-blank; object mode
            // specifically needs appearance. For example, tile with appearance "" and a described
            // surface passes, while object with appearance "" throws.
            if (artMode.equals("tile") ? appearance.isBlank() && surface.isBlank() : appearance.isBlank()) {
                throw new IllegalArgumentException("The drawing needs an object description or a material surface description");
            }
            return this;
        }
    }

    /**
     * The canvas step's answer. Its reference value chooses which branch visualPrompt takes.
     */
    public record Canvas(String constructionDifference, String reference, String artMode) {}

    /**
     * Asks only for framing decisions: what must change structurally, whether an input image can
     * serve as the reference, and the drawing mode. It explicitly defers the art description to
     * visualPrompt.
     */
    public static String canvasPrompt(Idea idea, Identity identity,
                                      Discovery.Ingredient first, Discovery.Ingredient second) {
        return "Choose how to draw the already chosen result. The attached sheet shows the " +
                "actual FIRST and SECOND input images.\n" +
                "constructionDifference: first describe in 15–30 English words what major parts " +
                "or their arrangement would need to change in the input images to depict the " +
                "result. Use the target construction below. A needed new part, moved part or " +
                "different mechanism requires a new drawing.\n" +
                "reference: select first or second ONLY when the result retains that input's same " +
                "physical construction and defining silhouette, changing its material or finish. " +
                "Similar purpose is insufficient. A structurally different object, character or " +
                "emblem requires none. A raw material is not a structural reference for a " +
                "complete device. Do not combine two silhouettes.\n" +
                "artMode: tile for a construction material whose image is a flat surface covering " +
                "solid blocks or slabs; object for a complete device, fixture, creature, food or " +
                "handheld item. All non-block families use object.\n" +
                "No art description or new invention at this step.\n\n" +
                "Result: " + idea.concept + "\nTarget construction: " + identity.construction +
                "\nFamily: " + idea.family + "\nFIRST: " + first.name() + "\nSECOND: " + second.name();
    }

    /**
     * Options are offered only for pictures that exist. "none" is always allowed, and first and
     * second are added by flag, so first=true and second=false give ["none","first"].
     */
    public static JsonObject canvasSchema(boolean first, boolean second) {
        JsonObject schema = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"constructionDifference":{"type":"string","maxLength":240},"reference":{"type":"string"},"artMode":{"type":"string","enum":["tile","object"]}},"required":["constructionDifference","reference","artMode"]}""").getAsJsonObject();
        JsonArray choices = new JsonArray();
        choices.add("none");
        if (first) choices.add("first");
        if (second) choices.add("second");
        schema.getAsJsonObject("properties").getAsJsonObject("reference").add("enum", choices);
        return schema;
    }

    /**
     * A selected reference produces a material-editing instruction that keeps the pictured
     * silhouette. With "none", it produces full art direction for a new drawing.
     */
    public static String visualPrompt(Idea idea, Canvas canvas) {
        if (!canvas.reference.equals("none")) {
            return "Write a precise material-editing instruction for the SINGLE supplied reference " +
                    "image. The drawing's existing silhouette, pose, proportions, openings, tips " +
                    "and connections are authoritative and must remain exactly as pictured. The " +
                    "result keeps this construction.\n" +
                    "appearance: 25–45 English words describing ONLY what to change in its " +
                    "materials, colors and small surface details to represent the target concept. " +
                    "Identify the visible parts whose material changes and the parts to keep. Use " +
                    "ordinary material names, directional highlights and readable dark pixel " +
                    "outlines. Do not redescribe, straighten, thicken, reshape or replace its " +
                    "outline. Do not invent new prongs, blades, limbs or accessories. The " +
                    "illustrator already receives this exact reference image; it needs editing " +
                    "instructions, not a second conflicting construction description.\n" +
                    "surface: empty for object mode. For tile mode, describe only the new material " +
                    "pattern on the flat reference surface, in 20–35 English words.\n\n" +
                    "Target concept: " + idea.concept + "\nEnglish name: " + idea.name +
                    "\nDrawing mode: " + canvas.artMode +
                    "\nInterpretation of this particular discovery: " + idea.connection;
        }

        // The material family alone gets an extra line about showing long, thin material as a
        // compact unit.
        return "Art-direct one distinctive, recognizable Minecraft item or character. Describe its " +
                "actual visible design for an illustrator, not game lore. Preserve the defining " +
                "identity while choosing a coherent design with character and careful material detailing.\n" +
                "artMode: choose tile for a construction material that forms solid blocks or slabs; choose object for an individually constructed device, mechanism, fixture, character or other item. All non-block families use object.\n" +
                "appearance: 35–55 English words. Choose the viewing angle that reveals its " +
                "defining parts. Begin with its defining silhouette: the proportions and geometry " +
                "of the major parts, their connections, tips, edges and the empty spaces between " +
                "them. State what distinguishes its shape from a similar object. Then describe the " +
                "main materials and colors. Do not merely say 'standard shape'; explain the actual " +
                "contour. Keep the defining shape fully visible, not buried in decoration. A " +
                "construction material needs a flat surface, not a picture of a cube.\n" +
                "surface: for tile mode only, 20–35 English words describing the recognizable structure of this exact construction material. Choose one distinct large material pattern and secondary smaller surface character, both appropriate to its physical construction. Make the material tactile and legible at 32 pixels through deliberate contrasting clusters. Do not default to smooth featureless panels, a uniform color swatch or a gradient. For object mode return an empty string; its complete appearance is drawn instead.\n" +
                "Choose plausible material finishes and a clear contrast between structural parts. " +
                "Secondary colors and details should help read the object, rather than randomly " +
                "decorating it. Do not draw the consumed ingredients as attachments. The image " +
                "should depict one complete, easily recognized thing.\n" +
                "For a character or constructed device, give this particular design personality " +
                "through its proportions and expression. Include two or three large, meaningful " +
                "construction details that survive at 32 pixels: its actual joints, working " +
                "parts, material boundaries or surface markings. Describe where they are. Avoid a " +
                "featureless blank box for the main body. Keep these details coherent with the " +
                "object's purpose and materials, without decorative clutter.\n\n" +
                "Object: " + idea.concept + "\nEnglish name: " + idea.name +
                "\nInterpretation of this particular discovery: " + idea.connection +
                "\nUse this interpretation to understand its actual material and construction. " +
                "Do not turn the ingredients into decorative attachments or pictograms." +
                "\nThe chosen drawing mode is " + canvas.artMode + ". Do not change it. No " +
                "input image is used. Depict the actual object; its software/game category must " +
                "not change its identity or materials." +
                (idea.family.equals("material")
                ? "\nIf this material is long and thin, show a compact stored unit instead of a sprawling length."
                : "");
    }

    /**
     * The appearance and surface ceilings equal those in Look.checked. Both keys are required even
     * when one should be empty.
     */
    public static JsonObject visualSchema() {
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"appearance":{"type":"string","maxLength":600},"surface":{"type":"string","maxLength":400}},"required":["appearance","surface"]}
                """).getAsJsonObject();
    }

    /**
     * Sculpted ideas get object detection on their front-view image: rectangles on a 0..32 ruler,
     * with z and depth. Others get a free voxel reconstruction. The height limit given here, 24
     * for robots and 16 for blocks, matches geometrySchema's height bounds.
     */
    public static String geometryPrompt(Idea idea, List<String> palette) {
        if (idea.sculpted()) {
            return "Sculpt this illustrated character or machine into a solid Minecraft model. Locate "
                    + "its actual physical parts in the attached FRONT-VIEW image. This is object "
                    + "detection on the existing picture, NOT arranging a texture atlas or inventing "
                    + "new image coordinates.\n"
                    + "The picture has a coordinate ruler: x goes right from 0 to 32; y goes DOWN "
                    + "from 0 to 32. rect=[left,top,right,bottom] is the tight rectangle around that "
                    + "part IN THE ACTUAL PICTURE. Read the ruler and preserve the real locations. "
                    + "Each rectangle becomes that part's front face, painted directly with those "
                    + "exact pixels. Its image position and proportions are preserved automatically. "
                    + "Do not place rectangles beside each other as an atlas. Do not add separate "
                    + "eyes or painted details: they already belong to the painted head/body rectangle.\n"
                    + "Identify 6–12 connected structural parts sufficient for the distinctive "
                    + "silhouette: only the parts actually present. Name each part briefly, select "
                    + "its animation role, then locate its rectangle. Parts assigned left or right "
                    + "move together; head gently idles; fixed is stationary. Do not assign rigid "
                    + "supports to moving groups.\n"
                    + "sideUv=[left,top,right,bottom] selects a small patch of this part's ordinary "
                    + "material INSIDE the existing image to paint its sides, top and back. Choose "
                    + "visible colored pixels with characteristic material shading or grain, not "
                    + "transparent background, eyes, lettering or the entire face. Prefer a patch "
                    + "at least 2 by 2 pixels with subtle variation. This gives each solid part its "
                    + "own painted material on every side without repeating a face on its back. The "
                    + "patch may come from another visible part made of the same material. Use "
                    + "[0,0,0,0] only when no suitable patch is visible.\n"
                    + "Add real volume: z is its front position in a 16-unit deep model and depth is "
                    + "its thickness. The viewer looks along POSITIVE Z: smaller z is closer to the "
                    + "viewer, larger z is farther behind. Main masses should have substantial "
                    + "thickness comparable to their physical width. Keep z+depth <=16. Forward "
                    + "protrusions must have SMALLER z than the surface they project from. Limbs "
                    + "meet the main body. The model should also make sense from its sides and back, "
                    + "never a flat paper cutout. Use one-unit depth only for genuinely thin "
                    + "accessories. Surface shading and colors come directly from the artist, so "
                    + "only describe the structure.\n"
                    + "height is the assembled object's intended height in Minecraft units (16 "
                    + "units is one block). Keep the drawing's aspect ratio. Depth uses those same "
                    + "physical units, not image pixels. For a roughly round or cubic mass, infer "
                    + "a depth similar to its width after scaling the drawing to that height. Do "
                    + "not turn a head or body into a thin plate just because the illustration is "
                    + "frontal. Return the requested JSON.\n\n"
                    + "Object: " + idea.concept() + "\nAppearance: " + idea.appearance() + "\n"
                    + "Maximum height: " + (idea.family().equals("robot")
                    ? "24 units." : "16 units. This is a stationary placed object: all roles must be fixed.");
        }
        // In the voxel branch, robots get a 16×24×16 volume and everything else 16×16×16. Blocks
        // are told to use ink 0 and the fixed role, with no palette, because their texture
        // supplies colour. Other families get the indexed palette and uv cropping rules.
        return "Reconstruct a real three-dimensional Minecraft voxel figurine of this object. "
                + "Each part is an axis-aligned cuboid. The reference is a flat illustration of a SOLID object, "
                + "not a pixel grid to trace. Infer its depth so it is recognizable from the side and back too. "
                + "Place its main volume around the middle of the Z axis, not all on z=0. Main masses "
                + "need depth comparable to their width; one-unit depth is for thin accessories and "
                + "surface details only.\n"
                + "x,z occupy 0..16, y points UP, the ground is y=0. Front faces toward z=0. "
                + "Use integer voxel dimensions. Every part must stay inside the volume.\n"
                + "Keep a coherent assembled silhouette. A full-size construction block fills the entire "
                + "16x16x16 volume: one solid cuboid is usually correct for a material. Do not shrink "
                + "construction blocks to half size. Mechanisms can be low or multipart when their "
                + "function warrants it. A robot should have body, face, purposeful supports and "
                + "attachments, with at most 16 parts. Preserve the proportions and colors of the "
                + "supplied reference image. Use large connected parts for the main silhouette and a "
                + "few contrasting details for its face. Every limb must meet its joint; no disconnected "
                + "floating shapes. Fill most of the available height while keeping the original "
                + "proportions. Prefer 8–12 well-chosen parts over many tiny fragments.\n"
                + "Use only the parts required by the physical construction, never a part per "
                + "color. Do not duplicate cuboids or overlay identical surfaces.\n"
                + "Choose palette indices to match each material. Use material midtones for the "
                + "large masses, reserving darkest outline ink for seams and small details. A face "
                + "feature sits just in front of its head surface, never on an identical overlapping "
                + "plane. The image artist already painted the material. Only roles "
                + "head,left,right have subtle animation; fixed stays still. Moving parts assigned "
                + "to the same role move as one connected group.\n"
                + "First identify each part by a short meaningful name, then choose its material color and animation role, "
                + "then its dimensions and position. Each part should serve a distinct visible purpose. "
                + "Output only the bounded geometry JSON. The exact available volume is given below. "
                + "Each origin plus dimension must fit that volume.\n\n"
                + "Object: " + Discovery.JSON.toJson(idea) + "\nAvailable volume: "
                + (idea.family().equals("robot") ? "16 wide, 24 high, 16 deep." : "16 wide, 16 high, 16 deep.")
                + (idea.family().equals("block")
                ? "\nThe texture supplies every color for the whole block. Use ink=0 for all parts, and fixed role. The geometry only defines the physical shape."
                : "\nIndexed color palette (0-based): " + Discovery.JSON.toJson(palette) + "\n"
                + "TEXTURING: the entire reference image is a 32 by 32 pixel sprite. Image x goes "
                + "RIGHT and image y goes DOWN. For each part choose uv=[left,top,right,bottom] in "
                + "image pixel coordinates 0..32, cropping precisely the corresponding visible area "
                + "of this part in the reference. That rectangle is painted on its front face; other "
                + "faces use ink. Preserve the drawn face, eyes, panels, material shading and small "
                + "details through these texture crops instead of turning every painted detail into "
                + "a cuboid. A crop must show only that part, not the entire character squeezed onto "
                + "every part. Use [0,0,0,0] only for a part hidden in the image. Geometry uses y UP "
                + "and a different scale; texture coordinates use the actual image with y DOWN.");
    }

    /**
     * Each number is bounded separately, so the schema cannot require z+depth or an origin plus
     * size to fit the volume; the prompt asks for that in words. The sculpted flag must match
     * Idea.sculpted so that this schema pairs with the prompt branch actually sent.
     */
    public static JsonObject geometrySchema(String family, boolean sculpted) {
        if (sculpted) {
            JsonObject schema = JsonParser.parseString("""
                    {"type":"object","additionalProperties":false,"properties":{"height":{"type":"integer","minimum":8,"maximum":24},"parts":{"type":"array","minItems":1,"maxItems":16,"items":{"type":"object","additionalProperties":false,"properties":{"part":{"type":"string","maxLength":40},"role":{"type":"string","enum":["fixed","head","left","right"]},"rect":{"type":"array","minItems":4,"maxItems":4,"items":{"type":"integer","minimum":0,"maximum":32}},"z":{"type":"integer","minimum":0,"maximum":15},"depth":{"type":"integer","minimum":1,"maximum":16}},"required":["part","role","rect","z","depth"]}}},"required":["height","parts"]}
                    """).getAsJsonObject();
            JsonObject part = schema.getAsJsonObject("properties").getAsJsonObject("parts")
                    .getAsJsonObject("items");
            // Adds the required four-integer sideUv patch, bounded to the 0..32 image ruler.
            part.getAsJsonObject("properties").add("sideUv", JsonParser.parseString(
                    "{\"type\":\"array\",\"minItems\":4,\"maxItems\":4,\"items\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":32}}"));
            part.getAsJsonArray("required").add("sideUv");
            // A sculpted block is stationary: height narrows from 8..24 to 1..16 and the role enum
            // to "fixed", matching the prompt's 16-unit and fixed-role instructions.
            if (family.equals("block")) {
                schema.getAsJsonObject("properties").getAsJsonObject("height")
                        .addProperty("minimum", 1);
                schema.getAsJsonObject("properties").getAsJsonObject("height")
                        .addProperty("maximum", 16);
                schema.getAsJsonObject("properties").getAsJsonObject("parts").getAsJsonObject("items")
                        .getAsJsonObject("properties").getAsJsonObject("role")
                        .add("enum", Discovery.JSON.toJsonTree(List.of("fixed")));
            }
            return schema;
        }
        JsonObject root = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{"parts":{"type":"array","minItems":1,"maxItems":16,"items":{"type":"object","additionalProperties":false,"properties":{
                "part":{"type":"string","maxLength":40},"ink":{"type":"integer","minimum":0,"maximum":15},"role":{"type":"string","enum":["fixed","head","left","right"]},
                "w":{"type":"integer","minimum":1,"maximum":16},"h":{"type":"integer","minimum":1,"maximum":24},"d":{"type":"integer","minimum":1,"maximum":16},
                "x":{"type":"integer","minimum":0,"maximum":15},"y":{"type":"integer","minimum":0,"maximum":23},"z":{"type":"integer","minimum":0,"maximum":15}},"required":["part","ink","role","w","h","d","x","y","z"]}}},"required":["parts"]}
                """).getAsJsonObject();
        // Blocks are confined to a 16-high volume, with y up to 15 and h up to 16, instead of the
        // 23 and 24 that leave robots room.
        if (family.equals("block")) {
            JsonObject properties = root.getAsJsonObject("properties").getAsJsonObject("parts")
                    .getAsJsonObject("items").getAsJsonObject("properties");
            properties.getAsJsonObject("y").addProperty("maximum", 15);
            properties.getAsJsonObject("h").addProperty("maximum", 16);
        } else {
            // Non-block voxel parts need a uv crop into the 32-pixel sprite; blocks get none
            // because their texture colours every face.
            JsonObject part = root.getAsJsonObject("properties").getAsJsonObject("parts").getAsJsonObject("items");
            part.getAsJsonObject("properties").add("uv", JsonParser.parseString(
                    "{\"type\":\"array\",\"minItems\":4,\"maxItems\":4,\"items\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":32}}"));
            part.getAsJsonArray("required").add("uv");
        }
        return root;
    }
}
