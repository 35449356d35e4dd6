/*
 * Turns a free-text request in English or Russian into a set of concept keys and literal words,
 * then scores candidate references, described by topic tags, group names and an identity string,
 * against it. The constructor tokenizes the normalized request and skips a window of tokens after
 * negations or contrast phrases. It maps the remaining tokens through the alias table built in the
 * static block, then adds implied concepts. match canonicalizes a reference's topics to the same
 * keys and applies veto rules that return a zero Match; a surviving reference is scored from
 * covered features, weak features, its best group and the family. The other query methods only
 * read the two sets, which nothing changes after construction.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Explainable word-based reference matching with conservative exclusion handling. */
final class ReferenceQuery {
    /**
     * Selects use-specific rules in match: CARD enables the module, fusion and magic vetoes, IMAGE
     * the pickaxe and core-art vetoes, and only non-CARD uses get the machine-request UI handling.
     */
    enum Use { CARD, CODE, IMAGE }

    /**
     * A score of 0 with no features means rejected; features holds the covered non-weak concepts,
     * and group is the best-scoring group name, empty when no group scored.
     */
    record Match(int score, Set<String> features, String group) {
        static Match none() { return new Match(0, Set.of(), ""); }
    }

    /**
     * Insertion order matters: canonical returns the first concept whose aliases contain a term,
     * so "jetpack" maps to armor rather than flight, and "pet" to actor rather than companion.
     */
    private static final Map<String, String[]> WORDS = new LinkedHashMap<>();
    /**
     * Broad concepts which, when shared, add one point each (at most three in total) instead of
     * eight, and which never add to a group's score.
     */
    private static final Set<String> WEAK = Set.of("armor", "wearable", "equipment_slot", "tool",
            "weapon", "actor", "ui", "energy", "progress", "machine", "animation", "emission",
            "art", "model", "pixel", "palette", "material", "general", "block", "metal", "power",
            "container", "automation");

    /**
     * Concept keys inferred from kept tokens and the implication rules.
     */
    private final Set<String> concepts = new LinkedHashSet<>();
    /**
     * Every request token that was not excluded, including connectives such as "and" that
     * composition looks for.
     */
    private final Set<String> literal = new LinkedHashSet<>();
    /**
     * Compared against raw reference tags without canonicalization; a match adds one point.
     */
    private final String family;

