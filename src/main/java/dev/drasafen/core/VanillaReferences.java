/*
 * Turns a manifest of 16x16 textures into text examples, each a hex palette line plus sixteen rows
 * of single-character palette indices, and picks a request-specific subset for a prompt. The full
 * text is read from a cache file under the config directory, extracted from classpath textures, or
 * captured once from a client jar into that cache file, then held in a static field. Requests are
 * matched by keyword to up to eight texture names, and each distinct selection is memoized in a
 * bounded map; every public method is synchronized on the class, guarding both caches.
 */
package dev.drasafen.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Style references built from vanilla 16x16 textures.
 *
 * <p>Each texture is stored as a compact pixel grid reduced to at most 16 palette colours.</p>
 */
public final class VanillaReferences {
    /**
     * Classpath resource listing one texture per line as name|role; blank lines and lines starting
     * with # are skipped.
     */
    private static final String MANIFEST = "/assets/drasafen/vanilla-references.txt";
    /**
     * Resolved against the config directory passed in, both when reading in references and when
     * writing in capture.
     */
    private static final String CACHE = "drasafen-java/vanilla-references-26.3.txt";
    /**
     * Full reference text once loaded; stays null after an empty or failed load, so the next call
     * tries again.
     */
    private static String cached;
    /**
     * Memo from the joined name list to its selected text, kept in insertion order so the oldest
     * entry can be evicted.
     */
    private static final Map<String, String> SELECTIONS = new LinkedHashMap<>();
    /**
     * Used when a request matches no keyword, and as filler to pad any selection up to eight
     * examples.
     */
    private static final String[] DEFAULT = {
            "item/iron_sword", "item/diamond_pickaxe", "item/crossbow_standby", "item/spyglass",
            "item/apple", "item/iron_ingot", "item/diamond_chestplate", "block/oak_planks"
    };

    /** Send only requested archetypes plus a minimal shape palette, not the entire corpus. */
    public static synchronized String references(Path configDir, String request) {
        String all = references(configDir);
        if (all.isEmpty()) return "";
        String[] names = namesFor(request);
        // The key is the name list rather than the request, so different requests that map to the
        // same category share one entry.
        String key = String.join("|", names);
        String hit = SELECTIONS.get(key);
        if (hit != null) return hit;
        Map<String, String> examples = new LinkedHashMap<>();
        // The lookahead split keeps the VANILLA prefix on each chunk; index 8 is just past that
        // prefix, so a chunk starting VANILLA item/apple (food, 16x16) is keyed item/apple, ending
        // at the next space.
        for (String example : all.split("(?=VANILLA )")) if (example.startsWith("VANILLA ")) {
            int end = example.indexOf(' ', 8);
            if (end > 8) examples.put(example.substring(8, end), example);
        }
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        for (String name : names) if (examples.containsKey(name)) chosen.add(name);
        // Requested names present in the corpus come first, then defaults fill in until eight are
        // chosen; the set ignores a default already present.
        for (String name : DEFAULT) if (chosen.size() < 8 && examples.containsKey(name)) chosen.add(name);
        StringBuilder text = new StringBuilder();
        for (String name : chosen) text.append(examples.get(name));
        String result = text.toString();
        SELECTIONS.put(key, result);
        // Caps the memo at 32 entries by removing the earliest inserted key once a 33rd is added.
        if (SELECTIONS.size() > 32) SELECTIONS.remove(SELECTIONS.keySet().iterator().next());
        return result;
    }