    static {
        // Aliases are comma-separated; a trailing asterisk makes one a prefix match, otherwise a
        // token must equal it or it plus "s".
        words("armor", "armour,helmet,chestplate,leggings,boots,jetpack,брон*,нагруд*,шлем*,ботин*,скафандр*");
        words("wearable", "worn,wearing,equipped,wearer,wear,носим*,надет*,надеваем*,носить");
        words("equipment_slot", "chest,torso,head,legs,feet,груди,грудь,торс*,голове,голова,ногах,ноги");
        words("tool", "tools,инструмент*");
        words("pickaxe", "pickaxes,кирк*");
        words("mining", "mine,drill,drilling,бур,бурить,дрел*,копать,добыч*");
        words("area", "aoe,3x3,област*,радиус*");
        words("weapon", "weapons,оруж*");
        words("sword", "swords,меч*");
        words("bow", "bows,лук");
        words("firearm", "gun,handgun,rifle,pistol,shotgun,revolver,carbine,railgun,coilgun,"
                + "minigun,blaster,bazooka,rocketlauncher,винтов*,пистолет*,ружь*,ружей*,карабин*,"
                + "дробовик*,револьвер*,базук*,ракетниц*,ракетомет*,гранатомет*");
        words("flamethrower", "flamethrowers,chemthrower,chemthrowers,flamegun,огнемет*");
        words("flight", "fly,flying,jetpack,elytra,полет*,лета*,джетпак*,крыл*");
        words("hover", "hovering,парен*,зависан*");
        words("transport", "vehicle,vehicles,aircraft,airplane,plane,boat,car,самолет*,транспорт*,лодк*,автомобил*");
        words("aircraft", "airplane,plane,самолет*");
        words("riding", "ride,passenger,pilot,seat,пассажир*,пилот*,езд*,сиден*");
        words("actor", "creature,mob,robot,companion,pet,drone,golem,monster,kaiju,godzilla,"
                + "существ*,робот*,питом*,компань*,моб,монстр*,кайдзю,годзилл*,ящер*");
        words("companion", "pet,friend,courier,golem,delivery,компань*,питом*,курьер*,голем*,достав*");
        words("ai", "pathfinding,follow,patrol,следовать,патрул*,маршрут*");
        words("boss", "bosses,kaiju,godzilla,босс*,кайдзю,годзилл*");
        words("phase", "phases,фаз*");
        words("segment", "segments,segmented,serpent,worm,сегмент*,черв*,зме*");
        words("combat", "attack,attacks,damage,beam,stomp,telegraph,атак*,урон*,луч*,удар*,предупреждаем*");
        words("projectile", "projectiles,orb,bullet,снаряд*,пул*,выстрел*");
        words("storage", "inventory,backpack,container,cargo,хранилищ*,инвентар*,рюкзак*,сундук*,груз*,карман*");
        words("persistence", "persistent,persist,save,reload,reconnect,сохран*,перезагруз*,переподключ*");
        words("repair", "repairable,ремонт*,почин*");
        words("durability", "wear,износ*,прочност*");
        words("upgrade", "modifier,upgrades,модификатор*,улучш*");
        words("module", "modules,modular,модул*");
        words("shield", "shields,щит*");
        words("energy", "power,powered,electric,электр*,энерги*");
        words("charge", "charging,recharge*,заряд*,перезаряд*");
        words("fuel", "топлив*");
        words("core", "cores,ядр*");
        words("gem", "gems,crystal,crystals,кристалл*,самоцвет*");
        words("machine", "machines,automation,factory,quarry,машин*,механизм*,фабрик*,автомат*,карьер*");
        words("processor", "converter,processing,furnace,smelter,kiln,конвертер*,переработ*,плавил*,печк*,процессор*");
        words("generator", "generators,генератор*");
        words("infuser", "инфуз*,насытител*");
        words("alloy", "alloys,сплав*");
        words("fluid", "liquid,water,жидк*,вода,воды,водой");
        words("tank", "tanks,reservoir,резервуар*,бак,бака,емкост*");
        words("terminal", "terminals,терминал*");
        words("grid", "матриц*,сетка,сетк*");
        words("search", "searchable,поиск*,поисков*");
        words("filter", "filtering,whitelist,blacklist,фильтр*");
        words("router", "exporter,importer,sorter,маршрутизатор*,сортировщик*,экспортер*,импортер*");
        words("crafting", "craft,recipe,workbench,крафт*,рецепт*,верстак*");
        words("fusion", "fusioncrafting,слияние,фузион*");
        words("melter", "melting,smelting,плавильн*,расплав*");
        words("refinery", "refining,distill*,refining,нефтепереработ*,перегон*");
        words("pressure", "pressurized,давлен*,бар");
        words("temperature", "heat,heated,температур*,нагрев*,тепл*");
        words("progress", "прогресс*");
        words("ui", "gui,interface,screen,menu,интерфейс*,экран*,меню");
        words("device", "phone,smartphone,tablet,camera,телефон*,смартфон*,планшет*,камер*");
        words("media", "video,youtube,photo,gallery,music,видео,ютуб*,фото*,галере*,музык*");
        words("magic", "wand,staff,spell,alchemy,aspects,жезл*,посох*,заклин*,магич*,алхим*,аспект*");
        words("ritual", "rituals,altar,ритуал*,алтар*");
        words("research", "scan,scanning,исследован*,сканир*");
        words("animation", "animated,анимац*");
        words("emission", "emissive,свечен*");
        words("network", "networked,сетев*,сеть");
    }

    /**
     * With an empty family no form point is ever awarded.
     */
    static ReferenceQuery of(String request) { return new ReferenceQuery(request, ""); }
    static ReferenceQuery of(String request, String family) { return new ReferenceQuery(request, family); }

    private ReferenceQuery(String request, String family) {
        this.family = family == null ? "" : family.strip().toLowerCase(Locale.ROOT);
        // Text past 16,000 characters is dropped; a null request gives empty sets, so every match
        // on it scores zero.
        String normalized = normalize(request == null ? "" : request.substring(0, Math.min(request.length(), 16_000)));
        // A leading separator yields an empty first token, which the loop skips.
        String[] tokens = normalized.split("[^\\p{L}\\p{N}]+");
        // exclusion counts upcoming tokens to skip; contrast is the remaining window in which
        // "from" or "от" must follow "different" or "отличие".
        int exclusion = 0;
        int contrast = 0;
        for (int i = 0; i < tokens.length; i++) {
            String raw = tokens[i];
            if (raw.isEmpty()) continue;
            // "different" itself is kept. In "different from swords and bows", "from" sets
            // exclusion to 6, and swords, and, bows are all skipped. The window shrinks by one on
            // every later token.
            if (raw.equals("different") || raw.equals("отличие")) contrast = 8;
            else if (contrast > 0 && --contrast >= 0 && (raw.equals("from") || raw.equals("от"))) {
                exclusion = 6; contrast = 0; continue;
            }
            // For "rather than" and "instead of", the second word is the next token and uses up
            // one of the six skips.
            if (raw.equals("unlike")
                    || (raw.equals("rather") && i + 1 < tokens.length && tokens[i + 1].equals("than"))
                    || (raw.equals("instead") && i + 1 < tokens.length && tokens[i + 1].equals("of"))) {
                exclusion = 6; continue;
            }
            // A connective ends exclusion early and is itself kept: in "without armor but with a
            // shield", armor is skipped while but, with, a and shield are kept.
            if (Set.of("with", "including", "using", "but", "instead", "с", "со", "но", "зато", "имеет").contains(raw)) exclusion = 0;
            if (Set.of("without", "exclude", "excluding", "без", "no", "not", "не").contains(raw)) {
                // A negation followed by a loss or consumption word does not exclude the
                // following features; any other negation does.
                String next = i + 1 < tokens.length ? tokens[i + 1] : "";
                // Example: "no loss" keeps "loss" and what follows, while "no armor" skips armor
                // and up to five more tokens; the negation word itself is never kept.
                if (!next.matches("(?:los.*|delet.*|consum.*|wast.*|drop.*|duplicat.*|"
                        + "теря.*|исчез.*|удал.*|расход.*|трат.*)")) exclusion = 6;
                continue;
            }
            // Each skipped token uses up one unit, so an exclusion covers at most six tokens.
            if (exclusion > 0) { exclusion--; continue; }
            literal.add(raw);
            // After normalization, "3 x 3" or "5×5" arrives here as "3x3" or "5x5".
            if (raw.matches("\\d+x\\d+")) concepts.add("area");
            // Every concept is tried, so one token can add several, such as "jetpack" adding both
            // armor and flight.
            for (var entry : WORDS.entrySet()) {
                if (matches(raw, entry.getKey())
                        || Arrays.stream(entry.getValue()).anyMatch(word -> matches(raw, word))) {
                    concepts.add(entry.getKey());
                }
            }
        }
        // Implications run once in this order, so firearm derived from flamethrower still yields
        // weapon, but no later rule feeds an earlier one.
        if (concepts.contains("pickaxe")) concepts.add("mining");
        if (concepts.contains("flamethrower")) concepts.add("firearm");
        if (concepts.contains("firearm")) concepts.add("weapon");
        if (concepts.contains("wearable") && concepts.contains("equipment_slot")) concepts.add("armor");
        if (concepts.contains("gem")) concepts.add("core");
        if (concepts.contains("device") && concepts.contains("media")) concepts.add("ui");
        // A dragon counts as a creature unless the request is about armor, tools or weapons.
        if (!has("armor", "tool", "weapon") && literal.contains("dragon")) concepts.add("actor");
    }

    /**
     * Split on commas only; an alias containing a space could never equal a token.
     */
    private static void words(String concept, String aliases) { WORDS.put(concept, aliases.split(",")); }

    /**
     * "кирк*" matches "кирка" and "кирку"; "gun" matches "gun" and "guns" but not "gunner".
     */
    private static boolean matches(String token, String word) {
        return word.endsWith("*") ? token.startsWith(word.substring(0, word.length() - 1))
                : token.equals(word) || token.equals(word + "s");
    }