    /**
     * Keyword groups are tested in a fixed order and the first match wins, with English words and
     * Russian stems matched as substrings of the lowercased request. A null request becomes empty
     * and gets DEFAULT. Since axe is a substring of pickaxe, testing pickaxe earlier keeps pickaxe
     * requests out of the tool set.
     */
    private static String[] namesFor(String request) {
        String text = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (has(text, "armor", "armour", "helmet", "chestplate", "leggings", "boots", "брон", "нагруд", "шлем", "ботин"))
            return new String[]{"item/diamond_helmet", "item/diamond_chestplate", "item/diamond_leggings", "item/diamond_boots",
                    "item/netherite_chestplate", "item/elytra", "item/diamond", "item/nether_star"};
        if (has(text, "drill", "chainsaw", "laser", "rifle", "pistol", "railgun", "gun", "blaster", "бур", "дрел", "бензопил", "лазер", "винтов", "пистол", "пушк"))
            return new String[]{"item/crossbow_standby", "item/spyglass", "item/flint_and_steel", "item/diamond_pickaxe",
                    "item/iron_ingot", "item/netherite_ingot", "item/echo_shard", "item/arrow"};
        if (has(text, "pickaxe", "mattock", "кирк"))
            return new String[]{"item/wooden_pickaxe", "item/stone_pickaxe", "item/iron_pickaxe", "item/golden_pickaxe",
                    "item/diamond_pickaxe", "item/netherite_pickaxe", "item/iron_ingot", "item/diamond"};
        if (has(text, "sword", "blade", "dagger", "katana", "weapon", "меч", "клин", "кинжал", "катан", "оруж"))
            return new String[]{"item/wooden_sword", "item/iron_sword", "item/diamond_sword", "item/netherite_sword",
                    "item/mace", "item/trident", "item/crossbow_standby", "item/nether_star"};
        if (has(text, "axe", "shovel", "hoe", "tool", "топор", "лопат", "мотыг", "инструмент"))
            return new String[]{"item/iron_axe", "item/netherite_axe", "item/iron_shovel", "item/diamond_hoe",
                    "item/shears", "item/fishing_rod", "item/brush", "item/iron_ingot"};
        if (has(text, "machine", "block", "furnace", "generator", "quarry", "storage", "chest", "backpack", "factory", "машин", "блок", "печ", "генератор", "карьер", "сундук", "рюкзак", "фабрик"))
            return new String[]{"block/furnace_front", "block/crafting_table_front", "block/redstone_lamp",
                    "block/oak_planks", "block/diamond_block", "item/iron_ingot", "item/spyglass", "item/diamond"};
        if (has(text, "food", "apple", "bread", "pizza", "potion", "bottle", "drink", "еда", "пицц", "хлеб", "яблок", "бутыл", "напит", "зель"))
            return new String[]{"item/apple", "item/golden_apple", "item/bread", "item/cooked_beef", "item/cake",
                    "item/cookie", "item/honey_bottle", "item/mushroom_stew"};
        if (has(text, "wand", "staff", "magic", "spell", "crystal", "orb", "totem", "жезл", "посох", "маги", "заклин", "кристалл", "тотем"))
            return new String[]{"item/blaze_rod", "item/amethyst_shard", "item/echo_shard", "item/ender_pearl",
                    "item/ender_eye", "item/heart_of_the_sea", "item/totem_of_undying", "item/nether_star"};
        return DEFAULT;
    }

    private static boolean has(String text, String... words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    /** Returns the style examples from the cache file, or builds them from textures on the classpath. */
    public static synchronized String references(Path configDir) {
        if (cached != null) return cached;
        try {
            Path file = configDir.resolve(CACHE);
            // A missing or blank cache file falls through to extracting from textures on the
            // classpath.
            if (Files.isRegularFile(file)) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                if (!text.isBlank()) return cached = text;
            }
            String text = extract(name -> VanillaReferences.class.getResourceAsStream("/assets/minecraft/textures/" + name + ".png"));
            if (!text.isEmpty()) cached = text;
            return text;
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure yields an empty string, which the selecting overload
            // returns as no references.
            return "";
        }
    }