    /**
     * ё becomes е so Russian aliases written with е still match, and "3 by 3", "3 на 3" or "3 х"
     * with Cyrillic х all collapse to "3x3".
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("(\\d)\\s*(?:x|×|х|by|на)\\s*(\\d)", "$1x$2");
    }

    /**
     * True when any one of the given concepts was inferred; literal words are not consulted.
     */
    boolean has(String... values) { return Arrays.stream(values).anyMatch(concepts::contains); }

    /**
     * Null means no requirement, and any malformed value is refused. Each term is canonicalized,
     * so a required "jetpack" is checked as armor.
     */
    boolean allows(JsonElement required) {
        if (required == null) return true;
        // Accept only a non-empty array of at most 16 short strings, each of which was requested.
        if (!required.isJsonArray() || required.getAsJsonArray().isEmpty()
                || required.getAsJsonArray().size() > 16) return false;
        for (JsonElement value : required.getAsJsonArray()) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return false;
            String term = value.getAsString().strip();
            if (term.isEmpty() || term.length() > 80) return false;
            String feature = canonical(term);
            if (!concepts.contains(feature) && !literal.contains(feature)) return false;
        }
        return true;
    }

    /**
     * Concepts in insertion order, first from tokens and then from implications, space-separated;
     * empty when nothing was recognized.
     */
    String expanded() { return String.join(" ", concepts); }

    /**
     * Lookup is exact, with no plural handling and no prefix wildcards: "guns" stays "guns"
     * because only "gun" is listed. Unknown terms come back normalized, so they can still match
     * literal tokens.
     */
    private static String canonical(String topic) {
        String value = normalize(topic).strip();
        if (WORDS.containsKey(value)) return value;
        if (value.equals("infusion")) return "infuser";
        for (var entry : WORDS.entrySet()) {
            if (value.equals(entry.getKey()) || Arrays.asList(entry.getValue()).contains(value)) return entry.getKey();
        }
        return value;
    }

    /**
     * Vetoes run first; each returns a zero Match when a reference carries a specialised tag the
     * request did not ask for.
     */
    Match match(List<String> topics, List<String> groups, String identity, Use use) {
        Set<String> tags = new LinkedHashSet<>();
        for (String topic : topics) tags.add(canonical(topic));
        if (tags.contains("boss") && !has("boss")) return Match.none();
        // An area reference also tagged mining needs both area and mining in the request.
        if (tags.contains("area") && (!has("area") || tags.contains("mining") && !has("mining"))) return Match.none();
        if (tags.contains("segment") && !has("segment")) return Match.none();
        if (use == Use.CARD && tags.contains("module") && !has("module", "upgrade")) return Match.none();
        if (use == Use.CARD && tags.contains("fusion") && !has("fusion", "ritual")) return Match.none();
        if (use == Use.CARD && tags.contains("magic") && !has("magic", "ritual", "research")) return Match.none();
        if (tags.contains("actor") && !has("actor", "boss", "companion", "ai")) return Match.none();
        // Armor and transport references are vetoed only when the request names another subject
        // (transport, actor or device) and not their own.
        if (tags.contains("armor") && has("transport", "actor", "device") && !has("armor")) return Match.none();
        if (tags.contains("transport") && !tags.contains("armor") && has("armor", "actor", "device")
                && !has("transport")) return Match.none();
        if (tags.contains("pickaxe") && use == Use.IMAGE && !has("pickaxe")) return Match.none();
        // Punctuation becomes spaces, so an identity like "power_core" reads "power core" and
        // meets the core check.
        String artifact = normalize(identity).replaceAll("[^\\p{L}\\p{N}]+", " ");
        // && binds tighter than ||: either a gem, or both core and energy.
        boolean coreArt = has("gem") || has("core") && has("energy");
        if ((artifact.contains(" core") || artifact.contains("core ") || artifact.endsWith("core"))
                && tags.contains("art") && use == Use.IMAGE && !coreArt) return Match.none();
        if (tags.contains("art") && tags.contains("gem") && !coreArt) return Match.none();
        // An ungrouped UI reference needs a UI or machine-like request.
        if (groups.isEmpty() && tags.contains("ui") && !has("ui", "processor", "machine", "terminal",
                "crafting", "tank", "filter", "router", "generator", "infuser", "refinery",
                "melter", "pressure")) return Match.none();

        // Only tags the request names count: weak ones score one point each, the others eight.
        Set<String> covered = new LinkedHashSet<>();
        int negligible = 0;
        for (String tag : tags) {
            if (!concepts.contains(tag) && !literal.contains(tag)) continue;
            if (WEAK.contains(tag)) negligible += 1;
            else covered.add(tag);
        }
        // Together with the veto above, an ungrouped UI reference for CODE or IMAGE survives only
        // for this shorter machine list; ui, generator, infuser, refinery, melter or pressure
        // alone are not enough there.
        if (use != Use.CARD && groups.isEmpty() && tags.contains("ui")
                && has("processor", "machine", "terminal", "crafting", "tank", "filter", "router")) {
            covered.add("ui");
        }
        if (tags.contains("art") && tags.contains("gem") && coreArt) covered.add("core");
        String bestGroup = "";
        int groupScore = 0;
        // The highest score wins, and ties between positive scores go to the lexicographically
        // smaller name; a zero-scoring group is never chosen.
        for (String group : groups) {
            int score = groupScore(group);
            if (score > groupScore || score == groupScore && score > 0 && group.compareTo(bestGroup) < 0) {
                groupScore = score;
                bestGroup = group;
            }
        }
        // When groups are given, at least one must name a requested concept.
        if (!groups.isEmpty() && groupScore == 0) return Match.none();
        if (use != Use.CARD && groups.isEmpty() && tags.contains("ui")
                && !has("processor", "machine", "terminal", "crafting", "tank", "filter", "router")) {
            return Match.none();
        }
        if (covered.isEmpty() && groupScore == 0) return Match.none();
        int form = (!family.isEmpty() && tags.contains(family)) ? 1 : 0;
        // Example: covered {firearm, combat}, one weak tag weapon, no groups, family "firearm"
        // among the tags: 2·8 + 1 + 0 + 1 = 18.
        return new Match(covered.size() * 8 + Math.min(negligible, 3) + groupScore + form,
                Set.copyOf(covered), bestGroup);
    }

    /**
     * Each token that canonicalizes to a requested, non-generic concept or literal adds 30,
     * repeats included. For a flamethrower request without "mod", the group "flamethrower_mod"
     * splits into flamethrower and mod and scores 30, more than three covered features (24).
     */
    private int groupScore(String group) {
        int score = 0;
        for (String token : normalize(group).split("[^\\p{L}\\p{N}]+")) {
            String tag = canonical(token);
            if (!Set.of("ui", "electric", "metal", "crafting", "fluid", "core", "interface").contains(tag)
                    && !WEAK.contains(tag) && (concepts.contains(tag) || literal.contains(tag))) score += 30;
        }
        return score;
    }

    /**
     * Only kept tokens count, so an "and" inside an excluded window does not signal composition.
     */
    boolean composition() {
        return literal.stream().anyMatch(Set.of("and", "plus", "also", "и", "также")::contains);
    }

    /**
     * The base text is always returned; the device and creature paragraphs are appended when their
     * concepts are present, both in that order when both apply.
     */
    String originalGuidance() {
        String guidance = """
                ORIGINAL DESIGN GUIDANCE. Preserve the requested object's identity, functions, materials and art direction. A reference demonstrates one transferable technique; its mod name, default palette, ornaments and extra powers are not design requirements. Combine only requested mechanics. Start with a readable silhouette and consistent shape/material details. Derive an unfamiliar object's original design from its own purpose and the user's requested style.
                """;
        if (has("ui", "media", "device")) guidance += """
                For a requested device or display, design its actual content, controls and visible states around its purpose. Do not substitute inventory slots or a frozen picture for requested applications or motion. Use supported content and interaction, and represent unavailable external services honestly.
                """;
        if (has("actor", "boss", "companion")) guidance += """
                For a creature, derive body proportions, locomotion, attached parts and readable actions from the requested species and role. A useful AI or combat reference does not dictate a humanoid body, equipment or species.
                """;
        return guidance;
    }
}