    /** Builds the cache file from the textures in the given client jar unless it already exists. */
    public static synchronized void capture(Path clientJar, Path configDir) throws IOException {
        Path file = configDir.resolve(CACHE);
        // An existing non-empty cache file is left untouched and the jar is never opened.
        if (Files.isRegularFile(file) && Files.size(file) > 0) return;
        String text;
        try (ZipFile zip = new ZipFile(clientJar.toFile())) {
            // The lambda reads from the open zip, so extraction has to finish inside this try
            // block before the zip closes.
            text = extract(name -> {
                ZipEntry entry = zip.getEntry("assets/minecraft/textures/" + name + ".png");
                return entry == null ? null : zip.getInputStream(entry);
            });
        }
        if (text.isEmpty()) return;
        Files.createDirectories(file.getParent());
        // Writing to a temporary file in the same directory and then moving it means the cache
        // path only receives text after the whole write has completed.
        Path temp = Files.createTempFile(file.getParent(), "vanilla-references-", ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            cached = text;
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after a failed write it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    @FunctionalInterface
    private interface Assets {
        InputStream open(String name) throws IOException;
    }

    /**
     * Builds one encoded block per usable manifest line, in manifest order. A missing manifest
     * gives an empty string. Each of these is skipped without stopping the rest: a line with no |
     * or nothing before it, a missing texture, an image that is not exactly 16x16, and a texture
     * that fails to read.
     */
    private static String extract(Assets assets) throws IOException {
        List<String> lines;
        try (InputStream in = VanillaReferences.class.getResourceAsStream(MANIFEST)) {
            if (in == null) return "";
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int divider = line.indexOf('|');
            if (divider < 1) continue;
            String name = line.substring(0, divider), role = line.substring(divider + 1);
            try (InputStream in = assets.open(name)) {
                if (in == null) continue;
                BufferedImage image = ImageIO.read(in);
                if (image == null || image.getWidth() != 16 || image.getHeight() != 16) continue;
                text.append(encode(name, role, image));
            } catch (IOException | RuntimeException ignored) {
                // Unreadable textures are skipped.
            }
        }
        return text.toString();
    }

    /**
     * Produces a header with name, role and a #rrggbb palette of at most 16 colours, then 16 rows
     * of 16 characters where . is transparent and a hex digit is a palette index.
     */
    private static String encode(String name, String role, BufferedImage image) {
        int[] argb = new int[256];
        List<Integer> colors = new ArrayList<>();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int color = image.getRGB(x, y);
            // Pixels with alpha below 128 become 0, meaning transparent; the rest are forced fully
            // opaque, so even opaque black, 0xff000000, stays distinct from transparent.
            argb[y * 16 + x] = color >>> 24 < 128 ? 0 : color | 0xff000000;
            if (argb[y * 16 + x] != 0 && !colors.contains(argb[y * 16 + x])) colors.add(argb[y * 16 + x]);
        }
        Map<Integer, Integer> merged = new HashMap<>();
        for (int color : colors) merged.put(color, color);
        // Merge the closest pair of colours until at most 16 remain.
        while (colors.size() > 16) {
            int first = 0, second = 1; long best = Long.MAX_VALUE;
            for (int i = 0; i < colors.size(); i++) for (int j = i + 1; j < colors.size(); j++) {
                long distance = distance(colors.get(i), colors.get(j));
                if (distance < best) { best = distance; first = i; second = j; }
            }
            // first is always below second, so removing second leaves the kept colour's index
            // unchanged. Every original colour mapped to the dropped one is redirected, which also
            // follows earlier merges. For example, 18 distinct colours take two passes.
            int keep = colors.get(first), drop = colors.remove(second);
            for (Map.Entry<Integer, Integer> entry : merged.entrySet()) if (entry.getValue() == drop) entry.setValue(keep);
        }
        StringBuilder palette = new StringBuilder("[");
        for (int i = 0; i < colors.size(); i++) palette.append(i == 0 ? "" : ",").append(String.format("#%06x", colors.get(i) & 0xffffff));
        palette.append("]");
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int color = argb[y * 16 + x];
                // With at most 16 palette entries the index is 0 to 15, and forDigit turns it into
                // one character, 0 to 9 or a to f.
                rows.append(color == 0 ? '.' : Character.forDigit(colors.indexOf(merged.get(color)), 16));
            }
            rows.append('\n');
        }
        return "VANILLA " + name + " (" + role + ", 16x16) palette " + palette + "\n" + rows;
    }

    /**
     * Squared RGB distance; the square root is skipped because only comparisons matter. For
     * example #102030 and #112233 differ by 1, 2 and 3, giving 1 + 4 + 9 = 14.
     */
    private static long distance(int a, int b) {
        long r = ((a >> 16) & 255) - ((b >> 16) & 255), g = ((a >> 8) & 255) - ((b >> 8) & 255), blue = (a & 255) - (b & 255);
        return r * r + g * g + blue * blue;
    }

    private VanillaReferences() {}
}
